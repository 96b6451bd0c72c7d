/*
 * Fetches the signed-in user's profile. The request sends no form fields, and Parse copies the
 * reply's account, login-time and contact fields into the Resp. Required keys are read with
 * getInt, getString or getBoolean, so a missing one throws.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIUserGetProfile {
	public static final String Url = "Notification/UserGetProfile.ashx";
	
	public static class Req {
		/**
		 * Returns a new empty map each time, because the request carries no parameters of its own.
		 */
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			return data;
		}
	}

	public static class Resp extends RespBase {
		public int UserID;            //用户UserID
		public String UserName;       //用户名
		public String NickName;       //用户昵称
		public int UserType;          //用户类型
		public String RegTime;        //注册时间
		public String LoginTime;      //本次登录时间
		public String LastLoginTime;  //上次登录时间
		public String QQ;
		public String Email;
		public String Tel;            //电话，可为空
		public String Birthday;       //生日，可为空
		public boolean IsEmptyPassword;  //是否为空密码
		public boolean CanUIDLogin;      //可以通过UserName登录
		public boolean CanMobileLogin;   //可以通过手机登录
		public boolean CanQQLogin;       //可以通过QQ登录
			
		public Resp(String jsonString) {
			super(jsonString);
		}
		
		@Override
		protected void Parse(String jsonString) {
			super.Parse(jsonString);
			JSONTokener tokener = new JSONTokener(jsonString);
			try {
				// A JSONException is printed and parsing stops there. Fields after the failing key
				// keep their defaults: 0, null or false.
				JSONObject json = (JSONObject)tokener.nextValue();
				UserID = json.getInt("UserID");
				UserName = json.getString("UserName");
				NickName = json.getString("NickName");
				UserType = json.getInt("UserType");
				RegTime = json.getString("RegTime");
				LoginTime = json.getString("LoginTime");
				LastLoginTime = json.getString("LastLoginTime");
				// These four contact keys may be JSON null, and the fields then stay null.
				// getString alone would give the text "null".
				QQ = json.isNull("QQ") ? null : json.getString("QQ");
				Email = json.isNull("Email") ? null : json.getString("Email");
				Tel = json.isNull("Tel") ? null : json.getString("Tel");
				Birthday = json.isNull("Birthday") ? null : json.getString("Birthday");
				IsEmptyPassword = json.getBoolean("IsEmptyPassword");
				CanUIDLogin = json.getBoolean("CanUIDLogin");
				CanMobileLogin = json.getBoolean("CanMobileLogin");
				CanQQLogin = json.getBoolean("CanQQLogin");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
