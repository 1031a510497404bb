/*
 * Looks up the device's approximate location from its public IP and stores it as a
 * "country,region,city" string through EMMUtils.setReportAddress, where getReportAddress later
 * reads it. getIPLocation picks the endpoint: without a location key in the widget config it uses
 * the keyless endpoint, otherwise the keyed one. Each lookup runs in an AsyncTask, so the call
 * returns at once and the address is written later. A network or JSON failure is only printed and
 * leaves the stored address unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;

public class IPLocation {
    private static final String TAOBAO_IP_LOCATION_URL = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";

    /**
     * {ak} is a placeholder that is replaced per request on a copy. The template field itself is
     * only read.
     */
    private static String BAIDU_IP_LOCATION_URL = "http://api.map.baidu.com/location/ip?ak={ak}";

    public static void getIPLocation(final Context context, final String appId) {
        String baiduLocationAK = EMMUtils.getBaiduLocationAK(context);
        if (TextUtils.isEmpty(baiduLocationAK)) {
            getIPLocationFromTaobao(context, appId);
        } else {
            getIPLocationFromBaidu(context, appId, baiduLocationAK);
        }
    }

    public static void getIPLocationFromTaobao(final Context context, final String appId){
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The request runs on the background thread. The reply must be JSON with a
                    // "data" object, or the parse throws and nothing is saved.
                    String result = EMMHttpClient.getGetData(context, null, TAOBAO_IP_LOCATION_URL).getResult();
                    LogUtils.logDebugO(LogUtils.DEBUG, "IPLocation result: " + result);
                    JSONObject content = new JSONObject(result);
                    JSONObject contentJson = content.getJSONObject("data");
                    // optString gives "" for missing keys, so a partial reply still saves. For
                    // example, country "CN" with no region or city is stored as "CN,,".
                    String country = contentJson.optString("country");
                    String region = contentJson.optString("region");
                    String city = contentJson.optString("city");
                    StringBuilder strb = new StringBuilder();
                    strb.append(country).append(",").append(region).append(",").append(city);
                    String address = strb.toString();
                    LogUtils.logDebugO(LogUtils.DEBUG,"taobao IPLocation address: " + address);
                    EMMUtils.setReportAddress(context, appId, address);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    private static void getIPLocationFromBaidu(final Context context, final String appId, final String baiduLocationAK){
        AsyncTask<Void,Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The key from the config is substituted into the query unchanged.
                    String url = BAIDU_IP_LOCATION_URL.replace("{ak}", baiduLocationAK);
                    String result = EMMHttpClient.getGetData(context, null, url).getResult();
                    LogUtils.logDebugO(LogUtils.DEBUG,"IPLocation result: " + result);
                    JSONObject content = new JSONObject(result);
                    // The reply must contain content.address_detail. No country is read from it,
                    // so the first part is a fixed string.
                    JSONObject addDetial = content.getJSONObject("content").getJSONObject("address_detail");
                    String country = "中国";
                    String province = addDetial.optString("province");
                    String city = addDetial.optString("city");
                    StringBuilder strb = new StringBuilder();
                    strb.append(country).append(",").append(province).append(",").append(city);
                    String address = strb.toString();
                    LogUtils.logDebugO(LogUtils.DEBUG,"baidu IPLocation address: " + address);
                    // An empty appId stores the address in the main-app store, otherwise in that
                    // widget's store.
                    EMMUtils.setReportAddress(context, appId, address);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }
}
