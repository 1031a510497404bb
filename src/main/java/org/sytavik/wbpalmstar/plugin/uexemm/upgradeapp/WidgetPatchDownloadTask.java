/*
 * Downloads a widget patch package in the background, resuming from a byte offset through an HTTP
 * Range header and writing into a file in the SD card download folder. While it runs, it reports
 * percent progress to the upgrade dialog. doInBackground returns SUCCESS, NETWORK_ERROR or
 * UNKNOWN_ERROR and keeps mDownloaded and mTotalSize up to date, which the UI-thread callbacks
 * then read. onPostExecute saves those counts through updateInfo for a later resume. On success it
 * dismisses the dialog, wakes the waiting EMMThread, may install the patch and sends a JSON
 * callback; on failure it shows an error dialog and frees the gray release version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object> implements EMMConsts{
	
	/**
	 * These result codes are returned boxed as Integer and cast back in onPostExecute.
	 */
	private static final int SUCCESS = 0;
	private static final int NETWORK_ERROR = 1;
	private static final int UNKNOWN_ERROR = -1;
	
	private int mTotalSize = 0;
	private int mDownloaded = 0;
	private String url = null;
	private boolean forceUpdate = true;
	private boolean needConfirm = true;
	
	private Context mContext;
	private EMMThread mEMMThread;
	private AppUpgradeDialog mAppUpgradeDialog;
	private EMMWidgetStatus emmStatus;

	public WidgetPatchDownloadTask(Context context, EMMWidgetStatus emmStatus, EMMThread emmThread, AppUpgradeDialog appUpgradeDialog, WWidgetDataPlugin mWidgetData) {
		this.mContext = context;
		this.mEMMThread = emmThread;
		// Boolean.valueOf(String) gives true only for "true" in any case, and false for null or
		// any other text, so the field defaults are always replaced.
		this.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
		this.needConfirm = Boolean.valueOf(emmStatus.needConfirm);
		this.mAppUpgradeDialog = appUpgradeDialog;
		this.emmStatus = emmStatus;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Object doInBackground(Object... params) {
		int resCode = UNKNOWN_ERROR;
		InputStream is = null;
		RandomAccessFile raf = null;
		// params[0] is the URL; when exactly three params are passed, [1] and [2] are the Integer
		// byte counts already downloaded and in total, otherwise both stay 0 and the file is
		// fetched from the start.
		url = (String) params[0];
		if (params.length == 3) {
			mDownloaded = (Integer) params[1];
			mTotalSize = (Integer) params[2];
		}
		// A recorded complete file, e.g. 3922947 of 3922947 bytes, returns SUCCESS without any
		// request; 0 of 0 means nothing is known, so it downloads.
		if(mDownloaded == mTotalSize && mDownloaded != 0){
			return SUCCESS;
		} else {
			try {
				File file;
				HttpGet httpGet = new HttpGet(url);
				LogUtils.logDebugO(true, "updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
				HttpClient client = null;
				// Only plain http URLs use a default client; every other URL goes through the EMM
				// client built from the context.
				if(url != null && url.startsWith("http://")) {
					client = new DefaultHttpClient();
				} else {
					client = EMMHttpClient.getHttpClientEx(mContext);
				}
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				// Asks for bytes from mDownloaded to the end; with 0 this is the whole file.
				httpGet.setHeader("RANGE", "bytes=" + mDownloaded + "-");
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int responseCode = statusLine.getStatusCode();
				LogUtils.logDebugO(true, "updatePatch responseCode: " + responseCode);
				// Only 206 or 200 are accepted; any other status gives NETWORK_ERROR and leaves
				// the file untouched.
				if (responseCode != HttpStatus.SC_PARTIAL_CONTENT && responseCode != HttpStatus.SC_OK){
					resCode = NETWORK_ERROR;
				} else {
					Header contentRange = response.getFirstHeader("Content-Range");
					if (contentRange != null) {
						//0-3922547/3922947
						LogUtils.logDebugO(true, contentRange.getName() + " = " + contentRange.getValue());
					} else {
						// Without Content-Range the body is the whole file, so the offset resets
						// and writing restarts at byte 0.
						mDownloaded = 0;
						LogUtils.logDebugO(true, "Server doesn't support Resuming Broken Transfer!");
					}
					// "rw" creates the file if needed and keeps existing bytes, so a resumed write
					// continues at the seek offset.
					String path = getExternalCacheDir(url);
					file = new File(path);
					raf = new RandomAccessFile(file, "rw");
					try {
						long readSize = response.getEntity().getContentLength();
						boolean isKnowSize = readSize > 0;
						// Content length counts only the remaining bytes, so resuming at 400 with
						// 3922547 remaining gives a total of 3922947; an unknown length (-1 or 0)
						// sets isKnowSize false.
						mTotalSize = (int) readSize + mDownloaded;
						LogUtils.logDebugO(true, "updatePatch mTotalSize: " + mTotalSize);
						is = response.getEntity().getContent();
						long downloaded = mDownloaded;
						byte[] buff = new byte[4096];
						raf.seek(downloaded);
						while (!isCancelled()) {
							int actulSize = is.read(buff);
							if (actulSize == -1 || isCancelled()) {
								break;
							}
							raf.write(buff, 0, actulSize);
							// With an unknown size, bytes are still written but the counters and
							// progress stay unchanged; with a known size, 1961473 of 3922947
							// publishes 50.
							if (isKnowSize) {
								downloaded += actulSize;
								mDownloaded = (int) downloaded;
								publishProgress((int) (((float) mDownloaded / mTotalSize) * 100));
							}
						}
						LogUtils.logDebugO(true, "updatePatch downloaded: " + downloaded);
						// On cancel resCode stays UNKNOWN_ERROR and the offsets reached are saved
						// so a later task can resume from them.
						if(!isCancelled()){
							resCode = SUCCESS;
						}else{
							updateInfo(mContext, url, mTotalSize, mDownloaded);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("updatePatchPkg", e);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally{
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return resCode;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// The dialog is only touched in confirm mode.
		if(needConfirm){
			mAppUpgradeDialog.setProgress(values[0]);
		}
	}
	
	@Override
	protected void onCancelled(Object result) {
		if(result == null)return;
		if(isCancelled())
			LogUtils.logDebugO(true, "on user cancelled download patch");
	}


	@Override
	protected void onPostExecute(Object result) {
		if(result == null)return;
		// The counts are saved before the outcome is checked, so even a failed run records its
		// offset.
		updateInfo(mContext, url, mTotalSize, mDownloaded);
		if(isCancelled()){
			LogUtils.logDebugO(true, "user cancelled download patch");
			return;
		}
		try {
			int res = (Integer) result;
			if (res == SUCCESS) {
				if (needConfirm) {
					mAppUpgradeDialog.dismiss();
				}
				if (mEMMThread != null) {
					// notify must be called while holding the thread's monitor; it wakes one
					// thread waiting on it.
					synchronized (mEMMThread) {
						mEMMThread.notify();
					}
				}
				LogUtils.logDebugO(true, "download patch completed");
				// The patch is installed at once only in real-time patch mode; otherwise the
				// downloaded file is left in place.
				if(EMMUtils.isRealTimePatchUpdate(mContext)){
					WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
					wPatchUpgradeMgr.installWidgetPatch(mContext);
				}
				LogUtils.logDebugO(true, "installWidgetPatch completed");
				// Builds {"status":"ok","msg":"","forceUpdate":…,"needConfirm":…} and sends it
				// through the plugin callback handler with code 20.
				String updateResultString = new JSONStringer().object().key("status").value("ok").key("msg").value("").key("forceUpdate").value(forceUpdate).key("needConfirm").value(needConfirm).endObject().toString();
				EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(updateResultString, 20);
			}else {
				// In confirm mode the dialog switches to state 2 with the problems message; in
				// both modes the gray release version is freed.
				if (needConfirm) {
					AppUpgradeDialog.UpdateDialogUIConfig updateDialogUIConfig = new AppUpgradeDialog.UpdateDialogUIConfig();
					updateDialogUIConfig.forceUpdate = this.forceUpdate;
					updateDialogUIConfig.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
					updateDialogUIConfig.pkgType = "patch";

					mAppUpgradeDialog.updateDialogUI(2, updateDialogUIConfig);
				}
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("UpdateWidgetAsyncTask", e);
		}
	}
	
	
	/**
	 * 保存更新信息
	 * @param context
	 * @param downloaded
	 */
	private void updateInfo(final Context context,final String url,final int totalSize, final int downloaded){
		// Stores the URL, local file path, total size and downloaded count under the "updateInfo"
		// preferences, the same values that params[1] and params[2] take on a resume.
		LogUtils.logDebugO(true, "saveUpdateInfo: " + url + " totalSize: "+ totalSize + " downloaded: " + downloaded);
		String[] stringKeyArray = {"url", "filePath"};
		String[] stringValueArray = {url, getExternalCacheDir(url)};
		String[] intKeyArray = {"totalSize", "downloaded"};
		int[] intValueArray = {totalSize, downloaded};
		SharedPrefUtils.putStringArray(mContext, "updateInfo", stringKeyArray, stringValueArray);
		SharedPrefUtils.putIntArray(mContext, "updateInfo", intKeyArray, intValueArray);
	}
	
	private String getExternalCacheDir(String url) {
		String path = BUtility.getSdCardRootPath() + "widgetone/down/";
		File downloadPath = new File(path);
		if(!downloadPath.exists()){
			downloadPath.mkdirs();
		}
		// A URL ending in ".../patch_1.zip" maps to "<sdroot>widgetone/down/patch_1.zip"; a URL
		// with no slash gives lastIndexOf -1 + 1 = 0, so the whole URL becomes the file name.
		return path + url.substring(url.lastIndexOf("/") + 1);
	}

}
