/*
 * Shows one customer's bonus records for a chosen date range, plus the remaining bonus balance.
 * onCreate reads the manager and customer identity from the host activity's intent extras, and
 * onCreateView binds the views and calls refreshUI, which fills the header and date buttons. The
 * query button posts an APICustGetBonus request through HttpRunner; on success the response
 * replaces the contents of the list that BonusAdapter wraps, and the screen refreshes. setDtStart
 * and setDtEnd keep each date in its field, its button label and ViewState at once, so chosen
 * dates carry over to later instances of this screen.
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
import android.widget.TextView;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APICustGetBonus;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Utils;
import com.dravavex.android.ZxswElf.ViewState;
import com.dravavex.android.ZxswElf.Views.LviBonusInfo;
import com.dravavex.android.ZxswElf.Views.LviBonusInfoEmpty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class CustQueryBonusFragment extends Fragment
{
	public static final String Tag = CustQueryBonusFragment.class.getName();

	// region prop

	String mgrID;
	String mgrName;
	String custID;
	String custName;
	int bindState;
	Date dtStart;
	Date dtEnd;
	double balBonus;
	/**
	 * The adapter is given this same list instance in onCreate, so clearing and refilling it in
	 * queryBonusInfoSuccess is what the ListView shows; reassigning the field would detach it from
	 * the adapter.
	 */
	List<APICustGetBonus.Resp.BonusInfo> list;
	BonusAdapter listAdapter;
	// endregion

	// region component
	TextView lblMgr;
	Button btnDtStart;
	Button btnDtEnd;
	Button btnQuery;
	ListView listView;
	TextView lblBonus;

	// endregion

	// region life cycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(Tag, "create");
		list = new ArrayList<APICustGetBonus.Resp.BonusInfo>();
		listAdapter = new BonusAdapter(list);

		// Requires the activity to be started with extras, since getExtras is dereferenced
		// directly; a missing bindState key reads as 0 and missing strings read as null.
		Bundle bundle = getActivity().getIntent().getExtras();
		mgrID = bundle.getString("mgrID");
		mgrName = bundle.getString("mgrName");
		custID = bundle.getString("custID");
		custName = bundle.getString("custName");
		bindState = bundle.getInt("bindState");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_custquerybonus,
				container, false);
		InitialComponents(rootView);
		refreshUI();
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(Tag, "saveInstance");
		// Dates are stored as yyyy-MM-dd text, so any time of day is dropped when they are parsed
		// back on restore.
		if (dtStart != null)
			outState.putString("dtStart",
					Utils.formatDate(dtStart, "yyyy-MM-dd"));
		if (dtEnd != null)
			outState.putString("dtEnd", Utils.formatDate(dtEnd, "yyyy-MM-dd"));

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		Log.d(Tag, "restoreInstance");
		// This runs after onCreateView, so restored dates overwrite the ones refreshUI just set
		// from ViewState.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("dtStart"))
				setDtStart(Utils.parseDate(savedInstanceState
						.getString("dtStart")));
			if (savedInstanceState.containsKey("dtEnd"))
				setDtEnd(Utils.parseDate(savedInstanceState
						.getString("dtEnd")));
		}
	}

	// endregion

	// region initial component
	private void InitialComponents(View rootView)
	{
		lblMgr = (TextView) rootView.findViewById(R.id.lbl_mgr);
		btnDtStart = (Button) rootView.findViewById(R.id.btn_dtstart);
		// The listener fields are initialised at construction, so they already exist when the view
		// is built here.
		btnDtStart.setOnClickListener(btnDtStart_Click);
		btnDtEnd = (Button) rootView.findViewById(R.id.btn_dtend);
		btnDtEnd.setOnClickListener(btnDtEnd_Click);
		btnQuery = (Button) rootView.findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(btnQuery_Click);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		lblBonus = (TextView) rootView.findViewById(R.id.lbl_balamo);
	}

	// endregion

	// region event

	private View.OnClickListener btnUnBind_Click = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
		}
	};
	private AdapterView.OnItemSelectedListener cmb_cust_OnItemSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			refreshUI();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};

	private View.OnClickListener btnDtStart_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The picker opens on the current start date, and the chosen date goes through
			// setDtStart so the label and ViewState follow.
			DialogUtil.showDatePickerDialog(getActivity(),
					"选择起始日期", dtStart,
					new DialogUtil.OnDateSetListener()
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
		public void onClick(View v)
		{
			DialogUtil.showDatePickerDialog(getActivity(),
					"选择结束日期", dtEnd,
					new DialogUtil.OnDateSetListener()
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
		public void onClick(View v)
		{
			queryBonusInfo();
		}
	};

	// endregion

	// region method

	private void setDtStart(Date value)
	{
		// Touches btnDtStart, so it must only be called after InitialComponents has bound the
		// views.
		dtStart = value;
		btnDtStart.setText(Utils.formatDate(value, "yyyy-MM-dd"));
		ViewState.setBonusDtStart(value);
	}

	private void setDtEnd(Date value)
	{
		dtEnd = value;
		btnDtEnd.setText(Utils.formatDate(value, "yyyy-MM-dd"));
		ViewState.setBonusDtEnd(value);
	}

	private void queryBonusInfo()
	{
		final Context context = getActivity();

		// 构造Request
		APICustGetBonus.Req req = new APICustGetBonus.Req();
		req.MgrID = mgrID;
		req.CustID = custID;
		req.DtStart = dtStart;
		req.DtEnd = dtEnd;

		// 构造Post
		HttpPost post = HttpHelper.CreatePost(APICustGetBonus.Url,
				req.serialize());

		// 进度
		final AlertDialog dlg = DialogUtil.showProgressDialog(context,
				"正在查询中...", "查询积分");
		// Not cancelable, so no second query can start while one is pending; PostProcess dismisses
		// it on every path.
		dlg.setCancelable(false);

		// 添加任务
		HttpRunner
				.AddTask(post,
						new HttpRunner.ResponseProcessing<APICustGetBonus.Resp>()
						{

							@Override
							public APICustGetBonus.Resp ConvertType(
									String responseData)
							{
								return new APICustGetBonus.Resp(responseData);
							}

							@Override
							public void PostProcess(APICustGetBonus.Resp resp)
							{
								dlg.dismiss();
								// A null response is reported as a network error; a non-zero
								// StatusCode shows the server's ErrorMessage instead.
								if (resp != null)
								{
									if (resp.StatusCode == 0)
									{
										queryBonusInfoSuccess(resp);
									} else
									{
										DialogUtil.showAlertDialog(context,
												resp.ErrorMessage, "查询积分",
												"返回", null);
									}
								} else
								{
									DialogUtil.showAlertDialog(context,
											"网络错误", "查询积分", "返回", null);
								}
							}
						});

	}

	private void queryBonusInfoSuccess(APICustGetBonus.Resp resp)
	{
		// Replaces rather than appends. Setting hasQuery makes an empty result show a placeholder
		// row instead of a blank list.
		list.clear();
		Collections.addAll(list, resp.BonusList);
		listAdapter.hasQuery = true;
		listAdapter.notifyDataSetChanged();
		balBonus = resp.BalBonus;
		refreshUI();
	}

	// endregion

	// region refresh

	private void refreshUI()
	{
		// Falls back to the last seven days ending now when ViewState holds no dates; opened on
		// the 10th, the range is the 3rd to the 10th. Because the setters write back to ViewState,
		// these defaults become the stored dates after the first call.
		setDtStart(ViewState.getBonusDtStart() != null ? ViewState
				.getBonusDtStart() : Utils.addDays(new Date(), -7));
		setDtEnd(ViewState.getBonusDtEnd() != null ? ViewState
				.getBonusDtEnd() : new Date());
		if (TextUtils.isEmpty(mgrID))
			lblMgr.setText("获取管理者失败");
		else
		{
			String content = mgrName + "(" + mgrID + ")";
			// When bindState is 3 the customer is shown by name, otherwise by ID.
			content += " 客户:"
					+ (bindState == 3 ? custName
							: custID);
			lblMgr.setText(content);
		}

		// Double.toString prints the raw value, e.g. 12.5 as "12.5", unlike the two-decimal row
		// amounts.
		lblBonus.setText(Double.toString(balBonus));
	}

	// endregion

	// region inner class
	private class BonusAdapter extends BaseAdapter
	{
		private List<APICustGetBonus.Resp.BonusInfo> list;
		public boolean hasQuery;

		public BonusAdapter(List<APICustGetBonus.Resp.BonusInfo> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			// Before any query there are 0 rows. After a query with no results there is 1
			// placeholder row; otherwise there is one row per record.
			return hasQuery && list.isEmpty() ? 1 : list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return hasQuery && list.isEmpty() ? null : list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return list.isEmpty() ? -1 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The placeholder view is used whenever the list is empty, which only gets rows after
			// a query has set hasQuery.
			return list.size() > 0 ? getItemView(position, convertView, parent)
					: getEmptyView(position, convertView, parent);
		}

		private LviBonusInfo getItemView(int position, View convertView,
				ViewGroup parent)
		{
			LviBonusInfo lvi;
			// Rows of two view types share the recycler, so a recycled view is reused only when it
			// is already the matching type.
			if (convertView != null && convertView instanceof LviBonusInfo)
				lvi = (LviBonusInfo) convertView;
			else
				lvi = new LviBonusInfo(parent.getContext());

			APICustGetBonus.Resp.BonusInfo item = list.get(position);
			StringBuffer sb = new StringBuffer();
			// The first column is "SheetID Date" plus an optional summary line. The final two
			// characters, the trailing "\r\n", are trimmed; Math.max keeps the length at 0 if
			// nothing was appended.
			sb.append(item.SheetID + " " + item.Date).append("\r\n");
			if (!TextUtils.isEmpty(item.Summary))
				sb.append(item.Summary).append("\r\n");
			sb.setLength(Math.max(0, sb.length() - 2));
			lvi.lblCol1.setText(sb.toString());

			sb.setLength(0);

			// Each SheetInfoEX adds " name  price*qty", e.g. " A  2.5*3"; each SheetInfoBE adds "
			// remark  amount". Other subtypes add nothing.
			for (APICustGetBonus.Resp.SheetInfo info : item.SheetInfo)
			{
				if (info instanceof APICustGetBonus.Resp.SheetInfoEX)
				{
					APICustGetBonus.Resp.SheetInfoEX exInfo = (APICustGetBonus.Resp.SheetInfoEX) info;
					sb.append(" ").append(exInfo.GoodsName + "  "
							+ exInfo.SalPrice + "*" + exInfo.BalQua)
							.append("\r\n");
				} else if (info instanceof APICustGetBonus.Resp.SheetInfoBE)
				{
					APICustGetBonus.Resp.SheetInfoBE beInfo = (APICustGetBonus.Resp.SheetInfoBE) info;
					sb.append(" ").append(beInfo.Remark + "  " + beInfo.PayAmo)
							.append("\r\n");
				}
			}
			sb.setLength(Math.max(0, sb.length() - 2));
			lvi.lblCol1_1.setText(sb.toString());
			// Formats to two decimals using the default locale, e.g. 3.456 becomes "3.46".
			lvi.lblCol2.setText(String.format("%.2f", item.BalAmo));

			return lvi;
		}

		private LviBonusInfoEmpty getEmptyView(int position, View convertView,
				ViewGroup parent)
		{
			LviBonusInfoEmpty lvi;
			if (convertView != null
					&& convertView instanceof LviBonusInfoEmpty)
				lvi = (LviBonusInfoEmpty) convertView;
			else
				lvi = new LviBonusInfoEmpty(parent.getContext());

			return lvi;
		}
	}

	// endregion
}
