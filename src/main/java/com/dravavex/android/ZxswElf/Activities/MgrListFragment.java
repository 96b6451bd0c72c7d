/*
 * Shows a list of MgrItem records fetched from the server and lets the user add a manager, bind a
 * customer or owner to one, or unbind one. Each action sends an HttpPost through HttpRunner. In
 * PostProcess, a null response is reported as a network error and a non-zero StatusCode shows the
 * server's ErrorMessage. The fragment's list field is the same object the adapter reads, so a
 * fetch refills it in place and then notifies the adapter. Each successful bind or unbind ends by
 * calling queryMgr again, so the rows always reflect the server's latest answer. Tapping a
 * customer inside a row opens MgrInfoActivity with extras built by fillBundle.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APINotifyBindMgr;
import com.dravavex.android.ZxswElf.Net.APINotifyGetBindMgr;
import com.dravavex.android.ZxswElf.Net.APINotifyUnBindMgr;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.DlgBindCust;
import com.dravavex.android.ZxswElf.Views.LviMgrItem;
import com.dravavex.android.ZxswElf.Views.LviMgrItemEmpty;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class MgrListFragment extends Fragment {
    /**
     * Used as the log tag in onContextItemSelected.
     */
    public static final String Tag = MgrListFragment.class.getName();

    /**
     * Wraps one server MgrItem; each real row of the list holds one of these.
     */
    private static class MgrItemEx{
        public APINotifyGetBindMgr.Resp.MgrItem item;

        public MgrItemEx(APINotifyGetBindMgr.Resp.MgrItem item){
            this.item = item;
        }
    }

    private class MgrAdapter extends BaseAdapter {
        /**
         * The same List instance as the fragment's list field, assigned in onCreate, so refills
         * done by onQueryMgrSuccess become visible after notifyDataSetChanged.
         */
        private List<MgrItemEx> list;

        public MgrAdapter(List<MgrItemEx> list){
            this.list = list;
        }

        // An empty list still shows one placeholder row
        @Override
        public int getCount() {
            return list.isEmpty() ? 1 : list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for the placeholder row, so any caller that casts the result must first
            // check that the list is non-empty.
            return list.isEmpty() ? null : list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The placeholder row gets id -1; real rows use their position as id.
            return list.isEmpty() ? -1 : i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View lvi;
            // Emptiness alone picks the row type, so the placeholder is only ever at position 0.
            if (list.isEmpty()) {
                lvi = getEmptyView(i, view, viewGroup);
            } else {
                lvi = getItemView(i, view, viewGroup);
            }
            return lvi;
        }

        private LviMgrItem getItemView(int i, View view, ViewGroup viewGroup){
            LviMgrItem lvi;
            // A recycled view is reused only if it is already an LviMgrItem; a placeholder view
            // handed back after the list fills is replaced by a new row.
            if (view == null || !(view instanceof  LviMgrItem)){
                lvi = new LviMgrItem(viewGroup.getContext());
            }else{
                lvi = (LviMgrItem) view;
            }
            MgrItemEx itemEx = list.get(i);
            final APINotifyGetBindMgr.Resp.MgrItem item = itemEx.item;

            // Fills the row from the current item before the listeners below are attached.
            lvi.SetModel(item);

            // Listeners are set again on every bind because a recycled row may still carry
            // handlers for another item; the final item captured here makes each click act on this
            // position's data.
            lvi.btnBindCust.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindCustID(item.MgrID,item.MgrName);
                }
            });

            // A customer tap opens the detail page for this manager and the tapped customer.
            lvi.onCustIDClickListener = new LviMgrItem.OnCustIDClickListener() {
                @Override
                public void OnClick(APINotifyGetBindMgr.Resp.CustInfo cust) {
                    startQueryAccPage(item, cust);
                }
            };

            return lvi;
        }


        /**
         * The position and the recycled view's old content are irrelevant because the placeholder
         * shows no item data.
         */
        private LviMgrItemEmpty getEmptyView(int i, View view, ViewGroup viewGroup){
            LviMgrItemEmpty lvi;
            if (view == null || !(view instanceof LviMgrItemEmpty)){
                lvi = new LviMgrItemEmpty(viewGroup.getContext());
            }else{
                lvi = (LviMgrItemEmpty) view;
            }
            return lvi;
        }
    }

    ListView listView;
    List<MgrItemEx> list;
    MgrAdapter adapter;
    /**
     * Set in onCreate and cleared on the first onCreateView, so the list is fetched automatically
     * once per fragment instance and not again when only the view is rebuilt.
     */
    boolean firstCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        firstCreate = true;
        // The list and adapter are created before any view exists and outlive view recreation, so
        // a rebuilt ListView gets the adapter with its rows already loaded.
        list = new ArrayList<MgrItemEx>();
        adapter = new MgrAdapter(list);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mgrlist, container, false);
        InitialComponents(view);

        // Example: on the first onCreateView, firstCreate is true, so it is cleared and queryMgr
        // runs. On a later onCreateView, firstCreate is false and no request is sent.
        if (firstCreate){
            firstCreate = false;
            queryMgr();
        }

        return view;
    }

    private void InitialComponents(View view){
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listView_ItemClick);
        // The context-menu listener is attached directly, so long-pressing a row builds the menu
        // without calling registerForContextMenu.
        listView.setOnCreateContextMenuListener(listView_CreateContextMenu);
    }

    private AdapterView.OnItemClickListener listView_ItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Only a tap on the placeholder row opens the add dialog; taps on real rows do nothing
            // here.
            if (list.isEmpty()) {
                addMgr();
            }
        }
    };

    private View.OnCreateContextMenuListener listView_CreateContextMenu = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The placeholder row (getItem returns null for it) gets no context menu.
            if (list.isEmpty()) {
                return;
            }
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            int position = acmi.position;
            ListView lv = (ListView)view;
            // The cast relies on getItem, which returns a MgrItemEx for each real row.
            MgrItemEx mgrItemEx = (MgrItemEx)lv.getAdapter().getItem(position);
            contextMenu.setHeaderTitle(mgrItemEx.item.MgrName);
            // Item id 0 is the value that onContextItemSelected handles as the unbind action.
            contextMenu.add(Menu.NONE, 0, 0, "取消关注");
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID){
            case 0:{
                // No emptiness check is needed here because the menu is only built when the list
                // has real rows.
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                int position = acmi.position;
                MgrItemEx mgrItemEx = (MgrItemEx)listView.getAdapter().getItem(position);
                // unbindMgr first asks for confirmation; nothing is sent until the user accepts.
                unbindMgr(mgrItemEx.item.MgrID, mgrItemEx.item.MgrName);
                Log.d(Tag, "selected " + position);
                break;
            }
        }
        // The super result is returned whether or not id 0 was handled.
        return super.onContextItemSelected(item);
    }

    private void queryMgr(){
        APINotifyGetBindMgr.Req req = new APINotifyGetBindMgr.Req();
        // The request is built from a default Req, so the fetch takes no user input.
        HttpPost httpPost = HttpHelper.CreatePost(APINotifyGetBindMgr.Url, req.serialize());
        HttpRunner.AddTask(httpPost, new HttpRunner.ResponseProcessing<APINotifyGetBindMgr.Resp>() {
            @Override
            public APINotifyGetBindMgr.Resp ConvertType(String responseData) {
                return new APINotifyGetBindMgr.Resp(responseData);
            }

            @Override
            public void PostProcess(APINotifyGetBindMgr.Resp resp) {
                if (resp != null){
                    if (resp.StatusCode == 0){
                        onQueryMgrSuccess(resp);
                    }else{
                        // The Toast uses the application instance as its context rather than the
                        // hosting activity.
                        Toast.makeText(MainApplication.getInstance(), resp.ErrorMessage, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(MainApplication.getInstance(), "网络错误，请稍后再试。", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void startQueryAccPage(APINotifyGetBindMgr.Resp.MgrItem item, APINotifyGetBindMgr.Resp.CustInfo cust){
        // Both the Intent and startActivity depend on getActivity, so this is only valid while the
        // fragment is attached.
        final Context context = getActivity();
        Intent intent = new Intent(context, MgrInfoActivity.class);
        Bundle bundle = new Bundle();
        fillBundle(bundle,item,cust);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    private void fillBundle(Bundle bundle, APINotifyGetBindMgr.Resp.MgrItem item, APINotifyGetBindMgr.Resp.CustInfo cust){
        bundle.putString("mgrID", item.MgrID);
        bundle.putString("mgrName",item.MgrName);
        bundle.putInt("custType",item.CustType);
        // With no customer, custID and custName are stored as null rather than left out, so the
        // receiver finds the keys present.
        bundle.putString("custID", cust != null ? cust.CustID : null);
        bundle.putString("custName", cust != null ? cust.CustName : null);
        // bindState counts how far the binding has progressed. It is 0 with no customer and 1 when
        // a customer exists but is unconfirmed. A confirmed customer gives 2, raised to 3 when
        // Error is 0. Example: a confirmed customer with Error 5 gives 2, and with Error 0 gives
        // 3.
        int bindState =0;
        if (cust != null){
            bindState = 1;
            if (cust.CustIDConfirmed){
                bindState = 2;
                if (cust.Error == 0){
                    bindState = 3;
                }
            }
        }
        bundle.putInt("bindState",bindState);
    }

    private void onQueryMgrSuccess(APINotifyGetBindMgr.Resp resp){
        // Clearing first makes a refresh replace the rows instead of appending; an empty MgrItems
        // leaves the list empty, so the placeholder row appears.
        list.clear();
        for (APINotifyGetBindMgr.Resp.MgrItem item : resp.MgrItems){
            list.add(new MgrItemEx(item));
        }
        // The adapter holds this same list, so notifying it is enough to redraw.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mgrlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_attention:{
                // The menu entry and the placeholder tap both lead to the same add flow.
                addMgr();
                break;
            }
            case R.id.action_refresh:{
                // A manual refresh sends the same fetch used at first creation.
                queryMgr();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void addMgr(){
        final Context context = getActivity();
        DialogUtil.showInputDialog(context,null, "管理者编号", "添加关注", "确定",
                new DialogUtil.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, final String text) {
                // The input dialog is closed before validation, so an empty entry shows an alert
                // and the user must start over.
                dialogInterface.dismiss();
                if (TextUtils.isEmpty(text)) {
                    DialogUtil.showAlertDialog(context, "管理者编号不能为空。", "提示", "返回", null);
                    return;
                }

                final AlertDialog dlg = DialogUtil.showProgressDialog(context,"正在提交...","添加关注");
                // Not cancelable, so only PostProcess closes it, after a response or a failure.
                dlg.setCancelable(false);

                APINotifyBindMgr.Req req = new APINotifyBindMgr.Req();
                req.MgrID = text;
                // Submit false makes this first request a check; its response supplies the MgrName
                // and MgrID shown in the confirmation.
                req.Submit = false;
                HttpPost httpPost = HttpHelper.CreatePost(APINotifyBindMgr.Url, req.serializeBindMgrID());
                HttpRunner.AddTask(httpPost, new HttpRunner.ResponseProcessing<APINotifyBindMgr.Resp>() {
                    @Override
                    public APINotifyBindMgr.Resp ConvertType(String responseData) {
                        return new APINotifyBindMgr.Resp(responseData);
                    }

                    @Override
                    public void PostProcess(APINotifyBindMgr.Resp resp) {
                        dlg.dismiss();
                        if (resp != null) {
                            if (resp.StatusCode == 0) {
                                // Success here does not add anything yet; it only opens the
                                // confirmation step.
                                addMgrSubmit(resp);
                            } else {
                                DialogUtil.showAlertDialog(context,resp.ErrorMessage,"添加关注","返回",null);
                            }
                        } else {
                            DialogUtil.showAlertDialog(context, "网络错误", "添加关注", "返回", null);
                        }
                        // Each PostProcess override ends by calling the HttpRunner base
                        // implementation after the dialog is closed and the result is shown.
                        super.PostProcess(resp);
                    }
                });
            }
        },"取消",null);
    }

    private void addMgrSubmit(final APINotifyBindMgr.Resp resp){
        final Context context = getActivity();
        // The confirmation text and the second request use the MgrID returned by the server, not
        // the text the user typed.
        String msg = "是否要添加关注 " + resp.MgrName + "("+resp.MgrID+")?";
        DialogUtil.showAlertDialog(context,msg,"添加关注","确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final AlertDialog dlg = DialogUtil.showProgressDialog(context,"正在提交...","添加关注");
                dlg.setCancelable(false);

                APINotifyBindMgr.Req req = new APINotifyBindMgr.Req();
                req.MgrID = resp.MgrID;
                // Submit true makes this second request the one that commits the add.
                req.Submit = true;
                HttpPost httpPost = HttpHelper.CreatePost(APINotifyBindMgr.Url, req.serializeBindMgrID());
                HttpRunner.AddTask(httpPost, new HttpRunner.ResponseProcessing<APINotifyBindMgr.Resp>() {
                    @Override
                    public APINotifyBindMgr.Resp ConvertType(String responseData) {
                        return new APINotifyBindMgr.Resp(responseData);
                    }

                    @Override
                    public void PostProcess(APINotifyBindMgr.Resp resp) {
                        dlg.dismiss();
                        if (resp != null) {
                            if (resp.StatusCode == 0) {
                                // On success the list is fetched again rather than patched
                                // locally.
                                queryMgr();
                            } else {
                                DialogUtil.showAlertDialog(context,resp.ErrorMessage,"添加关注","返回",null);
                            }
                        } else {
                            DialogUtil.showAlertDialog(context, "网络错误", "添加关注", "返回", null);
                        }
                        super.PostProcess(resp);
                    }
                });
            }
        },"取消",null);
    }

    private void bindCustID(final String mgrID, final String mgrName){
        final Context context = getActivity();

        final String title = "关联客户-" + mgrName;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The custom view holds the entered id and the chosen type, which are read when the
        // positive button is pressed.
        final DlgBindCust dlgView = new DlgBindCust(context);
        builder.setView(dlgView).setTitle(title);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing this AlertDialog button closes the bind dialog, so an empty id shows an
                // alert and the entered values are lost.
                if (TextUtils.isEmpty(dlgView.getCustID())) {
                    DialogUtil.showAlertDialog(context, "客户或分销商编号不能为空。", "提示", "返回", null);
                } else {

                    final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在提交...", title);
                    dlg.setCancelable(false);

                    APINotifyBindMgr.Req req = new APINotifyBindMgr.Req();
                    req.MgrID = mgrID;
                    HttpPost httpPost;

                    // Type 1 sends the id as OwnerID through serializeBindOwnerID; any other type
                    // sends it as CustID through serializeBindCustID, both to the same Url.
                    switch (dlgView.getCustType()) {
                        case 1:
                            req.OwnerID = dlgView.getCustID();
                            httpPost = HttpHelper.CreatePost(APINotifyBindMgr.Url, req.serializeBindOwnerID());
                            break;
                        default:
                            req.CustID = dlgView.getCustID();
                            httpPost = HttpHelper.CreatePost(APINotifyBindMgr.Url, req.serializeBindCustID());
                            break;
                    }

                    HttpRunner.AddTask(httpPost, new HttpRunner.ResponseProcessing<APINotifyBindMgr.Resp>() {
                        @Override
                        public APINotifyBindMgr.Resp ConvertType(String responseData) {
                            return new APINotifyBindMgr.Resp(responseData);
                        }

                        @Override
                        public void PostProcess(APINotifyBindMgr.Resp resp) {
                            dlg.dismiss();
                            if (resp != null) {
                                if (resp.StatusCode == 0) {
                                    // Success triggers a fresh fetch so the row shows the new
                                    // customer.
                                    queryMgr();
                                } else {
                                    DialogUtil.showAlertDialog(context, resp.ErrorMessage, title, "返回", null);
                                }
                            } else {
                                DialogUtil.showAlertDialog(context, "网络错误", title, "返回", null);
                            }
                            super.PostProcess(resp);
                        }
                    });
                }
            }
        }).setNegativeButton("取消",null);
        builder.show();
    }

    private void unbindMgr(final String mgrID, String mgrName){
        final Context context = getActivity();
        // The manager name and id are shown together so the user can confirm which entry will be
        // unbound.
        DialogUtil.showAlertDialog(context, "您要取消对商家"+mgrName+"("+mgrID+")的关注吗？", "提示", "确定",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在提交...", "取消关注");
                dlg.setCancelable(false);

                APINotifyUnBindMgr.Req req = new APINotifyUnBindMgr.Req();
                req.MgrID = mgrID;
                // serializeUnBindAll is sent with only MgrID set on the request.
                HttpPost httpPost = HttpHelper.CreatePost(APINotifyUnBindMgr.Url, req.serializeUnBindAll());
                HttpRunner.AddTask(httpPost, new HttpRunner.ResponseProcessing<APINotifyUnBindMgr.Resp>() {
                    @Override
                    public APINotifyUnBindMgr.Resp ConvertType(String responseData) {
                        return new APINotifyUnBindMgr.Resp(responseData);
                    }

                    @Override
                    public void PostProcess(APINotifyUnBindMgr.Resp resp) {
                        dlg.dismiss();
                        if (resp != null) {
                            if (resp.StatusCode == 0) {
                                // Success triggers a fresh fetch; if the last entry was removed,
                                // the placeholder row appears.
                                queryMgr();
                            } else {
                                DialogUtil.showAlertDialog(context, resp.ErrorMessage, "取消关注", "返回", null);
                            }
                        } else {
                            DialogUtil.showAlertDialog(context, "网络错误", "取消关注", "返回", null);
                        }
                        super.PostProcess(resp);
                    }
                });
            }
        },"取消",null);
    }
}
