/*
 * Saves a customer's two message preferences for a manager id; the reply carries only the base
 * fields.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

public class APICustSaveProfile {
    public static final String Url="Notification/CustSaveProfile.ashx";

    public static class Req{
        public String mgrID;            //用户名
        public Boolean receivePublicMsg;//是否接受公共消息
        public Boolean receivePrivateMsg;//是否接受私有消息

        /**
         * A null Boolean omits its key. For example, receivePublicMsg true with receivePrivateMsg
         * null sends only MgrID and receivePublicMsg=true. Unlike MgrID, these two keys start
         * lower-case.
         */
        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("MgrID",mgrID);
            if(receivePublicMsg!=null)
                params.put("receivePublicMsg", Boolean.toString(receivePublicMsg));
            if(receivePrivateMsg!=null)
                params.put("receivePrivateMsg", Boolean.toString(receivePrivateMsg));
            return params;
        }
    }

    public static class Resp extends RespBase{
        public Resp(String jsonResp) {
            super(jsonResp);
        }
    }
}
