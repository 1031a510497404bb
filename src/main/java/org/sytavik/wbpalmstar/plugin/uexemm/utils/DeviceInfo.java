package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfo {

    /**
     * Android answers this address when the real one is hidden from apps.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * The Wi-Fi MAC address, or null when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        try {
            // The application context supplies the system service.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A null info and the hidden address both give null, so callers see a single "unknown"
            // answer.
            String mac = info == null ? null : info.getMacAddress();
            return HIDDEN_MAC.equals(mac) ? null : mac;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The "Serial" line of /proc/cpuinfo, or null when there is none.
     */
    public static String getCPUSerial() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    // Returns everything after the first ':' trimmed, so "Serial : 0123" gives
                    // "0123". A line without ':' comes back whole, trimmed.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
            LogUtils.oe("getCPUSerial", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when an su binary is found on the system paths.
     */
    public static boolean deviceBeRoot() {
        // Only these fixed paths are checked. An su binary elsewhere is not found.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
