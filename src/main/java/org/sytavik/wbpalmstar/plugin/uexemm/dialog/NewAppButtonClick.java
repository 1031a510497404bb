/*
 * Handles clicks on the two upgrade-dialog buttons, and the stored id picks the action. Id 0
 * downloads a full package when pkgType equals "upgrade" ignoring case, and a patch otherwise. Id
 * 1 closes the dialog and wakes a thread waiting on the EMMThread monitor. It then kills the
 * process when forceUpdate is "true", or releases the gray-release version otherwise. Any other id
 * does nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;

public class NewAppButtonClick implements View.OnClickListener, EMMConsts {

	private int btnId;
	private Context mContext;
	private WWidgetDataPlugin mCurWData;
	private EMMWidgetStatus emmStatus;
	private EMMThread mEMMThread;
	private AppUpgradeDialog alertDialog;

	public NewAppButtonClick(int btnId, Context context, WWidgetDataPlugin wData, EMMWidgetStatus status,
			EMMThread thread, AppUpgradeDialog dialog) {
		this.btnId = btnId;
		this.mContext = context;
		this.mCurWData = wData;
		this.emmStatus = status;
		this.mEMMThread = thread;
		this.alertDialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// btnId 0: update now; 1: update later / exit
		if (btnId == 0) {
			if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
				alertDialog.initDownloadUpgradePkg(mContext, emmStatus, mCurWData, mEMMThread);
			} else {
				// The patch path also gets the dialog itself as an extra argument.
				alertDialog.downloadPatchPkg(mContext, emmStatus, mCurWData, mEMMThread, alertDialog);
			}
		} else if (1 == btnId) {
			alertDialog.dismiss();
			// notify must be called while holding the monitor of mEMMThread, or Java throws
			// IllegalMonitorStateException. It wakes at most one waiting thread.
			synchronized (mEMMThread) {
				mEMMThread.notify();
			}
			if ("true".equals(emmStatus.forceUpdate)) {
				mEMMThread.killMyPid();
			} else {
				GrayRelease.freeGrayReleaseVersion(mContext, mCurWData, emmStatus);
			}
		}

	}
}
