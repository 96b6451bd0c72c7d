/*
 * Lists the managers bound to the current customer. Req sends no parameters, and Resp logs the raw
 * reply, then reads a two-level structure: Count managers, each with its own Count of customer
 * records. A customer's id, name and bonus fall back to defaults when absent, while the
 * confirmation flag and the error code are required.
 */
package com.dravavex.android.ZxswElf.Net;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APINotifyGetBindMgr {
    public static final String Url="Notification/NotifyGetBindMgr.ashx";

    public static class Req{
        /**
         * The request carries no parameters of its own.
         */
        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            return params;
        }
    }

    public static class Resp extends RespBase{
        public int Count;       //顾客对应的经理个数
        public MgrItem[] MgrItems;   //经理信息

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            super.Parse(jsonResp);
            // Writes the whole raw reply to the debug log under this class's name.
            Log.d("APINotifyGetBindMgr", jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                Count=resp.getInt("Count");
                // The manager array size comes from Count. With Count 2, entries 0 and 1 of the
                // MgrItems JSON array are read.
                MgrItems=new MgrItem[Count];
                JSONArray mgrItems=resp.optJSONArray("MgrItems");
                for(int i=0;i<MgrItems.length;i++){
                    JSONObject mgrItem=mgrItems.getJSONObject(i);
                    MgrItem mi=new MgrItem();
                    mi.MgrID=mgrItem.getString("MgrID");
                    mi.MgrName=mgrItem.getString("MgrName");
                    mi.Url=mgrItem.getString("Url");
                    mi.CustType=mgrItem.getInt("CustType");
                    mi.Count=mgrItem.getInt("Count");
                    // The customer array size comes from this manager's own Count in the same way.
                    mi.CustInfo=new CustInfo[mi.Count];
                    JSONArray custInfos=mgrItem.optJSONArray("CustInfo");
                    for(int j=0;j<mi.CustInfo.length;j++){
                        JSONObject custInfo=custInfos.getJSONObject(j);
                        CustInfo cci=new CustInfo();
                        // An absent CustID or CustName gives an empty string and an absent Bonus
                        // gives 0. A missing CustIDConfirmed or Error throws and ends parsing,
                        // which leaves the later slots null.
                        cci.CustID=custInfo.optString("CustID","");
                        cci.CustName=custInfo.optString("CustName","");
                        cci.CustIDConfirmed=custInfo.getBoolean("CustIDConfirmed");
                        cci.Bonus=custInfo.optDouble("Bonus",0);
                        cci.Error=custInfo.getInt("Error");
                        mi.CustInfo[j]=cci;
                    }
                    MgrItems[i]=mi;
                }
            } catch (JSONException e){
                // Arrays already allocated keep their null slots, and earlier entries stay filled.
                e.printStackTrace();
            }
        }

        public static class MgrItem{
            public String MgrID;    //经理ID
            public String MgrName;  //经理姓名
            public String Url;//经理店铺网址
            public int CustType;    //顾客对应的店铺类型
            public int Count;   //返回的CustInfo个数
            public CustInfo[] CustInfo;
        }

        public static class CustInfo{
            /**
             * Codes to compare against the parsed Error field.
             */
            public static final int Error_NoPrimaryDataBase=1;      //没有主数据库错误，无法使用该功能！;
            public static final int Error_ServerError=2;            //查询顾客ID出错，服务器返回
            public static final int Error_CustIDNotFound=3;         //查询顾客ID不入库

            public String CustID;   //顾客账户
            public String CustName; //顾客姓名
            public boolean CustIDConfirmed; //是否查询到CustID
            public double Bonus;    //该顾客的存账
            public int Error;       //出错类型，CustIDConfirmed为false时才有以下错误类型
        }
    }
}
