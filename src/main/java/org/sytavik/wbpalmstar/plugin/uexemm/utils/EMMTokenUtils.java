/*
 * Derives device-bound tokens and stores them, along with per-app access tokens, in shared
 * preferences. Each token is the MD5 of an array of identifiers: the MAC address, the telephony
 * device id and the CPU serial, plus the app key for the soft token. getSoftToken reuses a cached
 * soft token only for widget type 0, and only when it was stored as legal. getDeviceToken caches
 * its token per preferences name. Access tokens live in the "accessToken" preferences under the
 * key "accessToken_" plus an app id.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;

public class EMMTokenUtils implements EMMConsts{

	public static class  GetWidgetSoftTokenResult{
		public int ret;
		public String softToken;
	}

	/**
	 * Only widget type 0 reads and writes the cache. Any other type generates a new token on every
	 * call. A type-0 token stored with isLegal false is generated again on the next call, because
	 * the cached value is ignored unless the flag is true.
	 */
	public static String getSoftToken(Context activity,WWidgetDataPlugin wDataPlugin){
		String softToken = "";
		if(wDataPlugin.m_wgtType == 0){
			boolean isEMMSaveLegalSoftToken = 
					SharedPrefUtils.getBoolean(activity, "app","isEMMSaveLegalSoftToken", false);
			if(isEMMSaveLegalSoftToken){
				softToken = SharedPrefUtils.getString(activity, "app","softToken","");
			}
		}
		if(TextUtils.isEmpty(softToken)){
			GetWidgetSoftTokenResult result = getWidgetSoftToken(activity,wDataPlugin.m_appkey);
			softToken = result.softToken;
			if(wDataPlugin.m_wgtType == 0){
				boolean isLegal = result.ret == 1;
				saveSoftToken(activity,softToken,isLegal);
			}
		}
		return softToken;
	}

	/**
	 * 存储SoftToken
	 * @param softToken
	 * @param isLegal 为true 表示生成softToken时获取到了设备标识，如果为false说明不能确定
	 */
	private static void saveSoftToken(Context context,String softToken,boolean isLegal){
		SharedPrefUtils.putString(context, "app","softToken",softToken);
		SharedPrefUtils.putBoolean(context, "app","isEMMSaveLegalSoftToken",isLegal);
	}

	/**
	 * 生成softToken
	 * @return softToken及其是否合法的标识
	 */

	private static GetWidgetSoftTokenResult getWidgetSoftToken(Context activity,String appKey){
		GetWidgetSoftTokenResult result = new GetWidgetSoftTokenResult();
		// Holds the MAC address, device id, CPU serial and app key, in that order, for hashing. If
		// getMacAddress throws, the device id is never read and stays null.
		String [] val = new String [4];
		try {
			val[0] = DeviceInfo.getMacAddress(activity);

			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			val[1]  = tm.getDeviceId();
		} catch (Exception e) {
			LogUtils.oe("GetWidgetSoftTokenResult",e);
		}
		val[2] = DeviceInfo.getCPUSerial();
		val[3] = appKey;
		LogUtils.logDebugO(true,LogUtils.getLineInfo() +"MAC add:"+val[0]+"; telephoney deviceId:"+val[1]+
				"; CPU serial:"+val[2]+"; appkey:"+val[3]);
		int ret = 1;
		// The token only counts as legal if at least one of MAC or device id was found. Otherwise
		// ret is 0 and an error callback is sent, but a token is still produced from the CPU
		// serial and app key.
		if(TextUtils.isEmpty(val[0]) && TextUtils.isEmpty(val[1])){
			ret = 0;
			String  msg = EMMUtils.getErrorCallbakMsg(0,
					EUExUtil.getString("plugin_uexemm_get_soft_token_error_info"));
			EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(msg,30);
		}
		result.ret = ret;
		result.softToken = MD5Encryption.getMD5Code(val);
		return result;
	}
	
	
	/**
	 * 获取deviceToken
	 * @param context 限制条件 context
	 * @return
	 */
	public static String getDeviceToken(Context context,String name) {
		// A null lookup result is the only trigger for generating a token. Once stored, the same
		// value is returned until that preferences entry is cleared.
		String deviceToken = SharedPrefUtils.getString(context, name, "deviceToken", null);
		if (deviceToken == null) {
			String[] val = new String[3];
			// Failures reading the MAC or device id are ignored, so the hash is computed over
			// whatever entries were filled, with the rest left null.
			try {
				val[0] = DeviceInfo.getMacAddress(context);
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				val[1] = tm.getDeviceId();
			} catch (Exception e) {
			}
			val[2] = DeviceInfo.getCPUSerial();
			deviceToken = MD5Encryption.getMD5Code(val);
			SharedPrefUtils.putString(context,name, "deviceToken", deviceToken);
		}
		return deviceToken;
	}

	/**
	 * 存储AccessToken  根据AppId
	 * @param accessToken
	 */
	public static void saveAccessToken(Context context,String appId, String accessToken){
		// An empty token is only logged; it is still written and replaces any earlier value.
		if(TextUtils.isEmpty(accessToken)){
			LogUtils.logDebug(true,"saveAccessToken accessToken为空");
		}
	    SharedPrefUtils.putString(context, "accessToken", "accessToken_" + appId, accessToken);
	}
	
	/**
	 * 获取ACCessToken  根据 appId 获取，appId为空,那么使用wData的appId
	 * @param appId 
	 * @param wData  appId为空时使用其appId
	 * @return
	 */
	public static String getAccessTokenByAppId(String appId,WWidgetDataPlugin wData,Context context){
		// Returns "" only if the lookup throws; otherwise it returns whatever SharedPrefUtils
		// gives for a missing key. Only a null appId falls back to wData.m_appId, so an empty
		// appId looks up the key "accessToken_".
		String accessToken = "";
		try {
			accessToken = SharedPrefUtils.getString(context, "accessToken",
								"accessToken_"+(appId == null ? wData.m_appId : appId));
			LogUtils.logDebugO(true,"getAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("getAccessTokenByAppId failed",e);
		}
		return accessToken;
	}

	/**
	 * 删除ACCessToken  根据 appId 删除，appId为空,那么使用wData的appId
	 * @param appId 
	 * @param wData  appId为空时使用其appId
	 */
	public static void removeAccessTokenByAppId(String appId,WWidgetDataPlugin wData,Context context){
		try {
			SharedPrefUtils.remove(context, "accessToken",
								"accessToken_"+(appId == null ? wData.m_appId : appId));
			LogUtils.logDebugO(true,"removeAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("removeAccessTokenByAppId failed",e);
		}
	}


}
