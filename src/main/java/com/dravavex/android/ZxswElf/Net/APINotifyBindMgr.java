/*
 * Request and reply for binding a customer to a manager. Req has three serializers, and each sends
 * MgrID plus one other field: the Submit flag, CustID or OwnerID. The caller picks the serializer
 * for the call it makes, and the other fields are not sent. Resp reads back the bound manager's id
 * and name.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 绑定经理
 */
public class APINotifyBindMgr {
    public static final String Url="Notification/NotifyBindMgr.ashx";

    public static class Req{
        public String CustID;
        public String MgrID;    //经理号
        public boolean Submit;  //保存或者撤销
        public String OwnerID;

        public Map<String,String> serializeBindMgrID(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("MgrID",MgrID);
            // Submit is sent as the text "true" or "false".
            params.put("Submit", Boolean.toString(Submit));
            return params;
        }

        public Map<String,String> serializeBindCustID(){
            Map<String,String> params=new HashMap<String, String>();
            // Sends CustID as is, with no Submit flag.
            params.put("MgrID",MgrID);
            params.put("CustID",CustID);
            return params;
        }

        public Map<String,String> serializeBindOwnerID(){
            Map<String,String> params=new HashMap<String, String>();
            // Sends OwnerID as is, with no Submit flag.
            params.put("MgrID",MgrID);
            params.put("OwnerID",OwnerID);
            return params;
        }
    }

    public static class Resp extends RespBase{
        public String MgrID;    //经理ID
        public String MgrName;  //经理姓名

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            super.Parse(jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                // MgrName is read only after MgrID succeeds, so a missing MgrID leaves both fields
                // null.
                MgrID=resp.getString("MgrID");
                MgrName=resp.getString("MgrName");
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
