/*
 * Builds requests that unbind a manager. serializeUnBindAll sends only MgrID, while the other two
 * also send OwnerID or CustID to narrow the unbind to one owner or one customer. The reply adds no
 * fields to the base response.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

public class APINotifyUnBindMgr {
	public static final String Url = "Notification/NotifyUnBindMgr.ashx";
	
	public static class Req {
		public String MgrID;
		public String OwnerID;
		public String CustID;
		
		public Map<String, String> serializeUnBindAll() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("MgrID", MgrID);
			return data;
		}
		
		public Map<String, String> serializeUnBindOwner() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("MgrID", MgrID);
			data.put("OwnerID", OwnerID);
			return data;
		}
		
		public Map<String, String> serializeUnBindCust() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("MgrID", MgrID);
			data.put("CustID", CustID);
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		public Resp(String jsonString) {
			super(jsonString);
		}
	}
}
