/*
 * Describes the bill-number push request: Req.serialize maps billNO under the key "billNO" for the
 * endpoint at Url, and Resp hands the JSON reply to RespBase for parsing.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

public class APIPushBillNO {
    public static final String Url="Notification/PushBillNO.ashx";

    public static class Req{
        public String billNO;           //单号

        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("billNO",billNO);
            return params;
        }
    }

    public static class Resp extends RespBase{
        public Resp(String jsonResp) {
            super(jsonResp);
        }
    }
}
