/*
 * Feeds hand-written JSON bodies to the six Resp parsers and checks the objects they build. In the
 * first test, a Count larger than the array gives an array of Count length with null slots. A row
 * missing a required key becomes null, absent optional keys keep defaults, and missing or null
 * arrays become empty arrays. The second test runs every parser on a refusal, a bare status, an
 * empty body and HTML.
 */
package com.dravavex.android.ZxswElf.Net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What the Resp parsers promise (their comments) for short, missing and null arrays, absent keys and bad bodies. */
@RunWith(RobolectricTestRunner.class)
public class RespParseTest {
    /**
     * Opens a success body and leaves it open; each test appends its own keys and closing brace.
     */
    static final String OK = "{'StatusCode':0,'ErrorMessage':'',";
    /**
     * Opens a list row with the shared amounts; each use appends SheetID, Count and SheetInfo and
     * closes the row.
     */
    static final String ROW = "{'TypeID':'T','SalAmo':1,'BonAmo':0,'CardAmo':0,'PayAmo':2,'BuyAmo':3,'BalAmo':4,'Date':'d','Summary':'s',";
    /**
     * As Functions, the constructors let the second test run the same bodies through each parser.
     */
    static final List<Function<String, RespBase>> PARSERS = Arrays.asList(APICustGetAcc.Resp::new, APICustGetBonus.Resp::new,
            APIOwnerGetAcc.Resp::new, APINotifyGetBindMgr.Resp::new, APINotifyGetMessage.Resp::new, APIOwnerGetHostOwnerID.Resp::new);

    /**
     * Bodies are written with single quotes to avoid escaping. Every ' becomes ", so no value in
     * them can hold an apostrophe.
     */
    static String json(String s) {
        return s.replace('\'', '"');
    }

