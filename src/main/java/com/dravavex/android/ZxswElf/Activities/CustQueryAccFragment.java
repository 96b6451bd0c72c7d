/*
 * Shows a customer's account transactions (往来) for a date range and the resulting balance. Manager
 * and customer identity come from the hosting activity's intent. The date buttons open pickers
 * whose results go through setDtStart/setDtEnd, which also store the dates in ViewState, so later
 * refreshUI calls restore them. The query button posts an APICustGetAcc request; a successful
 * reply refills the shared list that AccAdapter renders, with one placeholder row when a query
 * returns nothing.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APICustGetAcc;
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

public class CustQueryAccFragment extends Fragment {
    final static public String Tag = CustQueryAccFragment.class.getName();

    /**
     * Same list instance is given to AccAdapter, so clearing and refilling it here is what the
     * adapter shows after notifyDataSetChanged.
     */
    List<APICustGetAcc.Resp.AccInfo> list;
    AccAdapter listAdapter;
    String mgrID;
    String mgrName;
    String custID;
    String custName;
    /**
     * Only the value 3 changes behaviour: the header then shows the customer name instead of the
     * customer ID.
     */
    int bindState;
    Date dtStart;
    Date dtEnd;
    double balAmo;

    TextView lblMgr;
    Button btnDtStart;
    Button btnDtEnd;
    Button btnQuery;
    ListView listView;
    TextView lblBalAmo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "create");

        list = new ArrayList<>();
        listAdapter = new AccAdapter(list);

        // Reads the activity's intent extras directly rather than getArguments(); the keys mgrID,
        // mgrName, custID, custName and bindState must be the ones the launcher put there.
        Bundle bundle = getActivity().getIntent().getExtras();
        mgrID = bundle.getString("mgrID");
        mgrName = bundle.getString("mgrName");
        custID = bundle.getString("custID");
        custName = bundle.getString("custName");
        bindState = bundle.getInt("bindState");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custqueryacc, container, false);

        InitialComponents(view);

        // Runs on every view creation, so the date buttons and header are filled before any query
        // is made.
        refreshUI();

        return view;
    }

    private void InitialComponents(View view) {
        lblMgr = (TextView) view.findViewById(R.id.lbl_mgr);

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

    private View.OnClickListener btnDtStart_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.showDatePickerDialog(getActivity(), "选择起始日期", dtStart, new DialogUtil.OnDateSetListener() {
                @Override
                public void onDateSet(Date date) {
                    setDtStart(date);
                }
            });
        }
    };

    private View.OnClickListener btnDtEnd_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.showDatePickerDialog(getActivity(), "选择结束日期", dtEnd, new DialogUtil.OnDateSetListener() {
                @Override
                public void onDateSet(Date date) {
                    setDtEnd(date);
                }
            });
        }
    };

    private View.OnClickListener btnQuery_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            queryAccInfo();
        }
    };

    /**
     * Each date setter updates three places at once: the field sent in the query, the button label
     * in yyyy-MM-dd form, and ViewState, which refreshUI reads back on the next refresh.
     */
    private void setDtStart(Date value) {
        dtStart = value;
        btnDtStart.setText(Utils.formatDate(value, "yyyy-MM-dd"));
        ViewState.setBonusDtStart(value);
    }

    private void setDtEnd(Date value) {
        dtEnd = value;
        btnDtEnd.setText(Utils.formatDate(value, "yyyy-MM-dd"));
        ViewState.setBonusDtEnd(value);
    }

    /**
     * Sends whatever dtStart and dtEnd currently hold; refreshUI always sets both before the user
     * can tap Query.
     */
    private void queryAccInfo() {
        final Context context = getActivity();
        APICustGetAcc.Req req = new APICustGetAcc.Req();
        req.MgrID = mgrID;
        req.CustID = custID;
        req.DtStart = dtStart;
        req.DtEnd = dtEnd;
        HttpPost post = HttpHelper.CreatePost(APICustGetAcc.Url, req.serialize());
        final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在查询中...", "查询往来");
        // The progress dialog can't be dismissed by the user; PostProcess dismisses it first in
        // every branch: success, server error or null response.
        dlg.setCancelable(false);
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APICustGetAcc.Resp>() {
            @Override
            public APICustGetAcc.Resp ConvertType(String responseData) {
                return new APICustGetAcc.Resp(responseData);
            }

            @Override
            public void PostProcess(APICustGetAcc.Resp response) {
                dlg.dismiss();
                if (response != null) {
                    if (response.StatusCode == 0) {
                        queryAccSuccess(response);
                    } else {
                        DialogUtil.showAlertDialog(context, response.ErrorMessage, "查询往来", "返回", null);
                    }
                } else {
                    DialogUtil.showAlertDialog(context, "网络错误", "查询往来", "返回", null);
                }
            }
        });
    }

    private void queryAccSuccess(APICustGetAcc.Resp resp) {
        list.clear();
        Collections.addAll(list, resp.AccList);
        // Setting hasQuery makes an empty result render as one placeholder row instead of an empty
        // list.
        listAdapter.hasQuery = true;
        listAdapter.notifyDataSetChanged();
        balAmo = resp.BalAmo;

        refreshUI();
    }

    /**
     * Dates come from ViewState when present; otherwise they default to the last seven days, e.g.
     * today minus 7 days to today. Because the setters write back to ViewState, the chosen range
     * persists across refreshes, including the one after each successful query.
     */
    private void refreshUI() {
        Date dateTimeStart;
        if (ViewState.getBonusDtStart() != null) {
            dateTimeStart = ViewState.getBonusDtStart();
        } else {
            dateTimeStart = Utils.addDays(new Date(), -7);
        }
        setDtStart(dateTimeStart);
        Date dateTimeEnd;
        if (ViewState.getBonusDtEnd() != null) {
            dateTimeEnd = ViewState.getBonusDtEnd();
        } else {
            dateTimeEnd = new Date();
        }
        setDtEnd(dateTimeEnd);

        if (TextUtils.isEmpty(mgrID)) {
            lblMgr.setText("获取管理者失败");
        } else {
            String mgrInfoStr = mgrName + "(" + mgrID + ")";
            // Example: mgrName "Li", mgrID "M01", custID "C9" and bindState 2 give "Li(M01)
            // 客户:C9"; with bindState 3 the customer name is shown instead.
            mgrInfoStr += " 客户:" + (bindState == 3 ? custName : custID);
            lblMgr.setText(mgrInfoStr);
        }

        // Before any query balAmo is still 0.0, so the label reads "0.0".
        lblBalAmo.setText(Double.toString(balAmo));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(Tag, "saveInstance");
        if (dtStart != null) {
            // Dates are saved as yyyy-MM-dd strings, so only the day survives a state save, not
            // the time of day.
            outState.putString("dtStart", Utils.formatDate(dtStart, "yyyy-MM-dd"));
        }
        if (dtEnd != null) {
            outState.putString("dtEnd", Utils.formatDate(dtEnd, "yyyy-MM-dd"));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onCreateView, so restored dates override the ones refreshUI just set, and the
        // setters push them into ViewState too.
        super.onViewStateRestored(savedInstanceState);
        Log.d(Tag, "restoreInstance");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("dtStart")) {
                setDtStart(Utils.parseDate(savedInstanceState.getString("dtStart")));
            }
            if (savedInstanceState.containsKey("dtEnd")) {
                setDtEnd(Utils.parseDate(savedInstanceState.getString("dtEnd")));
            }
        }
    }

    /**
     * Renders the shared result list. Before the first query an empty list yields zero rows; after
     * a query that returned nothing it yields one empty-placeholder row.
     */
    private class AccAdapter extends BaseAdapter {

        public boolean hasQuery;

        private List<APICustGetAcc.Resp.AccInfo> list;

        public AccAdapter(List<APICustGetAcc.Resp.AccInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return hasQuery && list.isEmpty() ? 1 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the placeholder row.
            return hasQuery && list.isEmpty() ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list.isEmpty() ? -1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Picks the view type from the list's size, so the placeholder is used only when the
            // list is empty, and getCount makes it appear only after a query.
            return list.size() > 0 ? getItemView(position, convertView, parent) : getEmptyView(position, convertView, parent);
        }

        private LviAccInfo getItemView(int position, View convertView, ViewGroup parent) {
            LviAccInfo lvi;
            // Recycled views are reused only when they are of the matching row class; otherwise a
            // new row view is built.
            if (convertView == null || !(convertView instanceof LviAccInfo)) {
                Context context = parent.getContext();
                lvi = new LviAccInfo(context);
            } else {
                lvi = (LviAccInfo) convertView;
            }
            APICustGetAcc.Resp.AccInfo item = list.get(position);
            StringBuffer sb = new StringBuffer();
            // Quantities print with up to two decimals and no trailing zeros, e.g. 3.0 as "3" and
            // 1.256 as "1.26".
            DecimalFormat df = new DecimalFormat("0.##");
            // 1.设置Col1
            sb.append(item.SheetID + " " + item.Date).append("\r\n");
            sb.append("[" + item.Summary + "]");
            boolean isRed = false;
            // For EX sheets the quantity is summed over the SheetInfoEX entries only. E.g.
            // quantities 2 and 1.5 give " 数量:3.5 金额:" followed by SalAmo. The row turns red when
            // SalAmo is negative.
            if (item.SheetID.startsWith("EX")) {
                double sumBalQua = 0; // 销售数量合计
                for (APICustGetAcc.Resp.SheetInfo sheetInfo : item.SheetInfo) {
                    if (sheetInfo instanceof APICustGetAcc.Resp.SheetInfoEX) {
                        APICustGetAcc.Resp.SheetInfoEX sheetInfoEX = (APICustGetAcc.Resp.SheetInfoEX) sheetInfo;
                        sumBalQua += sheetInfoEX.BalQua;
                    }
                }
                sb.append(" 数量:" + df.format(sumBalQua) + " 金额:" + item.SalAmo);
                if (item.SalAmo < 0) {
                    isRed = true;
                }
            } else if (item.SheetID.startsWith("RS")) {
                // 如果有卡金额
                if (item.CardAmo != 0) {
                    sb.append(" 卡:" + item.CardAmo);
                }
                // 如果有积分额
                if (item.BonAmo != 0) {
                    sb.append(" 积分额:" + item.BonAmo);
                }
                // 如果有付款金额
                if (item.PayAmo != 0) {
                    sb.append(" " + item.PayAmo);
                }
                // For RS sheets the row turns red when card, bonus and payment amounts sum below
                // zero, e.g. 0 + 0 + -20.
                if (item.CardAmo + item.BonAmo + item.PayAmo < 0) {
                    isRed = true;
                }
            }
            sb.append("\r\n");
            // Removes the two line-break characters appended just before, so Col1 ends with the
            // summary line and its amounts.
            sb.setLength(Math.max(0, sb.length() - 2));
            lvi.lblCol1.setText(sb.toString());

            // 2.设置Col1_1
            sb.setLength(0);
            // Builds one line per EX detail, e.g. " A  2.5*3\r\n B  1.0" for A at 2.5 with
            // quantity 3 and B at 1.0 with quantity 0. A zero quantity omits the "*qty" part. RS
            // details add nothing.
            for (APICustGetAcc.Resp.SheetInfo sheetInfo : item.SheetInfo) {
                if (sheetInfo instanceof APICustGetAcc.Resp.SheetInfoEX) {
                    APICustGetAcc.Resp.SheetInfoEX sheetInfoEX = (APICustGetAcc.Resp.SheetInfoEX) sheetInfo;
                    sb.append(" " + sheetInfoEX.GoodsName + "  " + sheetInfoEX.SalPrice);
                    // 如果有销售数量
                    if (sheetInfoEX.BalQua != 0) {
                        sb.append("*" + df.format(sheetInfoEX.BalQua));
                    }
                    sb.append("\r\n");
                } else if (sheetInfo instanceof APICustGetAcc.Resp.SheetInfoRS) {
                }
            }
            // Drops the last line break; Math.max keeps the length at 0 when no EX detail lines
            // were added.
            sb.setLength(Math.max(0, sb.length() - 2));
            lvi.lblCol1_1.setText(sb.toString());

            // 3.设置Col2
            lvi.lblCol2.setText(String.format("%.2f" , item.BalAmo));

            // 4.设置前景色
            if (isRed) {
                // Both branches set a colour, so a recycled row that was red is reset to black.
                lvi.lblCol1.setTextColor(Color.RED);
                lvi.lblCol2.setTextColor(Color.RED);
            } else {
                lvi.lblCol1.setTextColor(Color.BLACK);
                lvi.lblCol2.setTextColor(Color.BLACK);
            }

            return lvi;
        }
        
        private LviAccInfoEmpty getEmptyView(int position, View convertView, ViewGroup parent) {
            LviAccInfoEmpty lvi;
            if (convertView == null || !(convertView instanceof LviAccInfoEmpty)) {
                Context context = parent.getContext();
                lvi = new LviAccInfoEmpty(context);
            } else {
                lvi = (LviAccInfoEmpty) convertView;
            }
            return lvi;
        }

    }
}
