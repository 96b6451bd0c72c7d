/*
 * Shows one distributor's account transactions with a chosen upstream distributor over a date
 * range, plus the closing balance. When the fragment is created it reads the manager and customer
 * identity from the host activity's intent extras. On its first view it posts a request that fills
 * the upstream-distributor spinner. The query button posts a second request whose rows fill the
 * list through the inner adapter. The two dates round-trip through the static ViewState, so
 * refreshUI reloads them from there every time it runs.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.Adapter.CmbOwnerAdapter;
import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APIOwnerGetAcc;
import com.dravavex.android.ZxswElf.Net.APIOwnerGetHostOwnerID;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Utils;
import com.dravavex.android.ZxswElf.ViewState;
import com.dravavex.android.ZxswElf.Views.LviAccInfo;
import com.dravavex.android.ZxswElf.Views.LviAccInfoEmpty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class OwnerQueryAccFragment extends Fragment
{
    String mgrID;
    String mgrName;
    String custID;
    String custName;
    int bindState;
    double balAmo;
    public static final String Tag = OwnerQueryAccFragment.class.getName();
    /**
     * The same list object is handed to listAdapter, so clearing and refilling it here changes
     * what the ListView shows once the adapter is notified.
     */
    List<APIOwnerGetAcc.Resp.AccInfo> list;
    AccAdapter listAdapter;
    CmbOwnerAdapter cmbAdapter;
    /**
     * Backs the spinner through cmbAdapter; queryHostOwnerSuccess refills it in place and then
     * notifies the adapter.
     */
    ArrayList<APIOwnerGetHostOwnerID.Resp.OwnerInfo> ownerList;

    TextView lblMgr;
    Spinner cmb_owner;
    Button btnDtStart;
    Button btnDtEnd;
    Button btnQuery;
    TextView lblBalAmo;
    ListView listView;

    Date dtStart;
    Date dtEnd;

    /**
     * Set in onCreate and cleared on the first onCreateView. A view rebuilt for the same fragment
     * instance therefore skips the spinner request and keeps the owners already loaded.
     */
    private boolean firstCreate;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "create");

        list = new ArrayList<>();
        listAdapter = new AccAdapter(list);

        ownerList = new ArrayList<>();
        cmbAdapter = new CmbOwnerAdapter(ownerList);

        firstCreate = true;

        // Every identity field comes from the activity's extras rather than fragment arguments, so
        // all fragments in that activity see the same manager and customer.
        Bundle bundle = getActivity().getIntent().getExtras();
        mgrID = bundle.getString("mgrID");
        mgrName = bundle.getString("mgrName");
        custID = bundle.getString("custID");
        custName = bundle.getString("custName");
        bindState = bundle.getInt("bindState");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_ownerqueryacc, container, false);
        // Must run before refreshUI, which writes to the buttons and labels bound here.
        InitialComponents(rootView);

        if (firstCreate)
        {
            firstCreate = false;
            queryHostOwner();
        }
        refreshUI();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d(Tag, "saveInstance");
        if (dtStart != null)
        {
            // Only the day is kept ("yyyy-MM-dd"), so any time of day in the date is dropped on
            // restore.
            outState.putString("dtStart", Utils.formatDate(dtStart, "yyyy-MM-dd"));
        }
        if (dtEnd != null)
        {
            outState.putString("dtEnd", Utils.formatDate(dtEnd, "yyyy-MM-dd"));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        // This runs after onCreateView, so the date buttons already exist when setDtStart updates
        // their text.
        super.onViewStateRestored(savedInstanceState);
        Log.d(Tag, "restoreInstance");
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("dtStart"))
            {
                setDtStart(Utils.parseDate(savedInstanceState.getString("dtStart")));
            }
            if (savedInstanceState.containsKey("dtEnd"))
            {
                setDtEnd(Utils.parseDate(savedInstanceState.getString("dtEnd")));
            }
        }
    }

    private void InitialComponents(View view)
    {
        lblMgr = (TextView) view.findViewById(R.id.lbl_mgr);
        cmb_owner = (Spinner) view.findViewById(R.id.cmb_fromOwner);
        cmb_owner.setAdapter(cmbAdapter);
        cmb_owner.setOnItemSelectedListener(cmb_owner_OnItemSelected);

        btnDtStart = (Button) view.findViewById(R.id.btn_dtstart);
        btnDtStart.setOnClickListener(btnDtStart_Click);
        btnDtEnd = (Button) view.findViewById(R.id.btn_dtend);
        btnDtEnd.setOnClickListener(btnDtEnd_Click);
        btnQuery = (Button) view.findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(btnQuery_Click);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);

        lblBalAmo = (TextView) view.findViewById(R.id.lbl_balamo);
    }

    private AdapterView.OnItemSelectedListener cmb_owner_OnItemSelected = new AdapterView.OnItemSelectedListener()
    {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            refreshUI();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };

    /**
     * Opens a date picker seeded with the current start date and sends the picked date through
     * setDtStart.
     */
    private View.OnClickListener btnDtStart_Click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DialogUtil.showDatePickerDialog(getActivity(),
                    "选择起始日期", dtStart, new DialogUtil.OnDateSetListener()
            {
                @Override
                public void onDateSet(Date date)
                {
                    setDtStart(date);
                }
            });
        }
    };

    private View.OnClickListener btnDtEnd_Click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DialogUtil.showDatePickerDialog(getActivity(),
                    "选择结束日期", dtEnd, new DialogUtil.OnDateSetListener()
            {
                @Override
                public void onDateSet(Date date)
                {
                    setDtEnd(date);
                }
            });
        }
    };

    private View.OnClickListener btnQuery_Click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            queryAccInfo();
        }
    };

    /**
     * Updates the field, the button text and the shared ViewState together. refreshUI reads
     * ViewState back, so a date left unstored there would be reset on the next refresh.
     */
    private void setDtStart(Date date)
    {
        dtStart = date;
        btnDtStart.setText(Utils.formatDate(dtStart, "yyyy-MM-dd"));
        ViewState.setBonusDtStart(dtStart);
    }

    private void setDtEnd(Date date)
    {
        dtEnd = date;
        btnDtEnd.setText(Utils.formatDate(dtEnd, "yyyy-MM-dd"));
        ViewState.setBonusDtEnd(dtEnd);
    }

    /**
     * Needs a selected upstream distributor; if none is selected it only shows an alert and sends
     * nothing. The two dates are sent as held, and refreshUI has always filled them by the time
     * the button can be pressed.
     */
    private void queryAccInfo()
    {
        final Context context = getActivity();
        final APIOwnerGetHostOwnerID.Resp.OwnerInfo fromOwner = (APIOwnerGetHostOwnerID.Resp.OwnerInfo) cmb_owner.getSelectedItem();
        
        if (fromOwner == null)
        {
            DialogUtil.showAlertDialog(context, "没有选择上级分销商。", "提示", "返回", null);
        }
        else
        {
            final APIOwnerGetAcc.Req req = new APIOwnerGetAcc.Req();
            req.MgrID = mgrID;
            req.OwnerID = custID;
            req.FromOwnerID = fromOwner.OwnerID;
            req.DtStart = dtStart;
            req.DtEnd = dtEnd;

            HttpPost post = HttpHelper.CreatePost(APIOwnerGetAcc.Url, req.serialize());
            final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在查询中...", "查询往来");
            // A non-cancellable progress dialog keeps the user from starting another query until
            // the callback dismisses it.
            dlg.setCancelable(false);
            HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIOwnerGetAcc.Resp>()
            {
                @Override
                public APIOwnerGetAcc.Resp ConvertType(String str)
                {
                    return new APIOwnerGetAcc.Resp(str);
                }

                @Override
                public void PostProcess(APIOwnerGetAcc.Resp resp)
                {
                    dlg.dismiss();
                    // A null response is reported as a network error. A parsed response counts as
                    // success only with StatusCode 0; otherwise its ErrorMessage is shown.
                    if (resp != null)
                    {
                        if (resp.StatusCode == 0)
                        {
                            queryAccSuccess(resp);
                        }
                        else
                            DialogUtil.showAlertDialog(context, resp.ErrorMessage, "查询往来", "返回", null);
                    }
                    else DialogUtil.showAlertDialog(context, "网络错误", "查询往来", "返回", null);
                }
            });
        }
    }

    private void queryAccSuccess(APIOwnerGetAcc.Resp resp)
    {
        list.clear();
        Collections.addAll(list, resp.AccList);
        // Marks that a query has run, so an empty result shows a placeholder row instead of a
        // blank list.
        listAdapter.hasQuery = true;
        listAdapter.notifyDataSetChanged();

        // Shown through Double.toString, so a balance of 100 appears as "100.0".
        balAmo = resp.BalAmo;

        refreshUI();
    }

    /**
     * Reapplies the stored dates, the identity label and the balance; it runs on view creation, on
     * spinner selection and after a successful query.
     */
    private void refreshUI()
    {
        // Defaults the range to the last seven days: with no stored dates, the start is now minus
        // 7 days and the end is now. Through setDtStart the defaults are then written back to
        // ViewState.
        Date st = ViewState.getBonusDtStart() != null ? ViewState.getBonusDtStart() : Utils.addDays(new Date(), -7);
        setDtStart(st);
        Date en = ViewState.getBonusDtEnd() != null ? ViewState.getBonusDtEnd() : new Date();
        setDtEnd(en);


        if (TextUtils.isEmpty(mgrID))
        {
            lblMgr.setText("获取管理者失败");
        }
        else
        {
            String msg = mgrName + "(" + mgrID + ")";
            // With bindState 3 the label shows the customer name; any other value shows the
            // customer ID.
            msg += " 分销商:" + (bindState == 3 ? custName : custID);
            lblMgr.setText(msg);
        }

        lblBalAmo.setText(Double.toString(balAmo));
    }

    /**
     * Sends the request only when both custID and mgrID are present; otherwise the spinner stays
     * empty.
     */
    private void queryHostOwner()
    {
        Log.d(Tag, "queryHostOwner");
        final Context context = getActivity();
        if (TextUtils.isEmpty(custID) || TextUtils.isEmpty(mgrID))
            return;
        final APIOwnerGetHostOwnerID.Req req = new APIOwnerGetHostOwnerID.Req();
        req.MgrID = mgrID;
        req.OwnerID = custID;

        HttpPost post = HttpHelper.CreatePost(APIOwnerGetHostOwnerID.Url, req.serialize());
        final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在查询中...", "获取分销商");
        dlg.setCancelable(false);
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIOwnerGetHostOwnerID.Resp>()
        {
            @Override
            public APIOwnerGetHostOwnerID.Resp ConvertType(String str)
            {
                return new APIOwnerGetHostOwnerID.Resp(str);
            }

            @Override
            public void PostProcess(APIOwnerGetHostOwnerID.Resp resp)
            {
                dlg.dismiss();

                // Failures are silent here: the dialog closes and the spinner keeps its previous
                // contents.
                if (resp != null && resp.StatusCode == 0)
                {
                    queryHostOwnerSuccess(resp);
                }
            }
        });
    }

    private void queryHostOwnerSuccess(APIOwnerGetHostOwnerID.Resp resp)
    {
        ownerList.clear();
        // A null OwnerInfo array leaves the spinner empty instead of throwing.
        if (resp.OwnerInfo != null)
        {
            for (int i = 0; i < resp.OwnerInfo.length; i++)
            {
                ownerList.add(resp.OwnerInfo[i]);
            }
        }
        cmbAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the shared result list to rows, and also handles the queried-but-empty case with a
     * single placeholder row.
     */
    private class AccAdapter extends BaseAdapter
    {
        private List<APIOwnerGetAcc.Resp.AccInfo> list;

        public boolean hasQuery;

        public AccAdapter(List<APIOwnerGetAcc.Resp.AccInfo> list)
        {
            this.list = list;
        }

        @Override
        public int getCount()
        {
            // Before any query an empty list gives zero rows; after a query it gives exactly one,
            // which getView renders as the empty view.
            return hasQuery && list.isEmpty() ? 1 : list.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Returns null for the placeholder row because there is no item behind it.
            return hasQuery && list.isEmpty() ? null : list.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return list.isEmpty() ? -1 : i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // The row type depends on the list being non-empty, which matches getCount's single
            // placeholder position.
            return list.size() > 0 ? getItemView(i, view, viewGroup) : getEmptyView(i, view, viewGroup);
        }

        private LviAccInfo getItemView(int i, View view, ViewGroup viewGroup)
        {
            // A recycled view is reused only when it has the right class, because the ListView may
            // hand back an empty-placeholder view from before a query.
            LviAccInfo lvi = view != null && view instanceof LviAccInfo ? (LviAccInfo) view : new LviAccInfo(viewGroup.getContext());

            APIOwnerGetAcc.Resp.AccInfo acc = list.get(i);

            StringBuffer sb = new StringBuffer();
            sb.append(acc.SheetID + " " + acc.Date).append("\r\n");
            sb.append("[" + acc.Summary + "]");
            // Sheet IDs beginning with "SM" add the from and to store names from the first
            // SheetInfo, when that entry is of the SM type. IDs beginning with "SR" add the paid
            // amount.
            if (acc.SheetID.startsWith("SM"))
            {
                if (acc.SheetInfo != null && acc.SheetInfo.length > 0 && acc.SheetInfo[0] instanceof APIOwnerGetAcc.Resp.SheetInfoSM)
                {
                    APIOwnerGetAcc.Resp.SheetInfoSM sm = (APIOwnerGetAcc.Resp.SheetInfoSM) acc.SheetInfo[0];
                    sb.append(" " + sm.FromStoreName + " -> " + sm.ToStoreName);
                }
            }
            else if (acc.SheetID.startsWith("SR"))
            {
                sb.append(" 金额:" + acc.PayAmo);
            }
            lvi.lblCol1.setText(sb.toString());

            // The buffer is reset and reused for the second column, which lists one line per SM
            // detail.
            sb.setLength(0);

            // "0.##" drops trailing zeros, so a quantity of 3.0 shows "3" and 2.5 shows "2.5". A
            // zero quantity shows the cost alone, with no "*qty" part.
            DecimalFormat format = new DecimalFormat("0.##");

            if (acc.SheetInfo != null)
            {
                Log.d(Tag, acc.SheetInfo.length + "");
                for (APIOwnerGetAcc.Resp.SheetInfo si : acc.SheetInfo)
                {
                    Log.d(Tag, si.toString());
                    if (si instanceof APIOwnerGetAcc.Resp.SheetInfoSM)
                    {
                        APIOwnerGetAcc.Resp.SheetInfoSM sm = (APIOwnerGetAcc.Resp.SheetInfoSM) si;
                        sb.append(" ").append(sm.GoodsName + "  ");
                        if (sm.FromQua != 0)
                        {
                            sb.append(sm.FromCost + "*" + format.format(sm.FromQua));
                        }
                        else sb.append(sm.FromCost);
                        sb.append("\r\n");
                    }
                    else if (si instanceof APIOwnerGetAcc.Resp.SheetInfoSR)
                    {

                    }
                }
            }
            // drop the trailing line break
            sb.setLength(Math.max(sb.length() - 2, 0));
            lvi.lblCol1_1.setText(sb.toString());
            // The running balance is shown to two decimals, so 7.5 shows "7.50".
            lvi.lblCol2.setText(String.format("%.2f", acc.BalAmo));

            return lvi;
        }

        private LviAccInfoEmpty getEmptyView(int i, View view, ViewGroup viewGroup)
        {
            // The placeholder carries no data, so only the view-recycling check matters here.
            LviAccInfoEmpty lvi = view != null && view instanceof LviAccInfoEmpty ? (LviAccInfoEmpty) view : new LviAccInfoEmpty(viewGroup.getContext());

            return lvi;
        }
    }
}
