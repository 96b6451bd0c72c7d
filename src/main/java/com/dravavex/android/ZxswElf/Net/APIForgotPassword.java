/*
 * Describes the forgot-password request: serialize turns the single UserName field into the
 * parameter map for the endpoint at Url, and Resp hands the JSON reply to RespBase for parsing.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

public class APIForgotPassword {
	public static final String Url = "Notification/ForgotPassword.ashx";
	
	public static class Req {
		public String UserName;	// 用户名或用户ID
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("UserName", UserName);
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		public Resp(String jsonString) {
			super(jsonString);
		}
	}
}
