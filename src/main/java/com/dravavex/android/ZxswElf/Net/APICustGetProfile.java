/*
 * Fetches a customer profile for a manager id. Req sends that id under the key MgrID, and Resp
 * copies eight fields of the JSON reply into public fields after the base parser runs.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APICustGetProfile {
    public static final String Url="Notification/CustGetProfile.ashx";

    public static class Req{
        public String mgrID;

        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            // The field is the lower-case mgrID, but the key sent is MgrID.
            params.put("MgrID",mgrID);
            return params;
        }
    }

    public static class Resp extends RespBase{
        public String MgrID;            //用户账号
        public String MgrName;          //用户姓名
        public String MgrTel;           //用户电话
        public String MgrAddress;       //用户地址
        public String CustID;           //顾客账号
        public String CustName;         //顾客姓名
        public boolean ReceivePublicMsg;//是否接受公共消息
        public boolean ReceivePrivateMsg;//是否接受私有消息

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            super.Parse(jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                // Every field is required and read in order. The first missing or mistyped one
                // throws, so with no MgrTel, MgrTel and every field after it stay null or false.
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                MgrID=resp.getString("MgrID");
                MgrName=resp.getString("MgrName");
                MgrTel=resp.getString("MgrTel");
                MgrAddress=resp.getString("MgrAddress");
                CustID=resp.getString("CustID");
                CustName=resp.getString("CustName");
                ReceivePublicMsg=resp.getBoolean("ReceivePublicMsg");
                ReceivePrivateMsg=resp.getBoolean("ReceivePrivateMsg");
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
