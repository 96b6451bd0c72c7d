/*
 * Builds the request that changes the state of one or more messages and wraps its reply, which
 * adds no fields to the base response.
 */
package com.dravavex.android.ZxswElf.Net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APINotifyMsgSetState {
	public static final String Url = "Notification/NotifyMsgSetState.ashx";
	
	public static class Req {
		public List<Integer> msgID = new ArrayList<Integer>();
		public Boolean mark;
		public Boolean hide;
		public Boolean delete;
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			// IDs are joined with commas, so [4, 9] becomes "4,9". Each of the three flags is sent
			// only when it is non-null.
			data.put("MsgID", TextUtils.join(",", msgID));
			if (mark != null) {
				data.put("Mark", mark.toString());
			}
			if (hide != null) {
				data.put("Hide", hide.toString());
			}
			if (delete != null) {
				data.put("Delete", delete.toString());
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
