/*
 * Lets the signed-in user change their password. The form fields are bound in onCreate. Tapping OK
 * validates the input in changePassword(), which hands the old and new passwords to the
 * two-argument overload. That overload posts an APIUserSaveProfile request through HttpRunner and
 * routes the response to an error dialog or to changePasswordSuccess, which closes the screen. The
 * three fields are cleared as soon as the request is queued, whatever the server later answers.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APIUserSaveProfile;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;

import org.apache.http.client.methods.HttpPost;

public class ChangePasswordActivity extends ActionBarActivity {

    EditText txtPwOld;
    EditText txtPwNew;
    EditText txtPwNew2;
    Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepw);

        InitialComponents();

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow; its android.R.id.home item is handled in onOptionsItemSelected by
        // simply finishing the activity.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void InitialComponents() {
        txtPwOld = (EditText) findViewById(R.id.txt_passwordold);
        txtPwNew = (EditText) findViewById(R.id.txt_passwordnew);
        txtPwNew2 = (EditText) findViewById(R.id.txt_passwordnew2);
        btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(btnOK_Click);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private View.OnClickListener btnOK_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePassword();
        }
    };

    /**
     * Mismatch is checked before emptiness, so two blank new-password fields pass the first check
     * and reach the confirmation prompt. The old password is never checked here and is sent as
     * typed, trimmed.
     */
    private void changePassword() {
        final String pwOld = txtPwOld.getText().toString().trim();
        final String pwNew = txtPwNew.getText().toString().trim();
        final String pwNew2 = txtPwNew2.getText().toString().trim();
        String title = "修改密码";
        // Inputs are trimmed first, so "abc " and "abc" count as equal.
        if (!pwNew.equals(pwNew2)) {
            DialogUtil.showAlertDialog(ChangePasswordActivity.this, "两次输入密码不一致", title, "返回", null);
        } else if (TextUtils.isEmpty(pwNew)) {
            // An empty new password is allowed, but only after the user confirms in a second
            // dialog; cancelling sends nothing and keeps the fields.
            DialogUtil.showAlertDialog(ChangePasswordActivity.this, "新的密码为空，可能使账号不安全，是否继续？",
                    title, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    changePassword(pwOld, pwNew);
                    // Clearing runs right after the task is queued, before any response, so a
                    // failed change also leaves the form blank.
                    clear();
                }
            }, "取消", null);
        } else {
            changePassword(pwOld, pwNew);
            clear();
        }

    }

    private void changePassword(final String oldPassword, final String newPassword) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.OldPassword = oldPassword;
        req.NewPassword = newPassword;
        // Uses the change-password serializer of the shared save-profile request, so only the two
        // password fields set above are expected in the body.
        HttpPost post = HttpHelper.CreatePost(APIUserSaveProfile.Url, req.serializeChangePassword());
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIUserSaveProfile.Resp>() {
            @Override
            public APIUserSaveProfile.Resp ConvertType(String responseData) {
                return new APIUserSaveProfile.Resp(responseData);
            }

            @Override
            public void PostProcess(APIUserSaveProfile.Resp response) {
                // A null response is treated as a network failure; a non-null one with a non-zero
                // StatusCode shows the server's ErrorMessage instead.
                if (response != null) {
                    if (response.StatusCode == 0) {
                        changePasswordSuccess(response);
                    } else {
                        DialogUtil.showAlertDialog(ChangePasswordActivity.this, response.ErrorMessage, "修改密码", "确定", null);
                    }
                } else {
                    DialogUtil.showAlertDialog(ChangePasswordActivity.this, "网络错误。", "修改密码", "确定", null);
                }
            }
        });
    }

    private void changePasswordSuccess(APIUserSaveProfile.Resp resp) {
        // The activity finishes only when the user confirms the success dialog, not as soon as the
        // response arrives.
        DialogUtil.showAlertDialog(ChangePasswordActivity.this, "提交成功。", "修改密码", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void clear() {
        txtPwOld.setText(null);
        txtPwNew.setText(null);
        txtPwNew2.setText(null);
    }

}
