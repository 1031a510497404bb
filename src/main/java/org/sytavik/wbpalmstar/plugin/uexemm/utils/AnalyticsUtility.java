/*
 * Stores, reads and builds analytics report text for each app. Report data and the last report
 * time live in shared preferences under a key built from the app id. Saving appends to the stored
 * text, and reading returns it and then clears it. The four-argument saveReportData keeps the data
 * unless the server response reports success. collectReportData empties the in-memory view and
 * event collections for the current widget into one string of lines ending in "\r".
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.Event;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;

public class AnalyticsUtility implements EMMConsts {
	/**
	 * Scratch buffer reused by the three-argument saveReportData; it is emptied before and after
	 * each use so no text carries into the next call.
	 */
	private static StringBuilder reportDataBuilder = new StringBuilder();

	/**
	 * Joins the entries as key:value pairs separated by commas, in the map's iteration order; for
	 * example, {a=1, b=2} gives "a:1,b:2". A null or empty map yields "".
	 */
	public static String getMapToString(Map inAttriDict) {
		String attriDict = "";
		if (inAttriDict != null) {

			Iterator it = inAttriDict.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				if ("".equals(attriDict)) {
					attriDict = key + ":" + inAttriDict.get(key);
				} else {
					attriDict += "," + key + ":" + inAttriDict.get(key);
				}
			}
		}
		return attriDict;
	}

	/**
	 * Returns the stored batch and then blanks it, so each batch is handed out once. An empty or
	 * null appId maps to key "app"; otherwise the key is "saveData" plus the id, so "42" gives
	 * "saveData42".
	 */
	public static String getReportData(Context context, String appId) {
		
		String dataKey;
		if (TextUtils.isEmpty(appId)) {
			dataKey = "app";
		} else {
			dataKey = "saveData" + appId;
		}
		
		String data = SharedPrefUtils.getString(context, dataKey,
				"reportData", "");
		SharedPrefUtils.putString(context, dataKey, "reportData", "");
		return data;
	}

	/**
	 * Stores the current SystemTime value under the same per-app key that the report data uses.
	 */
	public static void setReportTime(Context context, String appId) {
		
		String dataKey;
		if (TextUtils.isEmpty(appId)) {
			dataKey = "app";
		}else {
			dataKey = "saveData" + appId;
		}
		
		SharedPrefUtils.putString(context, dataKey, "reportTime",
				SystemTime.getNowTime());
	}

	/**
	 * Returns the value written by setReportTime, or the null default passed here when none has
	 * been stored.
	 */
	public static String getReportTime(Context context, String appId) {
		
		String dataKey;
		if (TextUtils.isEmpty(appId)) {
			dataKey = "app";
		} else {
			dataKey = "saveData" + appId;
		}
		
		return SharedPrefUtils.getString(context, dataKey, "reportTime",
				null);
	}

	/**
	 * Null or empty data writes nothing. Otherwise the new text is appended directly after the
	 * stored text with no separator, so each entry must carry its own terminator, such as the "\r"
	 * that collectReportData emits.
	 */
	public static void saveReportData(Context context, String appId, String data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		
		String dataKey;
		if (TextUtils.isEmpty(appId)) {
			dataKey = "app";
		} else {
			dataKey = "saveData" + appId;
		}
		
		String oldData = SharedPrefUtils.getString(context, dataKey,
				"reportData", "");
		reportDataBuilder.delete(0, reportDataBuilder.length());
		reportDataBuilder.append(oldData);
		reportDataBuilder.append(data);
		LogUtils.d("debug", "oldData + data == "
				+ reportDataBuilder.toString());
		SharedPrefUtils.putString(context, dataKey, "reportData",
				reportDataBuilder.toString());
		reportDataBuilder.delete(0, reportDataBuilder.length());
	}
	
	/**
	 * Saves the data for later unless res parses as JSON whose "status" is "success". A null or
	 * empty res, unparseable JSON and a missing status key, which makes getString throw, all lead
	 * to saving. Returns the status that was read, or null.
	 */
	public static String saveReportData(Context context, String appId, String data, String res){
		String status = null;
		if (res != null && res.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(res);
				status = jsonObject.getString("status");
				if (!"success".equals(status)) {
					saveReportData(context, appId, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(context, appId, data);
			}
		} else {
			saveReportData(context, appId, data);
		}
		return status;
	}
	

	/**
	 * Each item that is written out is removed from its source collection.
	 */
	public static String collectReportData(WWidgetDataPlugin mCurWData) {
		StringBuilder stringBuilder = new StringBuilder();
		int wgtType = mCurWData.m_wgtType;
		
		// 操作视图列表
		ArrayList<String> showViewList = AnalyticsAgent.sShowViewListMap.get(mCurWData.m_appId);
		// 卡片事件列表
		HashMap<String, Event> eventMap = AnalyticsThread.sEventMap.get(mCurWData.m_appId);

		
		if (showViewList != null) {
			// Reading and clearing the list happen together under the list's own lock.
			synchronized (showViewList) {
				if (showViewList.size() != 0) {
					for (String val : showViewList) {
						stringBuilder.append(val);
						stringBuilder.append("\r");
					}
					showViewList.clear();
				}
			}
		}
		
		if (wgtType == 0) {
			try {
				for (int i = 0; i < AnalyticsAgent.endViewList.size(); i++) {
					String[] endString = AnalyticsAgent.endViewList.get(i);
					// If scanning for one end record throws, the error is logged and the outer
					// loop goes on to the next index.
					try {
						for (int j = 0; j < AnalyticsAgent.startViewList.size(); j++) {
							String[] startString = AnalyticsAgent.startViewList.get(j);
							// An end record pairs with the start record whose [1] equals its [0].
							// Both are removed so each pair is reported only once; i steps back so
							// the end record that moves into its place is not skipped.
							if (endString[0].equals(startString[1])) {
								
								AnalyticsAgent.startViewList.remove(j);
								AnalyticsAgent.endViewList.remove(i);
								i--;
								stringBuilder.append(0);
								stringBuilder.append(";");
								stringBuilder.append(startString[0]);
								stringBuilder.append(";");
								stringBuilder.append(startString[1]);
								stringBuilder.append(";");
								stringBuilder.append(startString[2]);
								stringBuilder.append(";");
								stringBuilder.append(endString[2]);
								stringBuilder.append(";");
								stringBuilder.append(startString[3]);
								stringBuilder.append(";");
								stringBuilder.append(endString[1]);
								stringBuilder.append(";");
								stringBuilder.append(startString[4]);
								stringBuilder.append("\r");
								break;
							}
						}
					} catch (Exception e) {
						LogUtils.oe(LogUtils.getLineInfo() + "cyclic startViewList \uff1a", e);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				LogUtils.oe(LogUtils.getLineInfo() + "cyclic endViewList \uff1a", e);
				e.printStackTrace();
			}
		}

		
		if (eventMap != null) {
			
			// Each event line is type;name-before-first-";";clickNum;totalTime, plus ;[dict] when
			// dict is non-empty. For example, key "btn;x" with type 1, 3 clicks and time 20 gives
			// "1;btn;3;20". The map is cleared even if formatting stops partway through.
			synchronized (eventMap) {
				Iterator<String> iterator = eventMap.keySet().iterator();
				String name;
				try {
					while (iterator.hasNext()) {
						name = iterator.next();
						Event event = eventMap.get(name);
						stringBuilder.append(event.m_type);
						stringBuilder.append(";");
						stringBuilder.append(name.split(";")[0]);
						stringBuilder.append(";");
						stringBuilder.append(event.m_clickNum);
						stringBuilder.append(";");
						stringBuilder.append(event.m_totalTime);
						if (event.m_dict != null && event.m_dict.length() > 0) {
							stringBuilder.append(";[");
							stringBuilder.append(event.m_dict);
							stringBuilder.append("]");
						}
						stringBuilder.append("\r");
					}
				} catch (Exception e) {
					LogUtils.oe(LogUtils.getLineInfo() + "cyclic iterator \uff1a", e);
					e.printStackTrace();
				}
				
				eventMap.clear();
			}
		}
		return stringBuilder.toString();
		
	}

}
