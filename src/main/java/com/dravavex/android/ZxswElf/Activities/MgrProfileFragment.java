/*
 * Shows a manager's two message-receiving settings as checkboxes and keeps them in step with the
 * server. On first view setup it posts a profile request through HttpRunner and fills the
 * checkboxes from the reply. Each user toggle posts a save request carrying just that one flag,
 * shows a progress dialog while it runs, and on success fetches the profile again so the boxes
 * show what the server stored. The manager ID read from the hosting activity's intent is the only
 * value shared by every request.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dravavex.android.ZxswElf.DialogUtil;
import com.dravavex.android.ZxswElf.Net.APICustGetProfile;
import com.dravavex.android.ZxswElf.Net.APICustSaveProfile;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.UIHelper;

import org.apache.http.client.methods.HttpPost;

public class MgrProfileFragment extends Fragment {

    private static final String Tag = MgrProfileFragment.class.getName() ;

    /**
     * True until the first profile fetch starts, so that fetch runs once per fragment instance
     * rather than each time the view is restored.
     */
    private boolean firstCreate ;
    private String mgrID ;
    private String custID ;
    private int custType ;

    CheckBox chkReceivePublicMsg ;
    CheckBox chkReceivePrivateMsg ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstCreate = true ;

        // Values come from the hosting activity's intent extras, not from this fragment's
        // arguments.
        Bundle bundle = getActivity().getIntent().getExtras() ;
        mgrID = bundle.getString("mgrID") ;
        custID = bundle.getString("custID") ;
        custType = bundle.getInt("custType") ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mgrprofile, container, false) ;
        initialComponents(rootView) ;
        return rootView;
    }

    private void initialComponents(View rootView) {
        chkReceivePublicMsg = (CheckBox)rootView.findViewById(R.id.chk_recpublic) ;
        chkReceivePrivateMsg = (CheckBox)rootView.findViewById(R.id.chk_recprivate) ;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners are attached only after super has restored the view state, so checkbox values
        // restored from saved state do not fire them and send save requests.
        chkReceivePublicMsg.setOnCheckedChangeListener(chkReceivePublicMsg_CheckedChange) ;
        chkReceivePrivateMsg.setOnCheckedChangeListener(chkReceivePrivateMsg_CheckedChange) ;
        if (firstCreate) {
            firstCreate = false ;
            getMgrProfile() ;
        }
    }

    private void getMgrProfile() {
        APICustGetProfile.Req req = new APICustGetProfile.Req() ;
        req.mgrID = mgrID ;

        HttpPost post = HttpHelper.CreatePost(APICustGetProfile.Url, req.serialize()) ;
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APICustGetProfile.Resp>() {
            @Override
            public APICustGetProfile.Resp ConvertType(String responseData) {
                return new APICustGetProfile.Resp(responseData) ;
            }

            @Override
            public void PostProcess(APICustGetProfile.Resp resp) {
                // A null reply is treated as a network failure and a non-zero StatusCode shows the
                // server's ErrorMessage; only StatusCode 0 updates the checkboxes.
                if (resp != null) {
                    if (resp.StatusCode == 0) {
                        showProfile(resp) ;
                    }
                    else {
                        Toast.makeText(MainApplication.getInstance(), resp.ErrorMessage, Toast.LENGTH_LONG).show() ;
                    }
                }
                else
                {
                    Toast.makeText(MainApplication.getInstance(), "网络错误", Toast.LENGTH_LONG).show() ;
                }

                super.PostProcess(resp);
            }
        }) ;
    }

    /**
     * Runs only after a successful fetch, including the one that follows each successful save.
     */
    private void showProfile(APICustGetProfile.Resp resp) {
        UIHelper.setChecked(chkReceivePublicMsg, resp.ReceivePublicMsg, chkReceivePublicMsg_CheckedChange) ;
        UIHelper.setChecked(chkReceivePrivateMsg, resp.ReceivePrivateMsg, chkReceivePrivateMsg_CheckedChange) ;
    }

    private CompoundButton.OnCheckedChangeListener chkReceivePublicMsg_CheckedChange
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(Tag, "chk change " + isChecked) ;
            changeReceivePublicMsg(isChecked) ;
        }
    } ;

    private CompoundButton.OnCheckedChangeListener chkReceivePrivateMsg_CheckedChange
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeReceivePrivateMsg(isChecked) ;
        }
    } ;

    private void changeReceivePublicMsg(boolean isChecked) {
        // The request sets only mgrID and the public-message flag; the private-message flag is not
        // set here.
        APICustSaveProfile.Req req = new APICustSaveProfile.Req() ;
        req.mgrID = mgrID ;
        req.receivePublicMsg = isChecked ;
        submitChange(req, "修改消息接收设置") ;
    }

    private void changeReceivePrivateMsg(boolean isChecked)
    {
        // Mirrors changeReceivePublicMsg, but only the private-message flag is set besides mgrID.
        APICustSaveProfile.Req req = new APICustSaveProfile.Req() ;
        req.mgrID = mgrID ;
        req.receivePrivateMsg = isChecked ;
        submitChange(req, "修改消息接收设置") ;
    }

    private void submitChange(APICustSaveProfile.Req req, String title) {
        HttpPost post = HttpHelper.CreatePost(APICustSaveProfile.Url, req.serialize()) ;
        // Captured now so the dialogs shown from PostProcess use the activity that started this
        // submission.
        final Context context = getActivity() ;
        final AlertDialog dlg = DialogUtil.showProgressDialog(context, "正在提交..." , title) ;
        // Not cancelable, so the dialog stays up until PostProcess dismisses it, which it does
        // first on every outcome.
        dlg.setCancelable(false);
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APICustSaveProfile.Resp>() {
            @Override
            public APICustSaveProfile.Resp ConvertType(String responseData) {
                return new APICustSaveProfile.Resp(responseData) ;
            }

            @Override
            public void PostProcess(APICustSaveProfile.Resp resp) {
                dlg.dismiss() ;

                if (resp != null) {
                    if (resp.StatusCode == 0) {
                        // On success the profile is fetched again, so both checkboxes show the
                        // server's stored values rather than the local toggle.
                        getMgrProfile() ;
                    }
                    else {
                        DialogUtil.showAlertDialog(context, resp.ErrorMessage, "提交失败", "返回", null) ;
                    }
                }
                else
                {
                    DialogUtil.showAlertDialog(context, "网路错误", "提交失败", "返回", null) ;
                }

            }
        }) ;
    }
}
