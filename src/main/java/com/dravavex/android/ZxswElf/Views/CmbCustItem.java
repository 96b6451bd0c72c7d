/*
 * Row view that shows one customer or owner name in a single label inflated from cmbi_cust.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.Net.APINotifyGetBindMgr;
import com.dravavex.android.ZxswElf.Net.APIOwnerGetHostOwnerID;
import com.dravavex.android.ZxswElf.R;

public class CmbCustItem extends RelativeLayout{
	
	public TextView lblCustName; 
	
	public CmbCustItem(Context context) {
		this(context, null);
	}
	
	public CmbCustItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root adds the layout's children to this view, so the lookups in
		// InitialComponents must run afterwards.
		inflater.inflate(R.layout.cmbi_cust, this);
		InitialComponents();
	}

	private void InitialComponents() {
		lblCustName = (TextView) findViewById(R.id.lbl_custname);
	}

	public void SetModel(APINotifyGetBindMgr.Resp.CustInfo custInfo){
		// The entry counts as usable only when it is confirmed and Error is 0, and then its name
		// is shown in dark blue. Otherwise CustID "C7", for example, shows as "C7 (不可用)" in grey.
		if(custInfo.CustIDConfirmed && custInfo.Error == 0){
			lblCustName.setText(custInfo.CustName);
			lblCustName.setTextColor(0xFF000080);
		}else{
			lblCustName.setText(custInfo.CustID + " (不可用)");
			lblCustName.setTextColor(0xFFA0A0A0);
		}
	}
	
	public void SetModel(APIOwnerGetHostOwnerID.Resp.OwnerInfo ownerInfo){
		// Sets only the text, so a reused view keeps whatever colour an earlier call set.
		lblCustName.setText(ownerInfo.OwnerName);
	}
}
