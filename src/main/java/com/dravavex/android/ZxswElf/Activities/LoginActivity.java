/*
 * Runs the login screen: it fills the fields from Settings, may log in at once when auto-login is
 * on, and offers three ways in, a user name and password, a Tencent account, and a mobile login
 * that adds no credentials of its own. Each way builds an APINotifyLogin.Req through CreateReq,
 * then login posts it through HttpRunner behind a modal progress dialog. Success stores the
 * response in AccountManager and opens MainActivity; failure shows the server's message or a
 * network error. A registration started from here that returns result 1 also leads to
 * MainActivity.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dravavex.android.Config;
import com.dravavex.android.ZxswElf.AccountManager;
import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.Net.APINotifyLogin;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Settings;
import com.dravavex.android.ZxswElf.Updater;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Login screen. It stays under MainActivity, so logging out (which finishes MainActivity) and the
 * back key there both return here; back here closes the app.
 */
public class LoginActivity extends ActionBarActivity {
	private static final int REQUEST_REGISTER = 1;

	EditText txtUserName;
	EditText txtPassword;
	CheckBox chkAutoLogin;
	Button btnLogin;
	Button btnQQLogin;
	Button btnMobileLogin;
	Button btnRegister;
	Button btnForgotPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Must run before LoadSettings, which writes into the views found here.
		InitialComponents();
		// Nothing else starts the push connection.
		MyServiceManager.getInstance().StartService();

