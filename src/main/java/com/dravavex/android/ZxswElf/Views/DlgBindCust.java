/*
 * Dialog body for entering a customer ID and choosing between two radio options, inflated from
 * dlg_bindcust.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dravavex.android.ZxswElf.R;

public class DlgBindCust extends LinearLayout{
	
	public EditText txtCustID;
	
	public RadioButton rdoCust, rdoOwner;
	
	public DlgBindCust(Context context) {
		this(context, null);
	}
	
	public DlgBindCust(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dlg_bindcust, this);
		InitialComponents();
	}

	private void InitialComponents() {
		txtCustID = (EditText) findViewById(R.id.txt_custid);
		rdoCust = (RadioButton) findViewById(R.id.rdo1);
		rdoOwner = (RadioButton) findViewById(R.id.rdo2);
	}
	
	public int getCustType(){
		// Returns 1 only when rdoOwner is checked and rdoCust is not; rdoCust checked or neither
		// checked both give 0.
		return rdoCust.isChecked() ? 0 : rdoOwner.isChecked() ? 1 : 0;
	}
	
	public String getCustID(){
		// Returns the raw text, untrimmed and possibly empty.
		return txtCustID.getText().toString();
	}
	
}
