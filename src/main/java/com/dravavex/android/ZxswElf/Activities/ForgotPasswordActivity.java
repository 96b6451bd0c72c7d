/*
 * Password recovery screen. The user enters a user name or ID, and OK posts an APIForgotPassword
 * request through HttpRunner. The outcome is shown in an alert dialog, and the action bar's up
 * button closes the screen.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APIForgotPassword;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;

import org.apache.http.client.methods.HttpPost;

public class ForgotPasswordActivity extends ActionBarActivity
{
	// region component
	EditText txtUserID;
	Button btnOK;
	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpw);
		InitialComponents();

		ActionBar actionBar = getSupportActionBar();
		// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void InitialComponents()
	{
		txtUserID = (EditText) findViewById(R.id.txt_uid);
		btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(btnOK_Click);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up simply finishes this activity, returning to whatever screen started it.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private View.OnClickListener btnOK_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			findPassword();
		}
	};

	private void findPassword()
	{
		// Input is trimmed, so whitespace-only input counts as empty and stops with an alert
		// before any request is built.
		String username = txtUserID.getText().toString().trim();
		if (TextUtils.isEmpty(username))
		{
			DialogUtil.showAlertDialog(this, "用户名或星辰id不能为空", null, "返回", null);
			return;
		}
		// 构造Request
		APIForgotPassword.Req req = new APIForgotPassword.Req();
		req.UserName = username;

		// 构造Post
		HttpPost post = HttpHelper.CreatePost(APIForgotPassword.Url, req.serialize());

		// 添加任务
		HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIForgotPassword.Resp>()
		{
			@Override
			public APIForgotPassword.Resp ConvertType(String responseData)
			{
				return new APIForgotPassword.Resp(responseData);
			}
			@Override
			public void PostProcess(APIForgotPassword.Resp resp)
			{
				// A null response is treated as a network failure; any parsed response goes on to
				// findPasswordSuccess.
				if (resp != null)
				{
					findPasswordSuccess(resp);
				} else
				{
					DialogUtil.showAlertDialog(ForgotPasswordActivity.this, "网络错误。", "密码找回", "确定", null);
				}
			}
		});
	}

	private void findPasswordSuccess(APIForgotPassword.Resp resp)
	{
		// Success needs both StatusCode 0 and an empty ErrorMessage; otherwise the server's
		// ErrorMessage is shown, even when the status code is 0.
		if (resp.StatusCode == 0 && TextUtils.isEmpty(resp.ErrorMessage))
		{
			DialogUtil.showAlertDialog(ForgotPasswordActivity.this, "提交成功。", "密码找回", "确定", null);
		} else
		{
			DialogUtil.showAlertDialog(ForgotPasswordActivity.this, resp.ErrorMessage, "密码找回", "确定", null);
		}
	}

}
