/*
 * Describes the customer bonus query. Req sends the same manager, customer and date-range
 * parameters as the account query, and Resp reads a bonus balance plus a list of bonus entries.
 * Each entry holds detail records typed by its SheetID prefix: EX for goods and BE for remainders.
 * Parsing runs the base parser, then re-reads the text, and a JSON error ends parsing where it
 * occurs.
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
public class APICustGetBonus {
    /**
     * Relative endpoint path; the request keys match the account query, and only the path and the
     * reply shape differ.
     */
    public static final String  Url="Notification/CustGetBonus.ashx";

    /**
     * 请求参数
     */
    public static class Req{
        public String MgrID;    //经理的用户名
        public String CustID;   //查询顾客的ID
        public Date DtStart;    //查询范围的起始日期
        public Date DtEnd;      //查询范围的结尾日期

        /**
         * Ids are put in unchanged, and both dates go through Utils.formatDate with a
         * year-month-day pattern.
         */
        public Map<String,String> serialize(){
            Map<String,String> params=new HashMap<String, String>();
            params.put("MgrID",MgrID);
            params.put("CustID", CustID);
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
        public double BalBonus; //存账账户的可用余额
        public int Count;             //存账历史消费情况纪录数
        public BonusInfo[] BonusList;

        public Resp(String jsonResp) {
            super(jsonResp);
        }

        @Override
        protected void Parse(String jsonResp) {
            super.Parse(jsonResp);
            JSONTokener jsonParser=new JSONTokener(jsonResp);
            try {
                JSONObject resp=(JSONObject) jsonParser.nextValue();
                CustID=resp.getString("CustID");
                MgrID=resp.getString("MgrID");
                // A missing or null BalBonus leaves the field at 0.
                if(!resp.isNull("BalBonus"))
                    BalBonus=resp.getDouble("BalBonus");
                Count=resp.getInt("Count");
                // The BonusList length is taken from Count, and the JSON array is read up to that
                // count, whatever its real length.
                BonusList=new BonusInfo[Count];
                JSONArray bonusInfos=resp.optJSONArray("BonusList");
                for(int i=0;i<BonusList.length;i++){
                    JSONObject bonusInfo=bonusInfos.getJSONObject(i);
                    BonusInfo bi=new BonusInfo();
                    bi.TypeID=bonusInfo.getString("TypeID");
                    bi.SalAmo=bonusInfo.getDouble("SalAmo");
                    bi.PayAmo=bonusInfo.getDouble("PayAmo");
                    bi.BalAmo=bonusInfo.getDouble("BalAmo");
                    bi.Date=bonusInfo.getString("Date");
                    bi.Summary=bonusInfo.getString("Summary");
                    bi.SheetID=bonusInfo.getString("SheetID");
                    bi.Count=bonusInfo.getInt("Count");
                    // The detail array is sized by this entry's own Count.
                    bi.SheetInfo=new SheetInfo[bi.Count];
                    JSONArray sheetInfos=bonusInfo.optJSONArray("SheetInfo");
                    for(int j=0;j<bi.SheetInfo.length;j++){
                        JSONObject sheetInfo=sheetInfos.getJSONObject(j);
                        SheetInfo si;
                        // The prefix picks the detail type. EX reads goods data including
                        // BalBonus, BE reads the original amount and its remark, and any other
                        // prefix stores an empty SheetInfo.
                        if(bi.SheetID.startsWith("EX"))
                            si=ReadSheetInfoEX(sheetInfo);
                        else if(bi.SheetID.startsWith("BE"))
                            si=ReadSheetInfoBE(sheetInfo);
                        else
                            si=new SheetInfo();
                        bi.SheetInfo[j]=si;
                    }
                    BonusList[i]=bi;
                }
            } catch (JSONException e){
                // Entries after a failure stay null in BonusList, while fields already set keep
                // their values.
                e.printStackTrace();
            }
        }

        /**
         * Unlike the account query's reader, this one also reads BalBonus. A missing field stops
         * the reading, but the partly filled object is still returned.
         */
        private SheetInfoEX ReadSheetInfoEX(JSONObject sheetInfoEX){
            SheetInfoEX sieItem=new SheetInfoEX();
            try {
                sieItem.GoodsName=sheetInfoEX.getString("GoodsName");
                sieItem.SalPrice=sheetInfoEX.getDouble("SalPrice");
                sieItem.BalQua=sheetInfoEX.getDouble("BalQua");
                sieItem.BalBonus=sheetInfoEX.getDouble("BalBonus");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sieItem;
        }

        private SheetInfoBE ReadSheetInfoBE(JSONObject sheetInforBE){
            SheetInfoBE sibItem=new SheetInfoBE();
            try {
                sibItem.PayAmo=sheetInforBE.getDouble("PayAmo");
                sibItem.Remark=sheetInforBE.getString("Remark");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sibItem;
        }

        /**
         * Bonus entry; unlike the account entry, it has no BonAmo or CardAmo.
         */
        public static class BonusInfo {
            public String TypeID;   //交易类型编号 ES为消费EX，BS为纳款RS，BE为余款BE
            public double SalAmo;   //合计消费金额
            public double PayAmo;   //合计纳款金额
            public double BalAmo;   //SalAmo-PayAmo-Balance2011（当前可纳存账款金额）
            public String Date;     //消费发生日期
            public String Summary;  //消费内容概要
            public String SheetID;  //本条消费的明细ID
            public int Count;       //该项消费纪录的明细数目
            public SheetInfo[] SheetInfo;    //该项消费的相关信息（如何种商品、已算钱等）
        }

        /**
         * Empty base type, so EX and BE details share one array and are told apart by subclass.
         */
        public static class SheetInfo{

        }

        public static class SheetInfoEX extends SheetInfo{
            public String GoodsName;    //商品名称
            public double SalPrice;     //商品单价
            public double BalQua;       //商品结余数量
            public double BalBonus;     //该商品带来的存账
        }

        public static class SheetInfoBE extends SheetInfo{
            public double PayAmo;   //该余款的原始金额（可对应于某个原始存账）
            public String Remark;   //原始存账的商品图片
        }
    }
}
