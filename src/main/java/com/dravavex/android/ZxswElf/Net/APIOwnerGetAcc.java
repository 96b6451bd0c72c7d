/*
 * Fetches an owner's account entries for a date range and turns the JSON reply into typed records.
 * Req.serialize formats both dates as yyyy-MM-dd through Utils.formatDate. Resp.Parse reads the
 * header fields, then one AccInfo per entry, and for each entry a nested array of sheet details.
 * The class of each detail is chosen by the entry's SheetID prefix.
 */
package com.dravavex.android.ZxswElf.Net;

import com.dravavex.android.ZxswElf.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIOwnerGetAcc {
	public static final String Url = "Notification/OwnerGetAcc.ashx";
	
	public static class Req {
		public String MgrID;
		public String OwnerID;
		public String FromOwnerID;
		public Date DtStart;
		public Date DtEnd;
		
		public Map<String, String> serialize() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("MgrID", MgrID);
			data.put("OwnerID", OwnerID);
			data.put("FromOwnerID", FromOwnerID);
			data.put("DtStart", Utils.formatDate(DtStart, "yyyy-MM-dd"));
			data.put("DtEnd", Utils.formatDate(DtEnd, "yyyy-MM-dd"));
			return data;
		}
	}
	
	public static class Resp extends RespBase {
		/**
		 * Empty base type. Entries whose SheetID starts with neither SM nor SR get a bare instance
		 * of it.
		 */
		public static class SheetInfo {
			
		}

		public static class SheetInfoSM extends SheetInfo {
			public String GoodsName;
			public String FromStoreName;
			public String ToStoreName;
			public double FromQua;
			public double FromCost;
		}

		public static class SheetInfoSR extends SheetInfo {
			public double PayAmo;
			public String Remark;
		}
		
		public static class AccInfo {
			public double BuyAmo;
			public double PayAmo;
			public double BalAmo;
			public String Date;
			public String Summary;
			public String SheetID;
			public int Count;
			public SheetInfo[] SheetInfo;
			public String TypeID;
		}
		
		public String OwnerID;
		public String MgrID;
		public double BalAmo;
		public int Count;
		public AccInfo[] AccList;
		
		public Resp(String jsonString) {
			super(jsonString);
		}
		
		@Override
		protected void Parse(String jsonString) {
			super.Parse(jsonString);
			JSONTokener tokener = new JSONTokener(jsonString);
			try {
				JSONObject json = (JSONObject)tokener.nextValue();
				
				OwnerID = json.getString("OwnerID");
				MgrID = json.getString("MgrID");
				// BalAmo may be JSON null, and it then stays 0.0.
				if (!json.isNull("BalAmo")) {
					BalAmo = json.getDouble("BalAmo");
				}
				
				Count = json.getInt("Count");
				// AccList, like the inner arrays below, is sized by the reply's Count rather than
				// the JSON array length. A JSONException anywhere stops parsing and leaves later
				// slots null.
				AccList = new AccInfo[Count];
				JSONArray jsonArray = json.optJSONArray("AccList");
				for (int i = 0; i < AccList.length; ++i) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					AccInfo item = new AccInfo();
					item.TypeID = jsonItem.getString("TypeID");
					item.BuyAmo = jsonItem.getDouble("BuyAmo");
					item.PayAmo = jsonItem.getDouble("PayAmo");
					item.BalAmo = jsonItem.getDouble("BalAmo");
					item.Date = jsonItem.getString("Date");
					item.Summary = jsonItem.getString("Summary");
					item.SheetID = jsonItem.getString("SheetID");
					item.Count = jsonItem.getInt("Count");
					// Each entry's own Count sizes its SheetInfo array, so Count 2 reads SheetInfo
					// entries 0 and 1.
					item.SheetInfo = new SheetInfo[item.Count];
					JSONArray itemSheetInfoArray = jsonItem.optJSONArray("SheetInfo");
					for (int j = 0; j < item.SheetInfo.length; ++j) {
						JSONObject itemSheetInfoJson = itemSheetInfoArray.getJSONObject(j);
						SheetInfo sheetInfo;
						// The prefix picks the subtype: "SM..." sheets read goods and store
						// fields, and "SR..." sheets read a payment and a remark. Callers must
						// check the runtime type before casting.
						if (item.SheetID.startsWith("SM")) {
							sheetInfo = ReadSheetInfoSM(itemSheetInfoJson);
						} else if (item.SheetID.startsWith("SR")) {
							sheetInfo = ReadSheetInfoSR(itemSheetInfoJson);
						} else {
							sheetInfo = new SheetInfo();
						}
						item.SheetInfo[j] = sheetInfo;	
					}
					AccList[i] = item;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Errors are caught inside this method, so a bad sheet still yields an object holding the
		 * fields read before the failure, and the outer loop goes on.
		 */
		private SheetInfoSM ReadSheetInfoSM(JSONObject json) {
			SheetInfoSM item = new SheetInfoSM();
			try {
				item.GoodsName = json.getString("GoodsName");
				item.FromStoreName = json.getString("FromStoreName");
				item.ToStoreName = json.getString("ToStoreName");
				item.FromQua = json.getDouble("FromQua");
				item.FromCost = json.getDouble("FromCost");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}
		
		private SheetInfoSR ReadSheetInfoSR(JSONObject json) {
			SheetInfoSR item = new SheetInfoSR();
			try {
				item.PayAmo = json.getDouble("PayAmo");
				item.Remark = json.getString("Remark");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}
	}
}
