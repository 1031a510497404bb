/*
 * Turns JSON strings from the management server into plugin data objects, and builds request
 * parameters and file paths. Most parsers catch parse errors themselves and hand back either a
 * default-filled object or null. changeToV3Result rewrites a ret/data/msg reply as a status/info
 * object, and parseAccessToken and parseValueFromV3Result then read fields out of that info
 * object. parseJson2NameValuePairs, getJsonObjNameValuePairs and NameValuePairList2Sting build the
 * name/value lists and the "a=1&b=2" strings used as request parameters.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EmmAppInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.LoginPropertyInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.WidgetStartUpInfo;

public class EMMDataParser implements EMMConsts{

	/**
	 * 解析证书信息
	 * @param jsonStr
	 * @return
	 */
	public static AppCanCertInfo parseCertInfoJson(String jsonStr){
		AppCanCertInfo certInfo = new AppCanCertInfo();
		try {
			JSONObject json = new JSONObject(jsonStr);
			certInfo.setIsCaAuth(json.optBoolean("isCertificate", false));
			certInfo.setCertPwd(json.optString("certPwd"));
			certInfo.setCaUrl(json.optString("caurl"));
			certInfo.setCheckCode(json.optString("cerCheckCode"));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("parseCertInfoJson",e);
		}
		return certInfo;
	}
	
	/**
	 * 解析开机上报结果
	 * @param jsonStr
	 * @return
	 */
	public static EMMWidgetStatus parseStartReportJsonResult(String jsonStr){
		// Stays null if the JSON cannot be parsed, so callers must check for null.
		EMMWidgetStatus emmStatus = null;
		try {
			/*
			 * status : 0或1
				info : 上报处理结果
				reportMethod：:上报方式（0：关闭上报方式，1：标准上报方式
				pushMes：是否有新的推送（0：表示无新的消息，1：标识有新的消息）
				mySpaceStatus：是否有新的应用插件（0：表示无，1：表示有）,
				mySpaceMoreApp：我的空间多少应用有新推送（0：表示没有，1：表示有）,
				widgetStatus：widget使用状态（0：正常，1：失效，-1：删除）,
				widgetAdStatus：启动页状态（0：表示表示无启动页，1：表示开启了本地的启动页）,
				appParam：新版本的下载地址（如果无新版本则为空）,
				eraseData：erase 数据（0：不做处理，1：清除全部）,
				newAppUrl：新的应用包下载地址，如果为空说明没有新的应用包需要下载,
				pkgType：包类型（0：原生框架 1：H5框架 2： 混合框架）,
				authType:P7x系列机型apk应用白名单使用,
				widgetPlugins：Widget启用的插件列表,
				widgetWnds：Widget启用的打开窗口列表
			 */
			JSONObject json = new JSONObject(jsonStr);
			String status = json.optString("status");
			String info = json.optString("info");
			String reportMethod = json.optString("reportMethod");
			String pushMes = json.optString("pushMes");
			String mySpaceStatus = json.optString("mySpaceStatus");
			String mySpaceMoreApp = json.optString("mySpaceMoreApp");
			String widgetStatus = json.optString("widgetStatus");
			String widgetAdStatus = json.optString("widgetAdStatus");
			String appParam = json.optString("appParam");
			String eraseData = json.optString("eraseData");
			String newAppUrl = json.optString("newAppUrl");
			String strategyId = "";
			String newVersion = "";
			boolean enableScreenShot = true;

			String pkgType = json.optString("pkgType");
			String authType = json.optString("authType");
			String widgetPlugins = json.optString("widgetPlugins");
			String widgetWnds = json.optString("widgetWnds");
			String forceUpdate = json.optString("forceUpdate");
			String needConfirm = json.optString("needConfirm");
			// When the server sends no needConfirm, it is derived from forceUpdate: "false" (any
			// case) gives "true", while "true", "" or any other value gives "false".
			if (TextUtils.isEmpty(needConfirm)) {
				needConfirm = String.valueOf("false".equalsIgnoreCase(forceUpdate));
			}
			String auditType = json.optString("auditType");
			String updateHints = json.optString("updateHints");
			String closeHints = json.optString("closeHints");

			// These three fields keep the defaults set above ("", "", true) unless the key is
			// present, so a missing enableScreenshot means screenshots stay allowed.
			if (json.has("strategyId")) {
				strategyId = json.optString("strategyId");
			}

			if (json.has("version")) {
				newVersion = json.optString("version");
			}
			if (json.has("enableScreenshot")) {
				enableScreenShot =json.optBoolean("enableScreenshot");
			}
			LogUtils.logDebug(true,"StartReport enableScreenShot:" + enableScreenShot);

			emmStatus = new EMMWidgetStatus(status, info, pushMes, widgetStatus, reportMethod, mySpaceStatus, mySpaceMoreApp,
					widgetAdStatus, appParam, eraseData, newAppUrl, pkgType,authType,widgetPlugins,widgetWnds, needConfirm, forceUpdate,
					auditType, updateHints, closeHints,strategyId,newVersion,enableScreenShot);
		} catch (JSONException e) {
			LogUtils.oe("parseStartReportJsonResult",e);
			LogUtils.logDebugO(true,"error jsonStr: " + jsonStr);
			e.printStackTrace();
		}
		return emmStatus;
	}

	/**
	 * Rewrites a {"ret","data","msg"} reply as {"status","info"}. For example
	 * {"ret":0,"data":"{\"a\":1}"} gives {"status":"ok","info":{"a":1}}, and {"ret":5,"msg":"x"}
	 * gives {"status":"fail","info":"x"}. Input that cannot be parsed gives "{}".
	 */
	public static String changeToV3Result(String jsonStr){
		JSONObject jsonV3 = new JSONObject();
		try {
			JSONObject json = new JSONObject(jsonStr);
			// A missing ret counts as -1, which takes the "fail" branch.
			int reportRet = json.optInt("ret", -1);
			if (reportRet == 0) {
				jsonV3.put("status", "ok");
				// The data value is parsed again as a JSON object. If it is not an object, the
				// exception leaves the result holding only status "ok", with no info.
				JSONObject jsonDataV3 = new JSONObject(json.optString("data", ""));
				jsonV3.put("info", jsonDataV3);
			} else {
				jsonV3.put("status", "fail");
				jsonV3.put("info", json.optString("msg", ""));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonV3.toString();
	}

	/**
	 * For empty or null input, the returned object is never touched and keeps its own defaults.
	 * For non-empty input, the finally block always sets errorCode and result, falling back to -1
	 * and "" when parsing fails.
	 */
	public static WidgetStartUpInfo changeToWidgetStartUpInfo(String jsonStr){
		WidgetStartUpInfo widgetStartUpInfo = new WidgetStartUpInfo();
		int errorCode = -1;
		String result = "";
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject json = new JSONObject(jsonStr);
				errorCode = json.optInt("ret", -1);
				if(errorCode == 0){
					result = json.optString("data", "");
				}else{
					result = json.optString("msg", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally {
				widgetStartUpInfo.setErrorCode(errorCode);
				widgetStartUpInfo.setResult(result);
			}
		}
		return widgetStartUpInfo;
	}

	
	/**
	 * json转NameValuePair列表
	 * @param jsonStr
	 * @return
	 */
	public static List<NameValuePair> parseJson2NameValuePairs(String jsonStr){
		// Returns null when the JSON cannot be parsed. A valid but empty object gives an empty
		// list.
		List<NameValuePair> nameValuePairs = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			nameValuePairs = new ArrayList<NameValuePair> ();
			Iterator <String> it = json.keys();
			while(it.hasNext()){
				String key = it.next();
				String value = json.optString(key);
				// Empty values are sent as the literal "default" rather than as an empty
				// parameter.
				if(TextUtils.isEmpty(value)){
					value = "default";
				}
				nameValuePairs.add(new BasicNameValuePair(key,value));
				LogUtils.i("EMM", key + " " + value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nameValuePairs;
	}
	
	/**
	 * 解析accessToken
	 * @param result
	 * @return
	 */
	public static String parseAccessToken (String result){
		String  accessToken = null;
		try {
			JSONObject resultObj = new JSONObject(result);
			JSONObject infoObj = resultObj.getJSONObject("info");
			accessToken = infoObj.getString("accessToken");
		} catch (Exception e) {
			LogUtils.logDebug(true,"parseAccessToken Exception: " + e.getMessage());
		}
		return accessToken;
	}

	/**
	 * Same lookup as parseAccessToken, but for any key inside the info object; returns null on any
	 * failure.
	 */
	public static String parseValueFromV3Result (String result, String key){
		String  value = null;
		try {
			JSONObject resultObj = new JSONObject(result);
			JSONObject infoObj = resultObj.getJSONObject("info");
			value = infoObj.getString(key);
		} catch (Exception e) {
			LogUtils.logDebug(true,"parseAccessToken Exception: " + e.getMessage());
		}
		return value;
	}
	
	/**
	 * 返回Nvlist对象  为json封装
	 * @return
	 */
	public static List<NameValuePair> getJsonObjNameValuePairs(String str) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("jsonObj",str));
		return nameValuePairs;
	}
	
	public static String parsePath(Context mContext,WWidgetDataPlugin mCurWData,String srcPath) {
		String path = null;
		if (srcPath.startsWith("wgt://")) {
			path = BUtility.makeRealPath(mContext, srcPath, mCurWData.m_widgetPath,
					mCurWData.m_wgtType);
		} else if (srcPath.startsWith("/")) {
			path = srcPath;
		}
		return path;
	}

	public static  EmmAppInfo parseEmmAppInfo(String result){
		EmmAppInfo appInfo = new EmmAppInfo();
		try {

			JSONObject json = new JSONObject(result);
			appInfo.setTenantAccount(json.optString("tenantAccount"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appInfo;
	}

	public static LoginPropertyInfo parseLoginPropertyInfo(String result){
		LoginPropertyInfo loginPropertyInfo = new LoginPropertyInfo();
		try {

			JSONObject json = new JSONObject(result);
			loginPropertyInfo.setIsGetOfflineData(json.optBoolean("isGetOfflineData", false));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginPropertyInfo;
	}

	/**
	 * 把NameValuePairList转为Sting
	 * @param nameValuePairs
	 * @return
	 */
	public static String NameValuePairList2Sting(List <NameValuePair> nameValuePairs){
		// A null list gives "". Values are appended without URL-encoding, and a null value appears
		// as the text "null".
		String paramStr = "";
		if(nameValuePairs != null){
			StringBuilder postData = new StringBuilder();
			for(NameValuePair nameValue:nameValuePairs){
				postData.append(nameValue.getName()).append("=");
				postData.append(nameValue.getValue()).append("&");
			}
			// Removes the trailing "&", so [a=1, b=2] becomes "a=1&b=2". An empty list leaves the
			// builder empty and gives "".
			if(postData.length() != 0){
				postData.deleteCharAt(postData.length()-1);
			}
			paramStr = postData.toString();
		}
		return paramStr;
	}



}
