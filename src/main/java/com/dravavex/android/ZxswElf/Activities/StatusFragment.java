/*
 * Shows the signed-in user's account profile and lets the user edit it field by field. Every value
 * is read from the shared AccountManager singleton and drawn by showProfile. Each edit opens a
 * dialog, builds a save request that carries only the changed field, and sends it through
 * submitChange with a blocking progress dialog. On success the whole profile is fetched again by
 * getUserProfile, which updates AccountManager and then redraws. The view lookups in
 * InitialComponents must run before any redraw, because showProfile writes straight into those
 * fields.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dravavex.android.Config;
import com.dravavex.android.ZxswElf.AccountManager;
import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APIUserGetProfile;
import com.dravavex.android.ZxswElf.Net.APIUserSaveProfile;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.UIHelper;
import com.dravavex.android.ZxswElf.Utils;

import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class StatusFragment extends Fragment {

    /**
     * Set in onCreate and cleared on the first onCreateView. onCreate runs once per fragment
     * instance, but onCreateView can run again when the view is rebuilt. So only the first view
     * fetches from the server, and later views redraw from cached state.
     */
    private boolean firstCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected, so the refresh action would not exist.
        setHasOptionsMenu(true);
        this.firstCreate = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status, container, false);
        // Runs before both branches because showProfile, and the callback of getUserProfile, write
        // into the label fields, which are null until this lookup assigns them.
        InitialComponents(v);
        if (this.firstCreate) {
            this.firstCreate = false;
            // The fetch is asynchronous, so the labels keep their layout defaults until the
            // response arrives and updateProfile redraws them.
            getUserProfile();
        } else {
            // Redraws from the values already held in AccountManager without a network call, for
            // example when the view is recreated while the fragment instance survives.
            showProfile();
        }
        return v;
    }

    /**
     * These view fields are reassigned on every onCreateView, so they always point into the most
     * recently inflated layout.
     */
    private TextView lblNickNameTop;
    private TextView lblID;
    private TextView lblUserName;
    private TextView lblNickName;
    private TextView lblLoginTime;
    private TextView lblLastLoginTime;
    private TextView lblChangePassword;

    private TextView lblQQ;
    private TextView lblMail;
    private TextView lblQQLogin;
    private TextView lblMobileLogin;
    private TextView lblTel;
    private TextView lblBirthday;
    private CheckBox chkCanUIDLogin;

    private RelativeLayout layoutNickname;
    private RelativeLayout layoutPassword;
    private RelativeLayout layoutQQ;
    private RelativeLayout layoutMail;
    private RelativeLayout layoutQQLogin;
    private RelativeLayout layoutMobileLogin;
    private RelativeLayout layoutTel;
    private RelativeLayout layoutBirthday;

    /**
     * Finds each view and attaches its listener. The listener fields are used here even though
     * they are declared further down; instance field initializers all run during construction,
     * before onCreate, so none of them is null yet. The telephone label and its row share one
     * listener, so tapping either opens the same dialog.
     */
    private void InitialComponents(View rootView) {
        this.lblNickNameTop = (TextView) rootView.findViewById(R.id.lbl_nicknametop);
        lblNickNameTop.setOnClickListener(lblNickNameTop_Click);
        this.lblID = (TextView) rootView.findViewById(R.id.lbl_userid);
        this.lblUserName = (TextView) rootView.findViewById(R.id.lbl_username);
        this.lblNickName = (TextView) rootView.findViewById(R.id.lbl_nickname);
        this.lblLoginTime = (TextView) rootView.findViewById(R.id.lbl_logintime);
        this.lblLastLoginTime = (TextView) rootView.findViewById(R.id.lbl_lastlogintime);
        this.lblChangePassword = (TextView) rootView.findViewById(R.id.lbl_changepassword);

        this.lblQQ = (TextView) rootView.findViewById(R.id.lbl_qq);
        this.lblMail = (TextView) rootView.findViewById(R.id.lbl_mail);
        this.chkCanUIDLogin = (CheckBox) rootView.findViewById(R.id.chk_canuidlogin);
        // From here on, any change to the box's checked state fires the listener, including
        // changes made from code, and each firing sends a save request.
        this.chkCanUIDLogin.setOnCheckedChangeListener(chkCanUIDLogin_CheckedChange);
        this.lblQQLogin = (TextView) rootView.findViewById(R.id.lbl_qqlogin);
        this.lblMobileLogin = (TextView) rootView.findViewById(R.id.lbl_mobilelogin);
        this.lblTel = (TextView) rootView.findViewById(R.id.lbl_tel);
        lblTel.setOnClickListener(lblTel_Click);
        this.lblBirthday = (TextView) rootView.findViewById(R.id.lbl_birthday);

        this.layoutNickname = (RelativeLayout) rootView.findViewById(R.id.layout_nickname);
        layoutNickname.setOnClickListener(lblNickName_Click);
        this.layoutPassword = (RelativeLayout) rootView.findViewById(R.id.layout_password);
        layoutPassword.setOnClickListener(lblChangePassword_Click);
        this.layoutQQ = (RelativeLayout) rootView.findViewById(R.id.layout_qq);
        layoutQQ.setOnClickListener(lblQQ_Click);
        this.layoutMail = (RelativeLayout) rootView.findViewById(R.id.layout_mail);
        layoutMail.setOnClickListener(lblMail_Click);
        this.layoutQQLogin = (RelativeLayout) rootView.findViewById(R.id.layout_qqlogin);
        layoutQQLogin.setOnClickListener(lblQQLogin_Click);
        this.layoutMobileLogin = (RelativeLayout) rootView.findViewById(R.id.layout_mobilelogin);
        layoutMobileLogin.setOnClickListener(lblMobileLogin_Click);
        this.layoutTel = (RelativeLayout) rootView.findViewById(R.id.layout_tel);
        layoutTel.setOnClickListener(lblTel_Click);
        this.layoutBirthday = (RelativeLayout) rootView.findViewById(R.id.layout_birthday);
        layoutBirthday.setOnClickListener(lblBirthday_Click);
    }

    /**
     * Tapping the top nickname asks for confirmation to log out. The activity is captured once as
     * final so the inner dialog listener can finish it later.
     */
    private View.OnClickListener lblNickNameTop_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity a = getActivity();
            DialogUtil.showAlertDialog(a, "要注销登录吗？", "提示", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the shared account state before finishing, so it is already empty by
                    // the time the hosting activity closes.
                    AccountManager.getInstance().clear();
                    a.finish();
                }
            }, "取消", null);
        }
    };

    /**
     * The input dialog is prefilled with the cached nickname. Whatever text comes back, whether
     * empty or unchanged, goes straight to changeNickName without checks here.
     */
    private View.OnClickListener lblNickName_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = getActivity();
            DialogUtil.showInputDialog(context, AccountManager.getInstance().nickName,
                    null, "修改昵称", "确定", new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, String editorText) {
                            changeNickName(editorText);
                        }
                    }, "取消", null);
        }
    };

    /**
     * Each change helper builds a fresh request, sets exactly one field, and leaves every other
     * field at its default. The second argument of submitChange becomes the progress dialog title.
     */
    private void changeNickName(String nickName) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.NickName = nickName;
        submitChange(req, "修改昵称");
    }

    /**
     * Opens a separate password screen. The row's label text is set in showProfile from
     * isEmptyPassword, not here.
     */
    private View.OnClickListener lblChangePassword_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener lblQQ_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = getActivity();
            DialogUtil.showInputDialog(context, AccountManager.getInstance().qq,
                    null, "修改QQ", "确定", new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, String editorText) {
                            changeQQ(editorText);
                        }
                    }, "取消", null);
        }
    };

    private View.OnClickListener lblMail_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = getActivity();
            DialogUtil.showInputDialog(context, AccountManager.getInstance().mail,
                    null, "修改邮箱", "确定", new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, String editorText) {
                            changeMail(editorText);
                        }
                    }, "取消", null);
        }
    };

    /**
     * Called for user taps and for any change made in code. It forwards the new state unchanged,
     * so each flip becomes its own save request.
     */
    private CompoundButton.OnCheckedChangeListener chkCanUIDLogin_CheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeCanUIDLogin(isChecked);
        }
    };

    /**
     * Branches on the cached canQQLogin flag. When an account is already bound, a confirmation
     * dialog leads to unbinding. Otherwise it starts a Tencent login and binds the open ID
     * returned by that login.
     */
    private View.OnClickListener lblQQLogin_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity a = getActivity();
            AccountManager accountManager = AccountManager.getInstance();
            if (accountManager.canQQLogin) {
                DialogUtil.showAlertDialog(a, "将要取消QQ绑定登录，是否继续？", "修改登录安全设置", "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty open ID unbinds the QQ login
                                changeQQLogin("");
                            }
                        }, "取消", null);
            } else {
                // A new Tencent instance is created on each tap, using the configured app ID and
                // the application context.
                Tencent tencent = Tencent.createInstance(Config.appID, a.getApplicationContext());
                // Any still-valid Tencent session is logged out first, so the login below starts
                // without an existing session.
                if (tencent.isSessionValid()) {
                    tencent.logout(a);
                }

                // Requests the "all" scope. On completion the response is cast to JSONObject and
                // its "openid" value is sent as the new binding; optString returns an empty string
                // instead of throwing when the key is absent.
                tencent.login(a, "all", new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        JSONObject json = (JSONObject) response;
                        String openID =json.optString("openid");
                        changeQQLogin(openID);
                    }

                    @Override
                    public void onError(UiError e) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    };

    private View.OnClickListener lblMobileLogin_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener lblTel_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = getActivity();
            DialogUtil.showInputDialog(context, AccountManager.getInstance().tel,
                    null, "修改联系电话", "确定", new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, String editorText) {
                            changeTel(editorText);
                        }
                    }, "取消", null);
        }
    };

    /**
     * The stored birthday string is parsed to preselect the picker. The chosen Date is formatted
     * back to a string with Utils.formatDate before it is submitted.
     */
    private View.OnClickListener lblBirthday_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = getActivity();
            Date oldDate = Utils.parseDate(AccountManager.getInstance().birthday);
            DialogUtil.showDatePickerDialog(context, "选择生日", oldDate, new DialogUtil.OnDateSetListener() {
                @Override
                public void onDateSet(Date date) {
                    changeBirthday(Utils.formatDate(date));
                }
            });
        }
    };

    private void changeQQ(String qq) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.QQ = qq;
        submitChange(req, "修改QQ");
    }

    private void changeMail(String mail) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.Email = mail;
        submitChange(req, "修改邮箱");
    }

    private void changeCanUIDLogin(boolean canUIDLogin) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.CanUIDLogin = canUIDLogin;
        submitChange(req, "修改登录安全设置");
    }

    private void changeQQLogin(String qqOpenID) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.QQOpenID = qqOpenID;
        submitChange(req, "修改登录安全设置");
    }

    private void changeTel(String tel) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.Tel = tel;
        submitChange(req, "修改联系电话");
    }

    private void changeBirthday(String birthday) {
        APIUserSaveProfile.Req req = new APIUserSaveProfile.Req();
        req.Birthday = birthday;
        submitChange(req, "修改生日");
    }

    /**
     * Serializes the request, shows a progress dialog titled with opName, and queues the POST on
     * HttpRunner. ConvertType turns the raw body into a Resp. PostProcess then picks one of three
     * outcomes: status 0 triggers a refresh, any other status shows the server's error message,
     * and a null response shows a network error.
     */
    private void submitChange(APIUserSaveProfile.Req req, String opName) {
        HttpPost post = HttpHelper.CreatePost(APIUserSaveProfile.Url, req.serialize());
        final Context context = getActivity();
        final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在提交...", opName);
        // The dialog cannot be dismissed by the user, so it stays up until PostProcess dismisses
        // it.
        dlg.setCancelable(false);
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIUserSaveProfile.Resp>() {
            @Override
            public APIUserSaveProfile.Resp ConvertType(String response) {
                return new APIUserSaveProfile.Resp(response);
            }

            @Override
            public void PostProcess(APIUserSaveProfile.Resp response) {
                // Dismissed first on every path, so the error alerts below are never shown on top
                // of the spinner.
                dlg.dismiss();
                if (response != null) {
                    if (response.StatusCode == 0) {
                        // Success does not patch AccountManager locally; the full profile is
                        // fetched again, so the screen shows the server's stored values. That
                        // refresh is the only visible confirmation of a successful save.
                        getUserProfile();
                    } else {
                        DialogUtil.showAlertDialog(context, response.ErrorMessage, "提交失败", "返回", null);
                    }
                } else {
                    DialogUtil.showAlertDialog(context, "网路错误", "提交失败", "返回", null);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.status, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh action is handled. The call still falls through to the superclass, and
        // its return value is returned for every item, including refresh.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh:
                getUserProfile();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike submitChange, this fetch shows no progress dialog. Failures appear as long toasts
     * built with the application context rather than the activity's.
     */
    private void getUserProfile() {
        APIUserGetProfile.Req req = new APIUserGetProfile.Req();
        HttpPost post = HttpHelper.CreatePost(APIUserGetProfile.Url, req.serialize());

        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APIUserGetProfile.Resp>() {
            @Override
            public APIUserGetProfile.Resp ConvertType(String response) {
                return new APIUserGetProfile.Resp(response);
            }

            @Override
            public void PostProcess(APIUserGetProfile.Resp response) {
                if (response != null) {
                    if (response.StatusCode == 0) {
                        updateProfile(response);
                    } else {
                        Toast.makeText(MainApplication.getInstance(), response.ErrorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainApplication.getInstance(), "网络错误", Toast.LENGTH_LONG).show();
                }
                // The base PostProcess runs after every branch, whether the fetch succeeded,
                // failed, or returned null.
                super.PostProcess(response);
            }
        });
    }

    /**
     * Writes the response into the shared singleton before redrawing. Both this redraw and any
     * later redraw on view recreation therefore read the same state.
     */
    private void updateProfile(APIUserGetProfile.Resp resp) {
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.update(resp);
        showProfile();
    }

    /**
     * Every value comes from AccountManager, not from a response object. The top nickname is set
     * directly, while the nickname row falls back to a placeholder when empty. The numeric user ID
     * is converted with Integer.toString.
     */
    private void showProfile() {
        AccountManager accountManager = AccountManager.getInstance();
        this.lblNickNameTop.setText(accountManager.nickName);
        this.lblID.setText(Integer.toString(accountManager.userID));
        this.lblUserName.setText(accountManager.userName);
        setText(this.lblNickName, accountManager.nickName, "-空-");
        this.lblLoginTime.setText(accountManager.loginTime);
        this.lblLastLoginTime.setText(accountManager.lastLoginTime);
        this.lblChangePassword.setText(accountManager.isEmptyPassword ? "密码等级：低" : "修改密码");
        setText(this.lblQQ, accountManager.qq, "-空-");
        setText(this.lblMail, accountManager.mail, "-空-");
        // Calling setChecked directly would fire chkCanUIDLogin_CheckedChange whenever the state
        // differs, which would send a save request and then trigger another fetch and redraw. The
        // listener is therefore handed to UIHelper.setChecked along with the value.
        UIHelper.setChecked(this.chkCanUIDLogin, accountManager.canUIDLogin, chkCanUIDLogin_CheckedChange);
        // The two login rows show only bound or unbound text taken from the cached flags; no
        // account details appear.
        this.lblQQLogin.setText(accountManager.canQQLogin ? "已绑定" : "未绑定");
        this.lblMobileLogin.setText(accountManager.canMobileLogin ? "已绑定" : "未绑定");
        setText(this.lblTel, accountManager.tel, "-空-");
        setText(this.lblBirthday, accountManager.birthday, "-空-");

    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case shows emptyText. A value made
     * only of spaces is not empty and is shown as it is.
     */
    private void setText(TextView control, String value, String emptyText) {
        if (TextUtils.isEmpty(value)) {
            control.setText(emptyText);
        } else {
            control.setText(value);
        }
    }
}
