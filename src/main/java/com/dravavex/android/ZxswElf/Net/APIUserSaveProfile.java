/*
 * Builds requests that update the user's profile or password. Both serializers add only the fields
 * that are non-null, so a request carries only the values the caller set.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

public class APIUserSaveProfile {
	public static final String Url = "Notification/UserSaveProfile.ashx";
	
	public static class Req {
		public String NickName;
		public String Email;
		public String QQ;
		/**
		 * Boxed so that null leaves the key out of the form. Otherwise it is sent as "true" or
		 * "false".
		 */
		public Boolean CanUIDLogin;
		public String QQOpenID;
		public String Tel;
		public String Birthday;
		
		public String OldPassword;
		public String NewPassword;
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			if (NickName != null) {
				data.put("NickName", NickName);
			}
			if (Email != null) {
				data.put("Email", Email);
			}
			if (QQ != null) {
				data.put("QQ", QQ);
			}
			if (CanUIDLogin != null) {
				data.put("CanUIDLogin", Boolean.toString(CanUIDLogin));
			}
			if (QQOpenID != null) {
				data.put("QQOpenID", QQOpenID);
			}
			if (Tel != null) {
				data.put("Tel", Tel);
			}
			if (Birthday != null) {
				data.put("Birthday", Birthday);
			}
			return data;
		}
		
		/**
		 * Kept separate from serialize, so password fields are never sent with a profile update,
		 * and profile fields never with a password change.
		 */
		public Map<String, String> serializeChangePassword() {
			Map<String, String> data = new HashMap<String, String>();
			if (OldPassword != null) {
				data.put("OldPassword", OldPassword);
			}
			if (NewPassword != null) {
				data.put("NewPassword", NewPassword);
			}
			return data;
		}
	}
	
	public static class Resp extends RespBase {
			
		public Resp(String jsonString) {
			super(jsonString);
		}
	}
}
