/*
 * Handles the login endpoint. Req holds every credential a caller might supply, and each serialize
 * method picks the subset for one mode: user name and password, registration, QQ account, or
 * device only. All four send UserAgent, IMEI and VersionCode. Resp.Parse reads the account
 * identity and login kind from the JSON reply after the base class's parse.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APINotifyLogin {
	public static final String Url = "Notification/NotifyLogin.ashx";
	
	public static class Req {
		public String IMEI;		// 手机IMEI号
		public String UserName;	// 登录UserName
		public String Password;	// 登录Password
		public String NickName;	// 昵称
		public String QQ;			// QQ号码
		public String EMail;		// 电子邮箱
		public String QQOpenID;	// QQ的OpenID
		public String QQNickName;	// QQ的昵称
		public int VersionCode;	// 客户端程序的版本号
		public boolean IsReg;		// 是否允许通过用户名注册
		
		/**
		 * Final and sent by every serialize method, so all login requests carry the same client
		 * tag.
		 */
		public final String UserAgent = "zx4and";
		
		public Map<String, String> serializeLoginUser() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("UserAgent", UserAgent);
			data.put("IMEI", IMEI);
			data.put("UserName", UserName);
			data.put("Password", Password);
			data.put("VersionCode", Integer.toString(VersionCode));
			return data;
		}
		
		/**
		 * Registration adds the profile fields and the IsReg flag. The form key is "Email" while
		 * the field is EMail.
		 */
		public Map<String, String> serializeLoginReg() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("UserAgent", UserAgent);
			data.put("IMEI", IMEI);
			data.put("UserName", UserName);
			data.put("Password", Password);
			data.put("NickName", NickName);
			data.put("QQ", QQ);
			data.put("Email", EMail);
			data.put("IsReg", Boolean.toString(IsReg));
			data.put("VersionCode", Integer.toString(VersionCode));
			return data;
		}
		
		public Map<String, String> serializeLoginQQ() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("UserAgent", UserAgent);
			data.put("IMEI", IMEI);
			data.put("QQOpenID", QQOpenID);
			data.put("QQNickName", QQNickName);
			data.put("VersionCode", Integer.toString(VersionCode));
			return data;
		}
		
		public Map<String, String> serializeLoginMobile() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("UserAgent", UserAgent);
			data.put("IMEI", IMEI);
			data.put("VersionCode", Integer.toString(VersionCode));
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		
		public int UserID;     //用户UserID
		public String UserName; //用户名
		public String NickName; //用户昵称
		public boolean IsNewReg;      //是否为新创建的用户
		public int UserType;     //用户类型
		public int LoginType;   //登录类型
			
		public Resp(String jsonString) {
			super(jsonString);
		}
		
		@Override
		protected void Parse(String jsonString) {
			super.Parse(jsonString);
			JSONTokener tokener = new JSONTokener(jsonString);
			try {
				// A missing key throws a JSONException, which is printed. Fields read before it
				// keep their values, and the rest stay at Java defaults (0, null, false).
				JSONObject json = (JSONObject)tokener.nextValue();
				UserID = json.getInt("UserID");
				UserName = json.getString("UserName");
				NickName = json.getString("NickName");
				IsNewReg = json.getBoolean("IsNewReg");
				UserType = json.getInt("UserType");
				LoginType = json.getInt("LoginType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
