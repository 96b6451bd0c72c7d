/*
 * List row for one bound manager. SetModel shows the ID, the name and a count label, sets the bind
 * button's text, and syncs a collapsible child list of LviMgrItem_CustInfo rows to the manager's
 * CustInfo array. Taps on a child row are passed, with that row's CustInfo, to
 * onCustIDClickListener.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.Net.APINotifyGetBindMgr;
import com.dravavex.android.ZxswElf.R;

public class LviMgrItem extends RelativeLayout{
	
	public ImageView imgBadge;
	
	public TextView lblMgrID, lblMgrName, lblCustInfo; 
	
	public Button btnBindCust;
	
	public LinearLayout layoutCustInfo;
	
	public OnCustIDClickListener onCustIDClickListener;

	public LviMgrItem(Context context) {
		this(context, null);
	}
	
	public LviMgrItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_mgritem, this);
		InitialComponents();
	}

	private void InitialComponents() {
		imgBadge = (ImageView) findViewById(R.id.img_badge);
		lblMgrID = (TextView) findViewById(R.id.lbl_mgrid);
		lblMgrName = (TextView) findViewById(R.id.lbl_mgrname);
		lblCustInfo = (TextView) findViewById(R.id.lbl_custinfo);
		btnBindCust = (Button) findViewById(R.id.btn_bindcust);
		layoutCustInfo = (LinearLayout) findViewById(R.id.layout3);
	}
	
	public void toggleCustList(){
		// Any state other than GONE, including INVISIBLE, switches to GONE.
		if(layoutCustInfo.getVisibility() == GONE){
			layoutCustInfo.setVisibility(VISIBLE);
		}else{
			layoutCustInfo.setVisibility(GONE);
		}
	}
	
	public void SetModel(APINotifyGetBindMgr.Resp.MgrItem mgr){
		// CustType 1 selects the distributor wording and an "(分销)" suffix on the ID; every other
		// value uses the customer wording.
		String custTypeName = mgr.CustType == 1 ? "分销商" : "客户";
		lblMgrID.setText(mgr.MgrID + (mgr.CustType == 1 ? "(分销)" : ""));
		lblMgrName.setText(mgr.MgrName);
		// A count of zero or less hides the count label; for example, Count 3 with CustType 0
		// shows "3个客户".
		if(mgr.Count <= 0){
			btnBindCust.setText(R.string.lvi_btn_bindcust);
			lblCustInfo.setVisibility(View.GONE);
		}else{
			btnBindCust.setText(R.string.lvi_btn_bindcustmore);
			lblCustInfo.setVisibility(View.VISIBLE);
			lblCustInfo.setText(mgr.Count + "个" + custTypeName);
		}
		
		if(mgr.CustInfo != null && mgr.CustInfo.length > 0){
			// 复用已有的子视图，不足时新建
			for(int i=0; i<mgr.CustInfo.length; i++){
				final APINotifyGetBindMgr.Resp.CustInfo info = mgr.CustInfo[i];
				LviMgrItem_CustInfo lvi;
				// Existing children are reused by index and cast to LviMgrItem_CustInfo, so
				// layout3 must hold only such rows or the cast throws.
				if(i < layoutCustInfo.getChildCount()){
					lvi = (LviMgrItem_CustInfo) layoutCustInfo.getChildAt(i);
				}else{
					lvi = new LviMgrItem_CustInfo(layoutCustInfo.getContext());
					layoutCustInfo.addView(lvi);
				}
				lvi.SetModel(info, mgr.CustType);
				
				// Each call replaces the row's listener, which reads onCustIDClickListener at tap
				// time, so a listener assigned after SetModel still receives clicks.
				lvi.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(onCustIDClickListener != null){
							onCustIDClickListener.OnClick(info);
						}
					}	
				});
			}
			
			// 移除多余的子视图
			for(int i=layoutCustInfo.getChildCount()-1; i>=mgr.CustInfo.length; i--){
				// Removing from the end keeps lower indices valid: with 5 children and 2 infos,
				// indices 4, 3 and 2 are removed.
				layoutCustInfo.removeViewAt(i);
			}
		}else{
			// A null or empty CustInfo clears every child row.
			layoutCustInfo.removeAllViews();
		}
	}
	
	public static interface OnCustIDClickListener{
		void OnClick(APINotifyGetBindMgr.Resp.CustInfo custInfo);
	}
}
