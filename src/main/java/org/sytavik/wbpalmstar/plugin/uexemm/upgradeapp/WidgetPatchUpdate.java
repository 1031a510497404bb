/*
 * Starts a widget patch update from the server status. A forced update without confirmation either
 * skips the download, when the widget status allows it, or starts a patch download on the UI
 * thread. An update that needs confirmation shows the new-app dialog. A separate check reports
 * whether the unpacked widget folder holds config.xml.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUpgradeUtils;

/**
 * 增量更新主界面的widget
 * 
 */
public class WidgetPatchUpdate implements EMMConsts {

	/**
	 * 检查下载的文件是否存在
	 * @param context
	 */
	public static boolean checkWidgetUpdateFiles(Context context){
		String widgetPath = context.getFilesDir().getAbsolutePath() + File.separator + "widget";
		File file = new File(widgetPath);
		// listFiles gives null when the widget folder is missing or is not a directory, and the
		// result is then false.
		File[] files = file.listFiles();
		boolean isExistConfigFile = false;
		if(files != null){
			try {
				for (int i = 0; i < files.length; i++) {
					// Only the top-level entries are compared; subfolders are not searched.
					if (("config.xml").equals(files[i].getName())) {
						isExistConfigFile = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return isExistConfigFile;
	}
	
	public static void updateWidget(final Context context, final EMMWidgetStatus emmStatus, final EMMThread emmThread, EUExEMM.EMMHandler mHandler, final WWidgetDataPlugin mCurWData ) {
		// Nothing happens when no new package URL is given.
		if (!TextUtils.isEmpty(emmStatus.newAppUrl)) {
			boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
			boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);

			EMMUpgradeUtils.UpdateInfo updateInfo = new EMMUpgradeUtils.UpdateInfo();
			EMMUpgradeUtils.isContinue(context, emmStatus.newAppUrl, updateInfo);
			
			if(forceUpdate && !needConfirm){//强制更新
				// When the widget status flag is set and the status is "000", no download starts
				// and the thread is told it is no longer waiting for an update.
				if(AppStatusInfo.getWidgetStatus() && "000".equals(emmStatus.widgetStatus)){
					emmThread.setIsWaitingForUpdate(false);
				}else{
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUpgradeDialog dialog = new AppUpgradeDialog(context);
							dialog.downloadPatchPkg(context,emmStatus,mCurWData,emmThread,null);
						}
					});
				}
			}else if("true".equals(emmStatus.needConfirm)){
				if(context instanceof Activity){
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EmmDialog.showNewAppDialog(context, emmStatus, emmThread, mCurWData);
						}
					});
				}
			}
		}
	}
}