    @Test
    public void countBeyondArrayLeavesNullSlotsAndAbsentOptionalKeysKeepDefaults() {
        // Count says 2 but AccList holds one row; BalAmo is an explicit null.
        APICustGetAcc.Resp acc = new APICustGetAcc.Resp(json(OK + "'CustID':'C001','MgrID':'M001','BalAmo':null,'Count':2,'AccList':["
                + ROW + "'SheetID':'EX1','Count':2,'SheetInfo':[{'GoodsName':'牛奶','SalPrice':5.5},{'GoodsName':'米','SalPrice':1,'BalQua':2}]}]}"));
        assertEquals("C001", acc.CustID);
        // A null BalAmo reads as 0.
        assertEquals(0, acc.BalAmo, 0);
        assertEquals(2, acc.AccList.length);
        assertNull(acc.AccList[1]);
        // The detail class goes with the row's SheetID, EX1 here giving SheetInfoEX.
        APICustGetAcc.Resp.SheetInfoEX ex = (APICustGetAcc.Resp.SheetInfoEX) acc.AccList[0].SheetInfo[0];
        assertEquals("牛奶 5.5 0.0", ex.GoodsName + " " + ex.SalPrice + " " + ex.BalQua);   // a bad detail stays partly filled
        // The second detail carries BalQua, so it is read as 2.
        assertEquals(2, ((APICustGetAcc.Resp.SheetInfoEX) acc.AccList[0].SheetInfo[1]).BalQua, 0);

        // Count 3 against two rows leaves BonusList[2] null.
        APICustGetBonus.Resp bonus = new APICustGetBonus.Resp(json(OK + "'CustID':'C001','MgrID':'M001','Count':3,'BonusList':["
                + ROW + "'SheetID':'RS1','Count':1,'SheetInfo':[{'PayAmo':1,'Remark':'r'}]},"
                + ROW + "'SheetID':'BE1','Count':1,'SheetInfo':[{'PayAmo':10}]}]}"));
        // BalBonus is absent from the body and stays 0.
        assertEquals(0, bonus.BalBonus, 0);
        assertEquals(3, bonus.BonusList.length);
        assertNull(bonus.BonusList[2]);
        // getClass, not instanceof: the RS1 row's detail is the base SheetInfo exactly.
        assertEquals(APICustGetBonus.Resp.SheetInfo.class, bonus.BonusList[0].SheetInfo[0].getClass());
        APICustGetBonus.Resp.SheetInfoBE be = (APICustGetBonus.Resp.SheetInfoBE) bonus.BonusList[1].SheetInfo[0];
        assertEquals(10, be.PayAmo, 0);
        // An absent Remark stays null.
        assertNull(be.Remark);

        APIOwnerGetAcc.Resp own = new APIOwnerGetAcc.Resp(json(OK + "'OwnerID':'O100','MgrID':'D001','BalAmo':null,'Count':2,'AccList':["
                + ROW + "'SheetID':'SM1','Count':1,'SheetInfo':[{'GoodsName':'机油','FromStoreName':'总部仓'}]}]}"));
        assertEquals(0, own.BalAmo, 0);
        assertNull(own.AccList[1]);
        assertEquals(3, own.AccList[0].BuyAmo, 0);
        APIOwnerGetAcc.Resp.SheetInfoSM sm = (APIOwnerGetAcc.Resp.SheetInfoSM) own.AccList[0].SheetInfo[0];
        // The absent ToStoreName prints as "null".
        assertEquals("机油 总部仓 null", sm.GoodsName + " " + sm.FromStoreName + " " + sm.ToStoreName);

        // The %s slot lets a test add or leave out CustIDConfirmed; Count 2 against one item
        // leaves MgrItems[1] null.
        String mgr = OK + "'Count':2,'MgrItems':[{'MgrID':'M001','MgrName':'n','Url':'u','CustType':0,'Count':1,'CustInfo':[{%s'Error':0}]}]}";
        APINotifyGetBindMgr.Resp mgrs = new APINotifyGetBindMgr.Resp(json(String.format(mgr, "'CustIDConfirmed':true,")));
        APINotifyGetBindMgr.Resp.CustInfo cust = mgrs.MgrItems[0].CustInfo[0];
        // Absent CustID and CustName come back as empty strings, not null. The expected "|| 0.0"
        // is "" + "|" + "" + "| " + 0.0.
        assertEquals("|| 0.0", cust.CustID + "|" + cust.CustName + "| " + cust.Bonus);
        assertNull(mgrs.MgrItems[1]);
        assertNull(new APINotifyGetBindMgr.Resp(json(String.format(mgr, ""))).MgrItems[0]);   // CustIDConfirmed is required

        APINotifyGetMessage.Resp msgs = new APINotifyGetMessage.Resp(json(OK + "'Count':2,'MsgItems':[{'MsgID':7,'Title':'t',"
                + "'Content':'c','CreateTime':'x','FromMgrID':null,'FirstRead':true,'Marked':false,'Hidden':false}]}"));
        // The MsgID key fills the lower-case msgID field.
        assertEquals(7, msgs.MsgItems[0].msgID);
        assertNull(msgs.MsgItems[0].FromMgrID);
        // FromMgrName is absent from the body; like the explicit null FromMgrID, it stays null.
        assertNull(msgs.MsgItems[0].FromMgrName);
        assertTrue(msgs.MsgItems[0].FirstRead);
        assertNull(msgs.MsgItems[1]);

        APIOwnerGetHostOwnerID.Resp hosts = new APIOwnerGetHostOwnerID.Resp(json(OK
                + "'Count':3,'OwnerInfo':[{'OwnerID':'O001','OwnerName':'远航总部'},{'OwnerID':'O002'}]}"));
        // The array keeps length Count, 3, although only two entries were sent.
        assertEquals(3, hosts.OwnerInfo.length);
        assertEquals("远航总部", hosts.OwnerInfo[0].OwnerName);
        // The second entry lacks OwnerName and comes back null as a whole.
        assertNull(hosts.OwnerInfo[1]);

        // an empty list may come as a missing or null array
        for (String lists : new String[] {"", ",'AccList':null,'BonusList':null,'MgrItems':null,'MsgItems':null,'OwnerInfo':null"}) {
            // One body carries every parser's id keys, so all six accept it. With Count 0, the
            // first round sends no arrays and the second sends each one as null.
            String empty = json(OK + "'CustID':'C001','OwnerID':'O100','MgrID':'M001','Count':0" + lists + "}");
            assertEquals(0, new APICustGetAcc.Resp(empty).AccList.length);
            assertEquals(0, new APICustGetBonus.Resp(empty).BonusList.length);
            assertEquals(0, new APIOwnerGetAcc.Resp(empty).AccList.length);
            assertEquals(0, new APINotifyGetBindMgr.Resp(empty).MgrItems.length);
            assertEquals(0, new APINotifyGetMessage.Resp(empty).MsgItems.length);
            assertEquals(0, new APIOwnerGetHostOwnerID.Resp(empty).OwnerInfo.length);
        }
    }

    @Test
    public void refusalEmptyAndNonJsonBodies() {
        // Each parser gets the same four bodies.
        for (Function<String, RespBase> parser : PARSERS) {
            // a refusal carries only StatusCode and ErrorMessage: both survive the missing keys
            RespBase refused = parser.apply(json("{'StatusCode':2,'ErrorMessage':'没有关联客户 C002。'}"));
            assertEquals(2, refused.StatusCode);
            assertEquals("没有关联客户 C002。", refused.ErrorMessage);
            assertEquals(3, parser.apply(json("{'StatusCode':3}")).StatusCode);   // StatusCode is read first
            RespBase empty = parser.apply("");
            assertEquals(-1, empty.StatusCode);   // an empty body is no success
            assertNull(empty.ErrorMessage);
            // not JSON: the parser throws, which HttpRunner hands on as null (the screens' network error)
            try {
                // Any RuntimeException passes; only a parse that returns normally fails the test.
                parser.apply("<html>Server Error</html>");
                fail("non-JSON body parsed");
            } catch (RuntimeException expected) {
            }
        }
    }
}
