/*
 * Collects the registration fields, checks them locally, then posts a registration request and
 * acts on the server reply. A click on the OK button runs loginReg. loginReg stops with an alert
 * on an empty user name or mismatched passwords. Otherwise it builds an APINotifyLogin.Req marked
 * as a registration and queues it with HttpRunner behind a progress dialog that cannot be
 * cancelled. The response callback closes the dialog, then either stores the account and finishes
 * with result code 1, or shows the server's error or a network error.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravavex.android.ZxswElf.AccountManager;
import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.Net.APINotifyLogin;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Updater;

import org.apache.http.client.methods.HttpPost;

public class RegisterActivity extends ActionBarActivity {
	EditText txtUserName;
	EditText txtPassword;
	EditText txtPassword2;
	EditText txtNickName;
	EditText txtQQ;
	EditText txtMail;
	Button btnOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_register);
		InitialComponents();
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
	}
	
	private void InitialComponents() {
		txtUserName= (EditText)findViewById(R.id.txt_username);
		txtPassword = (EditText)findViewById(R.id.txt_password);
		txtPassword2 = (EditText)findViewById(R.id.txt_password2);
		txtNickName = (EditText)findViewById(R.id.txt_nickname);
		txtQQ = (EditText)findViewById(R.id.txt_qq);
		txtMail = (EditText)findViewById(R.id.txt_mail);
		btnOK = (Button)findViewById(R.id.btn_ok);
		// The lookups rely on onCreate having called setContentView first; without the layout they
		// would find no views.
		btnOK.setOnClickListener(btnOK_Click);
	}
	
	private View.OnClickListener btnOK_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loginReg();
		}
	};
	
	private void loginReg() {
		String userName = txtUserName.getText().toString().trim();
		if(TextUtils.isEmpty(userName)) {
			DialogUtil.showAlertDialog(this, "用户名不能为空。", "提示", "返回", null);
			return;
		}
		String password = txtPassword.getText().toString().trim();
		// Both passwords are trimmed before they are compared, so "abc " and "abc" count as
		// matching.
		if(!password.equals(txtPassword2.getText().toString().trim())) {
			DialogUtil.showAlertDialog(this, "两次输入密码不一致。",  "提示", "返回", null);
			return;
		}

		APINotifyLogin.Req req = new APINotifyLogin.Req();
		req.VersionCode = Updater.getVersionCode(this);
		req.IMEI = MyServiceManager.getInstance().GetDeviceID();
		req.UserName = userName;
		req.Password = password;
		// Unlike the user name and password, the nickname, QQ and mail values are sent untrimmed
		// and may be empty.
		req.NickName = txtNickName.getText().toString();
		req.QQ = txtQQ.getText().toString(); 
		req.EMail = txtMail.getText().toString();
		// IsReg marks this request as a registration, although it goes to the same URL with the
		// same request type as a login.
		req.IsReg = true;

		HttpPost reqPost = HttpHelper.CreatePost(APINotifyLogin.Url, req.serializeLoginReg());

		// The dialog cannot be cancelled, so the user stays on it while the request is pending;
		// only PostProcess dismisses it.
		final AlertDialog dlg = DialogUtil.showProgressDialog(this, "注册中...", null);
		dlg.setCancelable(false);
		
		HttpRunner.AddTask(reqPost,  new HttpRunner.ResponseProcessing<APINotifyLogin.Resp>() {
			@Override
			public APINotifyLogin.Resp ConvertType(String responseData) {
				return new APINotifyLogin.Resp(responseData);
			}
			@Override
			public void PostProcess(APINotifyLogin.Resp resp) {
				dlg.dismiss();
				// A null response is treated as a network failure. StatusCode 0 means success, and
				// any other code shows the server's ErrorMessage.
				if(resp != null) {
					if(resp.StatusCode == 0) {
						OnLoginSuccess(resp);
					} else {
						DialogUtil.showAlertDialog(RegisterActivity.this, resp.ErrorMessage, "注册失败", "返回", null);
					}
				} else {
					DialogUtil.showAlertDialog(RegisterActivity.this, "网络错误", "注册失败", "返回", null);
				}
				super.PostProcess(resp);
			}
		});
	}
	
	private void OnLoginSuccess(APINotifyLogin.Resp resp) {
		AccountManager.getInstance().update(resp);

		// Result code 1 tells the activity that started this screen that registration succeeded
		// and the account is already updated.
		setResult(1);
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    // The action bar's home/up button just closes this screen; every other item goes to the
	    // base class.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
		        finish();
		        break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	    }
		return handled;
	}
}
