/*
 * Builds the form fields for the message-list request and turns its JSON reply into typed message
 * records. Req.serialize turns the paging and sort fields into strings and leaves out the optional
 * flags when they are null. Resp.Parse first lets the base class handle the same string, then
 * fills Count and one MessageItem per array entry.
 */
package com.dravavex.android.ZxswElf.Net;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APINotifyGetMessage {
	public static final String Url = "Notification/NotifyGetMessage.ashx";
	public static class Req {
		public int before;
		public int after;
		public int top;
		/**
		 * Boxed Boolean so that null means no filter: serialize sends Marked, and likewise Hidden,
		 * only when it is set.
		 */
		public Boolean marked;
		public Boolean hidden;
		/**
		 * Primitive, so it is always sent, as "true" or "false".
		 */
		public boolean asc;
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("Before", Integer.toString(before));
			data.put("After", Integer.toString(after));
			data.put("Top", Integer.toString(top));
			data.put("Asc", Boolean.toString(asc));
			if (marked != null) {
				data.put("Marked", marked.toString());
			}
			if (hidden != null) {
				data.put("Hidden", hidden.toString());
			}
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		public static class MessageItem {
			public int msgID;
			public String Title;
			public String Content;
			public String CreateTime;
			public String FromMgrID;
			public String FromMgrName;
			public boolean FirstRead;
			public boolean Marked;
			public boolean Hidden;
		}
		
		public int Count;
		public MessageItem[] MsgItems;
		
		public Resp(String jsonString) {
			super(jsonString);
		}

		@Override
		protected void Parse(String jsonString) {
			super.Parse(jsonString);
			JSONTokener tokener = new JSONTokener(jsonString);
			try {
				JSONObject json = (JSONObject)tokener.nextValue();
				// The reply's Count sizes MsgItems, not the array's own length, so Count 3 reads
				// entries 0 to 2. A JSONException is swallowed silently, so a missing key leaves
				// later slots null and later fields at their defaults.
				Count = json.getInt("Count");
				MsgItems = new MessageItem[Count];
				JSONArray jsonArray = json.optJSONArray("MsgItems");
				for (int i = 0; i < MsgItems.length; ++i) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					MessageItem item = new MessageItem();
					item.msgID = jsonItem.getInt("MsgID");
					item.Title = jsonItem.getString("Title");
					item.Content = jsonItem.getString("Content");
					item.CreateTime = jsonItem.getString("CreateTime");
					// These two keys may hold JSON null, and the fields then stay null rather than
					// holding the text "null".
					if (!jsonItem.isNull("FromMgrID")) {
						item.FromMgrID = jsonItem.getString("FromMgrID");
					}
					if (!jsonItem.isNull("FromMgrName")) {
						item.FromMgrName = jsonItem.getString("FromMgrName");
					}
					item.FirstRead = jsonItem.getBoolean("FirstRead");
					item.Marked = jsonItem.getBoolean("Marked");
					item.Hidden = jsonItem.getBoolean("Hidden");
					MsgItems[i] = item;
					
					Log.d("APINotifyGetMessage", jsonItem.toString());
				}
			} catch (JSONException e) {
			}
		}
	}
}
