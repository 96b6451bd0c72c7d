/*
 * List item that shows one bound customer record from an APINotifyGetBindMgr response. The
 * constructor inflates the layout and looks up a name label and a bonus label. SetModel then fills
 * them in one of three states: an unconfirmed ID, a success with bonus points, or an error
 * message. The pending and error states use red text, and success uses blue.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.Net.APINotifyGetBindMgr;
import com.dravavex.android.ZxswElf.R;

public class LviMgrItem_CustInfo extends RelativeLayout {
    public TextView lblCustName;
    public TextView lblBonus;

    public LviMgrItem_CustInfo(Context context)
    {
        this(context, null);
    }

    public LviMgrItem_CustInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_mgritem_custinfo, this);

        InitialComponents();
    }

    // ********************************
    // *********** Initials ***********
    // ********************************
    private void InitialComponents()
    {
        // Both labels are found here during construction, so the public fields are ready before
        // SetModel or any caller touches them.
        lblCustName = (TextView)findViewById(R.id.lbl_cust);
        lblBonus    = (TextView)findViewById(R.id.lbl_balamo);
    }

    /**
     * custInfo must not be null. A custType of 1 labels the entry as a distributor in the
     * error 3 text; any other value labels it as a customer.
     */
    public void SetModel(APINotifyGetBindMgr.Resp.CustInfo custInfo, int custType) {
        String custTypeName = "[客户]";
        if (custType == 1)
            custTypeName = "[分销商]";
        // Until the ID is confirmed, only the raw CustID and a waiting notice are shown; Error is
        // not examined in this state.
        if (!custInfo.CustIDConfirmed) {
            lblCustName.setText(custInfo.CustID);
            lblBonus.setText("等待商家确认");
            lblBonus.setTextColor(Color.RED);
        }
        else {
            if (custInfo.Error == 0) {
                lblCustName.setText(custInfo.CustName);
                lblBonus.setText("积分：" + custInfo.Bonus);
                lblBonus.setTextColor(Color.BLUE);
            } else {
                // Known error codes map to fixed messages, and any other code is shown after the
                // unknown-error prefix with its number, so code 7 ends in 7.
                String errMsg = "";
                switch (custInfo.Error) {
                    case APINotifyGetBindMgr.Resp.CustInfo.Error_NoPrimaryDataBase:
                        errMsg = "未设置主帐套";
                        break;
                    case APINotifyGetBindMgr.Resp.CustInfo.Error_ServerError:
                        errMsg = "服务器错误";
                        break;
                    case APINotifyGetBindMgr.Resp.CustInfo.Error_CustIDNotFound:
                        // This is the only branch that reads custTypeName, so the customer or
                        // distributor label appears in the not-found message alone.
                        errMsg = custTypeName +"档案不存在";
                        break;
                    default:
                        errMsg = "未知错误：" + custInfo.Error;
                        break;
                }
                // On any error the name label shows CustID, not CustName.
                lblCustName.setText(custInfo.CustID);
                lblBonus.setText(errMsg);
                lblBonus.setTextColor(Color.RED);
            }
        }
    }
}
