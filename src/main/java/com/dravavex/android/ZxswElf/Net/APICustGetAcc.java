/*
 * Describes the customer account query. Req turns a manager id, a customer id and a date range
 * into POST parameters, and Resp reads the JSON reply into a balance plus a list of account
 * entries. Each entry carries its own detail records, and the entry's SheetID prefix picks their
 * concrete type. Resp runs the base parser first and then parses the same text again for its own
 * fields. A JSON error stops parsing at that point and leaves the rest at defaults.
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

/**
 * 顾客查询主界面的所有存账信息。
 */
public class APICustGetAcc {
    /**
     * Relative endpoint path handed to the HTTP layer.
     */
    public static final String Url="Notification/CustGetAcc.ashx";

    /**
     * 请求参数
     */
    public static class Req{
        public String MgrID;    //经理的用户名
        public String CustID;   //查询顾客的ID
        public Date DtStart;    //查询范围的起始日期
        public Date DtEnd;      //查询范围的结尾日期

        /**
         * Puts all four keys: the ids unchanged and both dates through Utils.formatDate with a
         * year-month-day pattern.
         */
        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("MgrID",MgrID);
            params.put("CustID",CustID);
            params.put("DtStart",Utils.formatDate(DtStart,"yyyy-MM-dd"));
            params.put("DtEnd",Utils.formatDate(DtEnd,"yyyy-MM-dd"));
            return params;
        }
    }

    /**
     * 获取请求结果
     */
    public static class Resp extends RespBase{
        public String CustID;   //顾客ID号
        public String MgrID;    //与顾客对应的经理ID号
        public double BalAmo;   //剩余可用资金
        public int Count;             //存账历史消费情况纪录数
        public AccInfo[] AccList;

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            // Base fields are filled from the same text first; this method then walks the reply
            // again.
            super.Parse(jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                CustID=resp.getString("CustID");
                MgrID=resp.getString("MgrID");
                // isNull is true both for a missing key and for JSON null, so in either case
                // BalAmo keeps its default 0.
                if(!resp.isNull("BalAmo"))
                    BalAmo=resp.getDouble("BalAmo");
				Count=resp.getInt("Count");
                // The array length comes from the Count field, not from the JSON array, and the
                // loop reads the JSON array up to that count. Count 0 gives an empty array and
                // reads nothing.
                AccList=new AccInfo[Count];
                JSONArray accInfos=resp.optJSONArray("AccList");
                for(int i=0;i<AccList.length;i++){
                    JSONObject accInfo=accInfos.getJSONObject(i);
                    AccInfo ai=new AccInfo();
                    ai.TypeID=accInfo.getString("TypeID");
                    ai.SalAmo=accInfo.getDouble("SalAmo");
                    ai.BonAmo=accInfo.getDouble("BonAmo");
                    ai.CardAmo=accInfo.getDouble("CardAmo");
                    ai.PayAmo=accInfo.getDouble("PayAmo");
                    ai.BalAmo=accInfo.getDouble("BalAmo");
                    ai.Date=accInfo.getString("Date");
                    ai.Summary=accInfo.getString("Summary");
                    ai.SheetID=accInfo.getString("SheetID");
					ai.Count=accInfo.getInt("Count");
                    // Each entry's detail array is sized from that entry's own Count in the same
                    // way.
                    ai.SheetInfo=new SheetInfo[ai.Count];
                    JSONArray sheetInfos=accInfo.optJSONArray("SheetInfo");
                    for(int j=0;j<ai.SheetInfo.length;j++){
                        JSONObject sheetInfo=sheetInfos.getJSONObject(j);
                        SheetInfo si;
                        // The SheetID prefix picks the detail type. For example, "EX1001" reads
                        // goods fields and "RS1001" reads payment fields, while any other prefix
                        // stores an empty SheetInfo.
                        if(ai.SheetID.startsWith("EX"))
                            si=ReadSheetInfoEX(sheetInfo);
                        else if(ai.SheetID.startsWith("RS"))
                            si=ReadSheetInfoRS(sheetInfo);
                        else
                            si=new SheetInfo();
                        ai.SheetInfo[j]=si;
                    }
                    AccList[i]=ai;
                }
            } catch (JSONException e){
                // After a JSON error the remaining entries are not filled. With Count 3 and a
                // failure inside entry 1, AccList[1] and AccList[2] stay null while the header
                // fields keep their values.
                e.printStackTrace();
            }
        }

        /**
         * Each reader catches its own errors, so a detail with a missing field is still stored,
         * with fields read before the failure and defaults after it.
         */
        private SheetInfoEX ReadSheetInfoEX(JSONObject sheetInfoEX){
            SheetInfoEX sieItem=new SheetInfoEX();
            try {
                sieItem.GoodsName=sheetInfoEX.getString("GoodsName");
                sieItem.SalPrice=sheetInfoEX.getDouble("SalPrice");
                sieItem.BalQua=sheetInfoEX.getDouble("BalQua");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sieItem;
        }

        /**
         * Reads the payment amount and its remark, in that order; a missing PayAmo leaves Remark
         * null.
         */
        private SheetInfoRS ReadSheetInfoRS(JSONObject sheetInforRS){
            SheetInfoRS sirItem=new SheetInfoRS();
            try {
                sirItem.PayAmo=sheetInforRS.getDouble("PayAmo");
                sirItem.Remark=sheetInforRS.getString("Remark");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sirItem;
        }

        /**
         * One account entry as sent by the server, with its detail records attached.
         */
        public static class AccInfo{
            public String TypeID;   //交易类型编号 ES为消费EX，BS为纳款RS，BE为余款BE
            public double SalAmo;   //合计消费金额
            public double BonAmo;   //记入可用余额的金额
            public double CardAmo;  //记入可用余额的金额，消费为正，纳款为负
            public double PayAmo;   //合计纳款金额 (SalAmo+CardAmo-PayAmo)
            public double BalAmo;   //SalAmo+CardAmo-PayAmo+Balance2006（当前可用余额）
            public String Date;     //消费发生日期
            public String Summary;  //消费内容概要
            public String SheetID;  //本条消费的明细ID
            public int Count;       //该项消费纪录的明细数目
            public SheetInfo[] SheetInfo;    //该项消费的相关信息（如何种商品、已算钱等）
        }

        /**
         * Empty base type, so EX and RS details fit one array and are told apart by subclass.
         */
        public static class SheetInfo{

        }

        public static class SheetInfoEX extends SheetInfo{
            public String GoodsName;    //商品名称
            public double SalPrice;     //商品单价
            public double BalQua;       //商品结余数量
        }

        public static class SheetInfoRS extends SheetInfo{
            public double PayAmo;   //纳款金额
            public String Remark;   //纳款备注
        }
    }
}
