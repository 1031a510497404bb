/*
 * Tests for EMMUtils token making: soft tokens for main and sub widgets, device tokens kept per
 * preference store, and what happens when no device id or no phone permission is available. Each
 * test changes the shadowed telephony or Wi-Fi services first, calls EMMTokenUtils, and then
 * checks the result, the "app" preference store and the page callbacks.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class TokenTest extends PluginHarness {

    /**
     * Builds the widget data the token calls read; the tests pass type 0 for the main widget and 1
     * for a sub widget, as their names say.
     */
    private static WWidgetDataPlugin widget(String appId, int type) {
        WWidgetDataPlugin data = new WWidgetDataPlugin();
        data.m_appId = appId;
        data.m_appkey = "key-" + appId;
        data.m_wgtType = type;
        return data;
    }

    @Test
    public void theSoftTokenIsCachedForTheMainWidgetAndMadeAnewForASubWidget() throws Exception {
        String token = EMMTokenUtils.getSoftToken(activity, widget("emm-example", 0));
        assertTrue(SharedPrefUtils.getBoolean(activity, "app", "isEMMSaveLegalSoftToken", false));
        // Overwrites the stored token with a marker, so each later result shows whether it came
        // from the store or was made again.
        SharedPrefUtils.putString(activity, "app", "softToken", "cached");

        assertEquals("cached", EMMTokenUtils.getSoftToken(activity, widget("emm-example", 0)));
        // Same appId but type 1: the token is made again instead of read, and it equals the first
        // one, so it depends only on inputs that have not changed.
        assertEquals(token, EMMTokenUtils.getSoftToken(activity, widget("emm-example", 1)));
        assertNotEquals(token, EMMTokenUtils.getSoftToken(activity, widget("emm-sub-1", 1)));
        // The sub widget calls above must leave the main widget's stored token untouched.
        assertEquals("cached", SharedPrefUtils.getString(activity, "app", "softToken"));

        String deviceToken = EMMTokenUtils.getDeviceToken(activity, "app");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("other");
        // The device id has changed, yet the "app" store still gives the first token, so it was
        // kept on the first call.
        assertEquals(deviceToken, EMMTokenUtils.getDeviceToken(activity, "app"));
        // A store with another name shares nothing with "app" and gives a different token.
        assertNotEquals(deviceToken, EMMTokenUtils.getDeviceToken(activity, "saveDataemm-sub-1"));
    }

    @Test
    public void withoutADeviceIdThePageIsToldAndTheTokenIsNotKept() throws Exception {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);

        EMMTokenUtils.getSoftToken(activity, widget("emm-example", 0));

        JSONObject error = callback(main, "cbGetSoftToken");
        assertEquals(0, error.getInt("type"));
        assertEquals("无法读取设备标识", error.getString("info"));
        // The default here is true, so a false result means the flag was actually written as
        // false, not just left unset.
        assertFalse(SharedPrefUtils.getBoolean(activity, "app", "isEMMSaveLegalSoftToken", true));
        // A second call must report the error again, because nothing was kept by the failed first
        // call.
        EMMTokenUtils.getSoftToken(activity, widget("emm-example", 0));
        callback(main, "cbGetSoftToken");
    }

    @Test
    public void withoutThePhonePermissionEachAppStillGetsItsOwnToken() throws Exception {
        // Gives the Wi-Fi service a MAC address to use while the phone-state permission is denied.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        // Even without the device id, two sub widgets with different appIds must not get the same
        // token.
        assertNotEquals(EMMTokenUtils.getSoftToken(activity, widget("emm-sub-1", 1)),
                EMMTokenUtils.getSoftToken(activity, widget("emm-sub-2", 1)));
    }
}
