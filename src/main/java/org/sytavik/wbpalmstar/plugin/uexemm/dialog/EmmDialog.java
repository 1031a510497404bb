/*
 * Builds and shows the plugin's modal prompts: startup failure, forced exit, a data-erase spinner
 * and the new-app upgrade dialog. Each show method does nothing unless the context is an Activity,
 * and it posts the dialog building onto that Activity's UI thread. The exit button depends on the
 * widget type: type 0 kills the whole process, and any other type asks EMMAgent to finish that
 * widget by its app id. The erase spinner is kept in a static field, so dismissEraseDataDialog
 * only has an effect after the posted show has run. The upgrade dialog hands both of its buttons
 * to NewAppButtonClick instances.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;

public class EmmDialog implements EMMConsts {

	/**
	 * Only one reference is held, so each showEraseDataDialog call overwrites the previous one.
	 */
	private static ProgressDialog eraseDataDialog = null;

	/**
	 * Uses errorType 0, so the second button only closes the dialog and no handler or auto-report
	 * is needed.
	 */
	public static void showMAMFail(Context context, WWidgetDataPlugin wData) {
		showMAMFail(context, wData, 0, EUExUtil.getString("plugin_uexemm_network_error_msg"), null,
				false);
	}

	/**
	 * Uses errorType 1, so the second button re-runs widgetStartup with this same handler, data
	 * and isAutoReport flag.
	 */
	public static void showMAMFail(Context context, String errMsg, EUExEMM.EMMHandler handler,
			WWidgetDataPlugin wData, boolean isAutoReport) {
		showMAMFail(context, wData, 1, errMsg, handler, isAutoReport);
	}

	// errorType 0: network error, negative button continues; 1: other error, negative button retries startup
	private static void showMAMFail(final Context context, final WWidgetDataPlugin wData, final int errorType,
			final String errMsg, final EUExEMM.EMMHandler handler, final boolean isAutoReport) {
		// A context that is not an Activity has no UI thread to post to, so the call does nothing.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			Runnable showDialog = new Runnable() {
				public void run() {
					String positiveBtnText = "";
					if (wData.m_wgtType == 0) {
						positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
					} else {
						positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_sub_app");
					}
					String negativeBtnText = "";
					String title;
					if (errorType == 0) {
						negativeBtnText = EUExUtil.getString("plugin_uexemm_continue");
						title = EUExUtil.getString("plugin_uexemm_network_error_title");
					} else {
						negativeBtnText = EUExUtil.getString("plugin_uexemm_retry");
						title = EUExUtil.getString("plugin_uexemm_warning_title");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final String showMsg;
					// A null or empty errMsg falls back to the generic failure text. showMsg is
					// final so the exit listener can pass the same text to finishWidget.
					if (TextUtils.isEmpty(errMsg)) {
						showMsg = EUExUtil.getString("plugin_uexemm_mamfail_msg");
					} else {
						showMsg = errMsg;
					}
					// A non-cancelable dialog cannot be closed by back or an outside tap, so the
					// user must pick one of the two buttons.
					builder.setMessage(showMsg).setTitle(title).setCancelable(false)
							.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (wData.m_wgtType == 0) {
										android.os.Process.killProcess(android.os.Process.myPid());
									} else {
										EMMAgent.getInstance().finishWidget(showMsg, wData.m_appId);
									}
								}
							}).setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// For a network error (type 0) this button only closes the
									// dialog and startup goes on as before.
									if (1 == errorType) {
										EMMAgent.getInstance().widgetStartup(context, handler, wData, isAutoReport);
									}
								}
							}).show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
	}

	public static void showExitAppDialog(final Context mContext, final WWidgetDataPlugin data, final String text) {
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			Runnable showDialog = new Runnable() {
				public void run() {
					String positiveBtnText = data.m_wgtType == 0 ? EUExUtil.getString("plugin_uexemm_exit_app")
							: EUExUtil.getString("plugin_uexemm_exit_sub_app");
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					// No title is set, so only the message and a single exit button are shown.
					builder.setMessage(text).setCancelable(false)
							.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (data.m_wgtType == 0) {
										android.os.Process.killProcess(android.os.Process.myPid());
									} else {
										EMMAgent.getInstance().finishWidget(text, data.m_appId);
									}
								}
							}).show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
	}

	public static void showEraseDataDialog(final Context mContext, final String text) {
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			Runnable showDialog = new Runnable() {
				public void run() {
					// The field is assigned on the UI thread, so a dismiss call made before this
					// runnable runs finds null and does nothing.
					eraseDataDialog = new ProgressDialog(mContext);
					eraseDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					eraseDataDialog.setCancelable(false);
					eraseDataDialog.setMessage(text);
					eraseDataDialog.show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
	}

	public static void dismissEraseDataDialog() {
		// The reference is cleared only when the dialog is actually showing and gets dismissed.
		if (eraseDataDialog != null && eraseDataDialog.isShowing()) {
			eraseDataDialog.dismiss();
			eraseDataDialog = null;
		}
	}

	public static void showNewAppDialog(final Context mContext, final EMMWidgetStatus emmStatus,
			final EMMThread thread, final WWidgetDataPlugin mCurWData) {
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			Runnable showDialog = new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					String updateInfoMsg = emmStatus.updateHints;
					// Null, empty or whitespace-only hints, for example "  ", fall back to the
					// default prompt.
					if (updateInfoMsg == null || updateInfoMsg.trim().length() == 0) {
						updateInfoMsg = EUExUtil.getString("plugin_uexemm_new_app_default_prompt");
					}
					String positiveBtnText = EUExUtil.getString("plugin_uexemm_update_now");
					String negativeBtnText = EUExUtil.getString("plugin_uexemm_update_later");
					// Only the exact lowercase string "true" counts as a forced update, and it
					// turns the left button into an exit button.
					if ("true".equals(emmStatus.forceUpdate)) {
						negativeBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
					}
					EMMUtils.AppInfo appInfo = EMMUtils.getAppInfo(mContext);
					final AppUpgradeDialog dialog = new AppUpgradeDialog(mContext);
					dialog.setIcon(appInfo.appIcon);
					dialog.setTitle(appInfo.appName);
					dialog.setMsg(updateInfoMsg);
					dialog.setRightButtonText(positiveBtnText);
					// Id 0 is the right "update now" button and id 1 is the left button. Both
					// share this dialog, the status and the thread.
					dialog.setRightButtonOnClickListener(new NewAppButtonClick(0, mContext,
							mCurWData, emmStatus, thread, dialog));
					dialog.setLeftButtonText(negativeBtnText);
					dialog.setLeftButtonOnClickListener(new NewAppButtonClick(1, mContext,
							mCurWData, emmStatus, thread, dialog));
					dialog.show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
	}
}