		// Fills the fields that loginUser reads, so it must come before the automatic login below.
		LoadSettings();
		// Only on the first creation, not when the screen is re-created.
		if(savedInstanceState == null && Settings.isAutoLogin()) {
			loginUser();
		}
	}

	private void InitialComponents() {
		txtUserName = (EditText)findViewById(R.id.txt_username);
		txtPassword = (EditText)findViewById(R.id.txt_password);
		chkAutoLogin = (CheckBox)findViewById(R.id.chk_autologin);
		btnLogin = (Button)findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(btnLogin_Click);
		btnQQLogin = (Button)findViewById(R.id.btn_qqlogin);
		btnQQLogin.setOnClickListener(btnQQLogin_Click);
		btnMobileLogin = (Button)findViewById(R.id.btn_mobilelogin);
		btnMobileLogin.setOnClickListener(btnMobileLogin_Click);
		btnRegister = (Button)findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(btnRegister_Click);
		btnForgotPassword = (Button)findViewById(R.id.btn_forgotpw);
		btnForgotPassword.setOnClickListener(btnForgotPassword_Click);
	}

	private void LoadSettings() {
		txtUserName.setText(Settings.getLastUserName());
		boolean autoLogin = Settings.isAutoLogin();
		chkAutoLogin.setChecked(autoLogin);
		// The password is kept only with auto-login.
		if(autoLogin) {
			txtPassword.setText(Settings.getLastPassword());
		}
	}

	private void SaveSettings(String userName, String password) {
		// The checkbox as the user left it decides what is stored, not the value loaded at start.
		boolean autoLogin = chkAutoLogin.isChecked();
		Settings.beginEdit();
		Settings.setLastUserName(userName);
		Settings.setIsAutoLogin(autoLogin);
		// Storing null when auto-login is off also clears a password saved earlier.
		Settings.setLastPassword(autoLogin ? password : null);
		Settings.endEdit();
	}

	private View.OnClickListener btnLogin_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loginUser();
		}
	};

	private View.OnClickListener btnQQLogin_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loginQQ();
		}
	};

	private View.OnClickListener btnMobileLogin_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loginMobile();
		}
	};

	private View.OnClickListener btnRegister_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			// RegisterActivity's result comes back to onActivityResult under this request code.
			startActivityForResult(intent, REQUEST_REGISTER);
		}
	};

	private View.OnClickListener btnForgotPassword_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * User name (or user ID) and password. The password may be empty.
	 */
	private void loginUser() {
		// Trimmed, so a name of only spaces counts as empty and no request is sent.
		String userName = txtUserName.getText().toString().trim();
		if(TextUtils.isEmpty(userName)) {
			DialogUtil.showAlertDialog(this, "用户名不能为空。", "提示", "返回", null);
			return;
		}
		// Trimmed as RegisterActivity trims it when the password is set.
		String password = txtPassword.getText().toString().trim();

		APINotifyLogin.Req req = CreateReq();
		req.UserName = userName;
		req.Password = password;
		login(req, req.serializeLoginUser());
	}

	private void loginQQ() {
		Tencent tencent = Tencent.createInstance(Config.appID, getApplicationContext());
		// A still-valid session is ended first, so each press runs the full login.
		if(tencent.isSessionValid()) {
			tencent.logout(this);
		}
		tencent.login(this, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject)response;
				APINotifyLogin.Req req = CreateReq();
				// optString yields an empty string when the response has no openid, and the
				// request is still sent with it.
				req.QQOpenID = json.optString("openid");
				login(req, req.serializeLoginQQ());
			}

			@Override
			public void onError(UiError e) {
				DialogUtil.showAlertDialog(LoginActivity.this, e.errorMessage, "QQ登录失败", "返回", null);
			}

			// Cancelling shows nothing and sends no request.
			@Override
			public void onCancel() {

			}
		});
	}

	private void loginMobile() {
		APINotifyLogin.Req req = CreateReq();
		login(req, req.serializeLoginMobile());
	}

	private APINotifyLogin.Req CreateReq() {
		APINotifyLogin.Req req = new APINotifyLogin.Req();
		// Every login variant carries these two values.
		req.VersionCode = Updater.getVersionCode(this);
		req.IMEI = MyServiceManager.getInstance().GetDeviceID();
		return req;
	}

	/**
	 * Posts one of the login variants. Only a user name login (req.UserName set) is remembered in
	 * Settings.
	 */
	private void login(final APINotifyLogin.Req req, Map<String, String> data) {
		HttpPost reqPost = HttpHelper.CreatePost(APINotifyLogin.Url, data);

		final AlertDialog dlg = DialogUtil.showProgressDialog(this, "登录中...", null);
		// Not cancellable, so the screen stays blocked until PostProcess dismisses it, which
		// happens on every outcome; this also keeps a second login from starting meanwhile.
		dlg.setCancelable(false);

		HttpRunner.AddTask(reqPost, new HttpRunner.ResponseProcessing<APINotifyLogin.Resp>() {
			@Override
			public APINotifyLogin.Resp ConvertType(String responseData) {
				return new APINotifyLogin.Resp(responseData);
			}
			@Override
			public void PostProcess(APINotifyLogin.Resp resp) {
				dlg.dismiss();
				// A null response is reported as a network error.
				if(resp != null) {
					if(resp.StatusCode == 0) {
						if(req.UserName != null) {
							// Saved only after the server accepts, so a rejected password is never
							// remembered.
							SaveSettings(req.UserName, req.Password);
						}
						OnLoginSuccess(resp);
					} else {
						DialogUtil.showAlertDialog(LoginActivity.this, resp.ErrorMessage, "登录失败", "返回", null);
					}
				} else {
					DialogUtil.showAlertDialog(LoginActivity.this, "网络错误", "登录失败", "返回", null);
				}
				super.PostProcess(resp);
			}
		});
	}

	private void OnLoginSuccess(APINotifyLogin.Resp resp) {
		AccountManager.getInstance().update(resp);
		ShowMain();
	}

	/**
	 * This screen is not finished, so MainActivity returns here when it finishes.
	 */
	private void ShowMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity has already stored the account when it returns 1.
		if(requestCode == REQUEST_REGISTER && resultCode == 1) {
			ShowMain();
		}
	}

	@Override
	public void onBackPressed() {
		// SplashActivity, still under this screen, finishes itself when it sees isExiting.
		MainApplication.getInstance().isExiting = true;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_checkupdate:
				Updater.updateWizard(this);
				break;
			default:
				// Items other than the update check go to the superclass, whose answer is
				// returned.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
