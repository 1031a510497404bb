/*
 * Exercises the plugin's helper classes one at a time: domain lookup, the config.xml switches,
 * per-app access tokens, the monthly debug log, the encrypted tenant account and the JSON parsers.
 * Most tests write their input straight into device state, such as the config file or shared
 * preferences, and read it back through the helper under test. Only the location lookup goes
 * through the test server, and it waits by pumping the main looper.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.DomainInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class HelpersTest extends PluginHarness {

    /**
     * Replaces widget/config.xml under the activity's files directory, which the EMMUtils switches
     * read. FileWriter creates no parent folders, so the widget folder must already exist.
     */
    private void config(String xml) throws Exception {
        try (FileWriter config = new FileWriter(new File(activity.getFilesDir(), "widget/config.xml"))) {
            config.write(xml);
        }
    }

    @Test
    public void theDomainIdIsTheFirstOfThatName() {
        List<DomainInfo> domains = Arrays.asList(new DomainInfo("corp", "1"), new DomainInfo("lab", "2"),
                new DomainInfo("lab", "3"));
        EMMAgent agent = EMMAgent.getInstance();
        // Two domains are named "lab", and the expected id is "2", the earlier one. An empty name
        // and a null list both give null.
        assertEquals("2", agent.getDomainIdFromDomainName("lab", domains));
        assertNull(agent.getDomainIdFromDomainName("", domains));
        assertNull(agent.getDomainIdFromDomainName("lab", null));
    }

    @Test
    public void theWidgetConfigDecidesThePromptsAndTheLocationService() throws Exception {
        config("<config><EMMConfig ShowUpgradeAuto=\"false\" RealTimePatchUpdate=\"false\""
                + " BaiduLocationAK=\"ak-1\"/><AutoStartReport>false</AutoStartReport></config>");

        // With ShowUpgradeAuto set to "false", the prompt is expected to be off when the flag
        // argument is true and on when it is false.
        assertFalse(EMMUtils.isShowUpgradePrompt(activity, true));
        assertTrue(EMMUtils.isShowUpgradePrompt(activity, false));
        assertFalse(EMMUtils.isRealTimePatchUpdate(activity));
        assertFalse(EMMUtils.isAutoStartReport(activity));

        // The lookup finishes off the calling thread, so the test pumps the looper until the
        // stored address is the server's location text followed by the configured key "ak-1". The
        // server log shows that key sent as the ak query parameter.
        IPLocation.getIPLocation(activity, "emm-example");
        runUntil("the location", () -> "中国,本机,回环 ak-1".equals(EMMUtils.getReportAddress(activity, "emm-example")));
        assertTrue(log().contains("GET /location/ip?ak=ak-1"));
    }

    @Test
    public void accessTokensAreKeptPerApp() {
        WWidgetDataPlugin data = new WWidgetDataPlugin();
        data.m_appId = "emm-example";
        EMMTokenUtils.saveAccessToken(activity, "emm-example", "t-1");
        EMMTokenUtils.saveAccessToken(activity, "emm-sub-1", "t-2");

        // A null app id falls back to the widget data's m_appId, "emm-example". Tokens are kept
        // per app, so removing the main token leaves the "emm-sub-1" token in place.
        assertEquals("t-1", EMMTokenUtils.getAccessTokenByAppId(null, data, activity));
        assertEquals("t-2", EMMTokenUtils.getAccessTokenByAppId("emm-sub-1", data, activity));
        // After removal the main app's lookup gives an empty string rather than null.
        EMMTokenUtils.removeAccessTokenByAppId(null, data, activity);
        assertEquals("", EMMTokenUtils.getAccessTokenByAppId(null, data, activity));
        assertEquals("t-2", EMMTokenUtils.getAccessTokenByAppId("emm-sub-1", data, activity));
    }

    @Test
    public void theLogGoesToAMonthlyFileOnTheCard() throws Exception {
        LogUtils.logDebugO(true, "a line to keep");

        // The path is the card root plus widgetone/log/emm_log_, then the current year and month,
        // then _uexEMM.txt. Each month therefore writes a new file.
        File log = new File(BUtility.getSdCardRootPath() + "widgetone/log/emm_log_"
                + LogUtils.getCurYearAndMonth() + "_uexEMM.txt");
        // The message is written after a ':' separator, so the test matches on ":a line to keep".
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(":a line to keep"));
    }

    @Test
    public void theTenantAccountIsStoredEncryptedWithTheMainAppId() {
        // The app id stored under "app"/"appid" serves as the RC4 key for the tenant account.
        SharedPrefUtils.putString(activity, "app", "appid", "emm-example");

        EMMUtils.saveTenantAccount(activity, "acme", false);

        // The account is stored as the hex form of the RC4 output. Decrypting it with
        // "emm-example" gives "acme" back.
        byte[] stored = HexConverter.hexStringToBinary(SharedPrefUtils.getString(activity, "app", "tenantAccount"));
        assertEquals("acme", new String(RC4Encryption.os_decrypt(stored, stored.length, "emm-example")));
        // After a save with false as its third argument, getTenantAccount is still expected to
        // give "default_null".
        assertEquals("default_null", EMMUtils.getTenantAccount(activity));
    }

    @Test
    public void theParsersFollowTheServersLayouts() throws Exception {
        // A result without "ret" becomes status "fail", with its "msg" copied into "info". A
        // result with ret 0 gets no "info" key.
        JSONObject refused = new JSONObject(EMMDataParser.changeToV3Result("{\"msg\":\"no\"}"));
        assertEquals("fail", refused.getString("status"));
        assertEquals("no", refused.getString("info"));
        assertFalse(new JSONObject(EMMDataParser.changeToV3Result("{\"ret\":0,\"data\":\"x\"}")).has("info"));

        // forceUpdate "false" gives needConfirm "true", and an empty object gives "false".
        // Screenshots stay enabled by default, and text that is not JSON parses to null.
        EMMWidgetStatus status = EMMDataParser.parseStartReportJsonResult("{\"forceUpdate\":\"false\"}");
        assertEquals("true", status.needConfirm);
        assertTrue(status.enableScreenShot);
        assertEquals("false", EMMDataParser.parseStartReportJsonResult("{}").needConfirm);
        assertNull(EMMDataParser.parseStartReportJsonResult("not json"));

        // Pairs are joined with '&' in key order, and an empty value is written as "default".
        assertEquals("a=1&b=default", EMMDataParser.NameValuePairList2Sting(
                EMMDataParser.parseJson2NameValuePairs("{\"a\":\"1\",\"b\":\"\"}")));
        assertNull(EMMDataParser.parseJson2NameValuePairs("not json"));
        assertEquals("/w/x/a.html", EMMDataParser.parsePath(activity, widgetAt("/w/x"), "wgt://a.html"));
    }

    /**
     * parsePath only needs the widget path from the widget data in this test.
     */
    private static WWidgetDataPlugin widgetAt(String path) {
        WWidgetDataPlugin data = new WWidgetDataPlugin();
        data.m_widgetPath = path;
        return data;
    }
}
