/*
 * Asks the server for the latest app version. Req sends a UserAgent value, and Resp reads the
 * version name, code, date and download address.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIGetVersion {
    public static final String Url="Notification/GetVersion.ashx";

    public static class Req{
        /**
         * Default value sent as the UserAgent parameter unless a caller replaces it.
         */
        public String UserAgent="zx4and";

        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("UserAgent",UserAgent);
            return params;
        }
    }

    public static class Resp extends RespBase{
        public String VersionName;  //版本名
        public int VersionCode;     //版本代号
        public String Date;         //版本时间
        /**
         * Inside Resp this instance field hides the outer Url constant, so a plain Url here means
         * the download address.
         */
        public String Url;          //下载地址

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            super.Parse(jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                VersionName=resp.getString("VersionName");
                // VersionCode must be an integer in the JSON; a failure here leaves Date and Url
                // null.
                VersionCode=resp.getInt("VersionCode");
                Date=resp.getString("Date");
                Url=resp.getString("Url");
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
