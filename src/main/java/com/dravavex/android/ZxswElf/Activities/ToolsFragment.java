/*
 * Shows a grid of tool tiles with one tile, which opens a bill-number input dialog and posts the
 * entered number to the server. onCreateView builds the item list, wraps it in ToolAdapter,
 * attaches that adapter to the GridView and then fills the list, so the fragment and the grid
 * share one list object. Submitting goes through pushBillNO, which queues an HTTP POST on
 * HttpRunner. A progress dialog stays up until the response callback dismisses it and reports any
 * failure.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APIPushBillNO;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.LviTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class ToolsFragment extends Fragment {
    private ToolAdapter adapter;
    GridView gridView;
    /**
     * Shared with the adapter: items added here appear in the grid once notifyDataSetChanged is
     * called.
     */
    private List<ToolItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_tools, container, false);
        // A fresh list and adapter are made on every view creation, so a recreated view starts
        // from an empty grid before createToolItems refills it.
        items = new ArrayList<ToolItem>();
        adapter=new ToolAdapter(items);
        // Must run after the adapter exists, because it hands that adapter to the GridView.
        InitialComponents(v);

        createToolItems();

        return v;
    }

    private void InitialComponents(View v) {
        gridView = (GridView)v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
    }

    /**
     * Adds one tile: its click opens an input dialog, and the confirm button passes the typed text
     * to pushBillNO.
     */
    private void createToolItems(){
        //创建单号输入
        final Context context=getActivity();
        ToolItem ti=new ToolItem();
        ti.bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_view_as_list);
        ti.title="输入单号";
        ti.clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showInputDialog(context,null,"请输入单号", "输入单号", "确定",
                        new DialogUtil.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, String input) {
                                pushBillNO(input);
                            }
                        },"取消",null);
            }
        };
        items.add(ti);
        // Tells the grid to re-read the list, since the list was filled after the adapter was
        // attached.
        adapter.notifyDataSetChanged();
    }

    private void pushBillNO(String billNO){
        //提交
        APIPushBillNO.Req req=new APIPushBillNO.Req();
        // The dialog's text is used as is, so an empty input is still sent.
        req.billNO=billNO;
        HttpPost post= HttpHelper.CreatePost(APIPushBillNO.Url, req.serialize());
        final Context context=getActivity();
        final AlertDialog dlg= DialogUtil.showProgressDialog(context, "正在提交中...", "输入单号");
        // The progress dialog can be closed with Back, but nothing here links cancelling it to the
        // queued request, and PostProcess still calls dismiss.
        dlg.setCancelable(true);
        HttpRunner.AddTask(post,new HttpRunner.ResponseProcessing<APIPushBillNO.Resp>() {

            @Override
            public APIPushBillNO.Resp ConvertType(String content) {
                // Turns the raw response body into a Resp, whose constructor takes the JSON text.
                return new APIPushBillNO.Resp(content);
            }

            @Override
            public void PostProcess(APIPushBillNO.Resp resp) {
                // The progress dialog is dismissed before any branch, so it closes on every
                // outcome.
                dlg.dismiss();
                if(resp != null){
                    // A non-zero StatusCode shows the server's ErrorMessage. Status 0 ends
                    // silently with no confirmation.
                    if(resp.StatusCode != 0){
                        DialogUtil.showAlertDialog(context, resp.ErrorMessage, "输入单号", "返回", null);
                    }
                }
                else{
                    // A null resp is reported to the user as a network error.
                    DialogUtil.showAlertDialog(context, "网络错误，请稍后重试", "输入单号", "返回", null);
                }
            }
        });
    }

    /**
     * Adapts the shared ToolItem list to LviTool views, and each item's position doubles as its
     * id.
     */
    private static class ToolAdapter extends BaseAdapter{
        public ToolAdapter(List<ToolItem> items){
            this.items = items;
        }
        List<ToolItem> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LviTool lti;
            // The recycled view is reused only when it is an LviTool, otherwise a new one is
            // built. Icon, title and click listener are then rebound every time, so a recycled
            // tile never keeps a stale item.
            if(convertView!=null &&convertView instanceof LviTool)
                lti=(LviTool)convertView;
            else{
                lti=new LviTool(parent.getContext());
            }
            ToolItem item=items.get(position);
            lti.imgIcon.setImageBitmap(item.bitmap);
            lti.lblTitle.setText(item.title);
            lti.setOnClickListener(item.clickListener);
            return lti;
        }
    }

    /**
     * Plain holder for one tile: its icon, its caption and the action run on click.
     */
    private static class ToolItem{
        public Bitmap bitmap;
        public String title;
        public View.OnClickListener clickListener;
    }
}
