/*
 * Requests the list of host owners for a manager and owner pair and parses the reply into
 * OwnerInfo records.
 */
package com.dravavex.android.ZxswElf.Net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIOwnerGetHostOwnerID {
	public static final String Url = "Notification/OwnerGetHostOwnerID.ashx";
	
	public static class Req {
		public String MgrID;
		public String OwnerID;
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("MgrID", MgrID);
			data.put("OwnerID", OwnerID);
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		public static class OwnerInfo {
			public String OwnerID;
			public String OwnerName;
		}
		
		public int Count;
		/**
		 * This field shares its name with the nested class. In Parse, "new OwnerInfo[Count]" and
		 * "new OwnerInfo()" name the class, while OwnerInfo.length and OwnerInfo[i] use the field.
		 */
		public OwnerInfo[] OwnerInfo;
		public Resp(String jsonString) {
			super(jsonString);
		}
		
		@Override
		protected void Parse(String jsonString) {
			super.Parse(jsonString);
			JSONTokener tokener = new JSONTokener(jsonString);
			try {
				JSONObject json = (JSONObject)tokener.nextValue();
				Count = json.getInt("Count");
				// The array length comes from Count, so Count 2 reads entries 0 and 1 with their
				// ID and name. A JSONException is printed and leaves the remaining slots null.
				OwnerInfo = new OwnerInfo[Count];
				JSONArray jsonArray = json.optJSONArray("OwnerInfo");
				for (int i = 0; i < OwnerInfo.length; ++i) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					OwnerInfo item = new OwnerInfo();
					item.OwnerID = jsonItem.getString("OwnerID");
					item.OwnerName = jsonItem.getString("OwnerName");
					OwnerInfo[i] = item;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
