/*
 * Shows an upgrade dialog whose custom layout is placed inside a separate inner AlertDialog, and
 * runs either a full package download or a patch download. The full path starts a worker thread
 * that fetches newAppUrl over HTTP and writes the body to a temp file in the external Download
 * folder. It posts progress and status codes to mProgressHandler on the main thread, which moves
 * the bar, shows a failure or finished screen, and finally fires an install intent. The patch path
 * hands off to one static WidgetPatchDownloadTask. Both paths read emmStatus, mContext and
 * mEMMThread, so an init method must set them before any download or button callback runs.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.WidgetPatchDownloadTask;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Extends AlertDialog, but show and dismiss act on the inner alertDialog, whose window receives
 * dialogView.
 */
public class AppUpgradeDialog extends AlertDialog implements EMMConsts {

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvMsg;

	private View dialogView;
	/**
	 * Non-cancelable dialog that actually appears on screen; it is built in the constructor from a
	 * Builder on the same context.
	 */
	private AlertDialog alertDialog;

	private PercentageProgressBar mPercentageProgressBar;
	private Button rightBtn;
	private Button leftBtn;
	private Button centerBtn;
    
    /**
     * Kept as a field so stopDownload can close the response stream after the copy or on a failure
     * message.
     */
    private InputStream mInStream;
    
    /**
     * Expected byte count from the Content-Length header, read only while this is zero or below;
     * without a known length, saveToFile signals completion only once the stream ends.
     */
    private long contentLength;
	/**
	 * Running count of bytes written; set to zero before each full download and again when
	 * saveToFile finishes copying.
	 */
	private int downLoaderSize = 0;

	private HttpClient mHttpClient;
	/**
	 * Fixed browser-style user agent sent with the package request, built from the device's
	 * release string and model.
	 */
	private static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android "
				+ Build.VERSION.RELEASE	+ "; en-us; " + Build.MODEL	+ " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	
	private File mTmpFile;
	private EMMWidgetStatus emmStatus;
	private Context mContext;
	
	private WWidgetDataPlugin mWidgetData;
	private EMMThread mEMMThread;

	/**
	 * Static, so starting a patch download from any instance cancels the task still running.
	 */
	private static WidgetPatchDownloadTask netAsyncTask = null;
	/**
	 * The dialog instance given to WidgetPatchDownloadTask; only the five-argument
	 * downloadPatchPkg sets it.
	 */
	private static AppUpgradeDialog mAppUpgradeDialog = null;

	/**
	 * Inflates the layout once and caches its views; the layout must hold a PercentageProgressBar
	 * under the progress bar id, or the cast fails.
	 */
	public AppUpgradeDialog(Context context) {
		super(context);
		Builder mBuilder = new Builder(context);
		mBuilder.setCancelable(false);
		alertDialog = mBuilder.create();

		LayoutInflater inflater = LayoutInflater.from(context);
		dialogView = inflater.inflate(EUExUtil.getResLayoutID("plugin_emm_new_app_dialog_layout"), null);
		ivIcon = (ImageView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_icon"));
		tvTitle = (TextView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_tv"));
		tvMsg = (TextView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_msg"));
		rightBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_right_btn"));
		leftBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_left_btn"));
		mPercentageProgressBar = (PercentageProgressBar) dialogView.findViewById(EUExUtil.getResIdID("plugin_update_alert_progressbar"));
		centerBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_center_btn"));
	}

	@Override
	@SuppressLint("NewApi")
	public void setIcon(Drawable drawable) {
		// The drawable becomes the icon view's background, not its image source; setBackground
		// needs API 16, which the lint suppression covers.
		ivIcon.setBackground(drawable);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setMsg(String message) {
		// The message goes through EMMUtils.replaceReturn and is then parsed as HTML, so tags in
		// it are rendered rather than shown as text.
		String tempMsg = EMMUtils.replaceReturn(message);
		tvMsg.setText(Html.fromHtml(tempMsg));
	}

	public void setRightButtonText(String s) {
		// Setting the text also makes the button visible; the same holds for the left and center
		// buttons.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(s);
	}

	public void setRightButtonOnClickListener(View.OnClickListener mOnClickListener) {
		rightBtn.setOnClickListener(mOnClickListener);
	}

	public void setLeftButtonText(String s) {
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setText(s);
	}

	public void setLeftButtonOnClickListener(View.OnClickListener mOnClickListener) {
		leftBtn.setOnClickListener(mOnClickListener);
	}

	public void setCenterButtonText(String s) {
		centerBtn.setVisibility(View.VISIBLE);
		centerBtn.setText(s);
	}

	public void setCenterButtonOnClickListener(View.OnClickListener mOnClickListener) {
		centerBtn.setOnClickListener(mOnClickListener);
	}

	public void setProgress(int value) {
		mPercentageProgressBar.setProgress(value);
	}

	@Override
	public void show() {
		// The content is swapped for dialogView only after show(), once the inner dialog's window
		// has been set up.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(dialogView);
	}

	@Override
	public void dismiss() {
		alertDialog.dismiss();
	}
	
	private String makeFileSuffix(String url){
		int index = url.lastIndexOf(".");
		if(index < 0){
			return null;
		}else{
			return url.substring(index+1);
		}
	}
	
	/**
	 * Looks the suffix up in the system MIME table, e.g. "apk" gives the Android package type; an
	 * unknown suffix gives null.
	 */
	private String getMimeType(String path) {
		String suffix = makeFileSuffix(path);
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		return mtm.getMimeTypeFromExtension(suffix);
	}
	
	/**
	 * 下载完整升级包并安装
	 */
	public void initDownloadUpgradePkg(Context context, EMMWidgetStatus emmStatus,
			WWidgetDataPlugin mWData, EMMThread emmThread) {
		// These fields must be set before downloadUpgradePkg, because the worker thread and the
		// handler read them.
		this.mContext = context;
		this.emmStatus = emmStatus;
		this.mWidgetData = mWData;
		this.mEMMThread = emmThread;
		downloadUpgradePkg();
	}
	
	private void downloadUpgradePkg() {
		// Puts the dialog in its downloading state with progress at zero before the thread starts.
		updateDialogUI(0, null);
        
        final String url = emmStatus.newAppUrl;
        // Computed once from the URL and carried through saveToFile and the handler's 100 and -1
        // messages into the install intent.
        final String mimetype = getMimeType(url);
        downLoaderSize = 0;
		new Thread() {
			@Override
			public void run() {
				try { 
	    			// Without mounted external storage, -2 is posted, which dismisses the dialog
	    			// and shows the message as a toast.
	    			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    				mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
	    						-2, EUExUtil.getString("plugin_uexemm_no_sd_card")));
	    			} else {
	    				//判断升级包地址，若是http，使用系统httpClient；否则使用EMMHttpClient
	    				if (url != null && url.startsWith("http://")) {
	    					mHttpClient = new DefaultHttpClient();
	    				} else {
	    					mHttpClient = EMMHttpClient.getHttpClientEx(mContext);
	    				}
	    				HttpGet httpGet = new HttpGet(url);
	    				httpGet.setHeader("Connection", "Keep-Alive");
	    				httpGet.setHeader("Charset", "UTF-8");
	    				httpGet.setHeader("User-Agent", FROYO_USERAGENT);
	    				// Cookies the WebView cookie store holds for this URL are forwarded; with
	    				// none, no Cookie header is added.
	    				String cookie = getCookie(url);
	    				if (cookie != null) {
	    					httpGet.addHeader("Cookie", cookie);
	    				}
	    				LogUtils.logDebug(true, "requestUrl: "+url);
	    				HttpResponse  httpResponse = mHttpClient.execute(httpGet);
	    				int responseCode = httpResponse.getStatusLine().getStatusCode();
	    				LogUtils.logDebug(true, "responseCode: "+responseCode);
	    				// On 200 the body is written to disk and the connection and stream are
	    				// then released; any other status posts -4 with the connect-error text.
	    				if (HttpStatus.SC_OK == responseCode) {
	    					saveToFile(httpResponse,mimetype);
	    					stopDownload();
	    				}else{
							mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
									-4,
									EUExUtil.getString("plugin_uexemm_connect_error")));
						}
	    			}
				} catch (Exception e){
					e.printStackTrace();
					//说明下载过程中抛出异常
					mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
							-4,
							EUExUtil.getString("plugin_uexemm_download_error")));
				}
			}			
		}.start();               
    }

	private final String getCookie(String inUrl){
		return CookieManager.getInstance().getCookie(inUrl);
	}
    
	/**
	 * Holds what updateDialogUI's finished and failed screens need; pkgType decides which download
	 * the retry button restarts.
	 */
	public static class UpdateDialogUIConfig{
		public String msg;//下载失败信息
		public String pkgType;//下载类型，是完整包升级，还是wgt升级
		public boolean forceUpdate;//是否强制升级
		public String mimetype;//升级apk保存格式
	}
	
    /**
     * Bound to the looper of the thread that builds the dialog, so worker posts are handled there.
     * Values of what from 0 to 99 are progress percentages; -4 means failure, -3 stop, -2 no
     * storage, -1 done and 100 full.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Every message, status codes included, is passed to the progress bar first.
        	setProgress(msg.what);
            switch (msg.what) {
            	// Shows the failure screen with retry set to the full download, calls GrayRelease
            	// for this status, then falls through to -3 with no break, so the connection and
            	// stream are also closed.
            	case -4:
            		UpdateDialogUIConfig config = new UpdateDialogUIConfig();
            		config.msg = (String) msg.obj;
            		config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
            		config.pkgType = "upgrade";
    				updateDialogUI(2,config);
    				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
            	case -3:
            		stopDownload();
            		break;
            	case -2:
            		dismiss();
                    Toast.makeText(getContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
            		break;
            	case -1:
                    downloadDone((String)msg.obj);
                    break;
                // Full progress reaches downloadDone one second later as a -1 message carrying the
                // MIME type.
                case 100:
                	sendMessageDelayed(mProgressHandler.obtainMessage(-1, (String)msg.obj), 1000);
                	break;
            }
        }
    };

	/**
	 * Runs on the worker thread and throws on any read or write error, which the thread's catch
	 * turns into -4. Example: with Content-Length 3,000,000 and 1,500,000 bytes written, p is 50
	 * and 50 is posted; the read that reaches the full length gives 100 and posts the full message
	 * instead.
	 */
	private void saveToFile(HttpResponse httpResponse,String mimetype) throws Exception {
    	LogUtils.logDebug(true, "saveToFile");
    	mInStream = httpResponse.getEntity().getContent();
        if (mInStream != null) {
        	if(contentLength <= 0){
        		//内容长度未知时，手动通过Header获取
        		Header lengthHeader = httpResponse.getFirstHeader("Content-Length");
        		String cLength = lengthHeader != null ? lengthHeader.getValue() : null;
		 		if(cLength != null){
					contentLength = Long.parseLong(cLength);
				}
        	}
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			// The temp file extension comes back from the MIME type, so an apk URL gives a file
			// ending in .apk.
			String extension = mtm.getExtensionFromMimeType(mimetype);
            
            /**
             * Create a temporary file to store the downloaded file
             */
    		File storageDir = Environment.getExternalStorageDirectory();
    		File target = new File(storageDir.getAbsoluteFile() + "/Download/");
   			if (!target.exists()) {
    			target.mkdirs();
    		}
            // createTempFile puts a generated unique part after the "download" prefix, so repeated
            // downloads do not overwrite each other.
            mTmpFile = File.createTempFile("download", "."+extension, target);
            /**
             * This will be used to write the downloaded data into the file we created
             */
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(mTmpFile);
                int numread;
                byte buf[] = new byte[3072];
                while (true) {
                    numread = mInStream.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    outStream.write(buf, 0, numread);
                    downLoaderSize = downLoaderSize + numread;
                    int p = (int) (((float)downLoaderSize / contentLength) * 100);
                    // Only exactly 100 goes to sendFullProgross; any other value is posted as a
                    // plain progress message.
                    if(p != 100){
                    	mProgressHandler.sendEmptyMessage(p);
                    } else{//100
                    	sendFullProgross(mimetype);
                    }
                }
                // Fewer bytes than announced means the stream ended early; -4 then shows the
                // failure screen and stops the download.
                if (downLoaderSize < contentLength) {
					/*
					 * just incase download failed some data will not write to
					 * file.
					 */
                	LogUtils.logError("downLoader apk error, numread == -1!");
                	mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
    						-4,
    						EUExUtil.getString("plugin_uexemm_download_error")));
				}
            } finally {
                // The file is closed whether or not the copy threw; an exception still propagates
                // to the worker's catch.
                if (outStream != null) {
                    outStream.close();
                }
            }
            // With no known length, completion is signalled only after the whole stream has been
            // read.
            if(contentLength<=0){
            	LogUtils.logDebug(true, "download finish --- downLoaderSise: "+downLoaderSize);
            	sendFullProgross(mimetype);
            }
            // Cleared for the next attempt; downloadUpgradePkg also clears it before starting.
            downLoaderSize = 0;
        }
    }
    
    /**
     * Posts 100 with the MIME type as the message object; the handler relays it as -1 after one
     * second.
     */
    private void sendFullProgross(String mimetype){
    	mProgressHandler.sendMessage(mProgressHandler.obtainMessage(100, mimetype));
    }
    
    /**
     * Runs on the main thread, from the -1 message and from the install button. Only pkgType
     * "upgrade", in any letter case, shows the finished screen and launches the installer; any
     * other type does nothing here.
     */
    private void downloadDone(String mimetype) {
    	LogUtils.logDebug(true, "downloadDone");
    	UpdateDialogUIConfig config = new UpdateDialogUIConfig();
		config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
    	//准备工作已经完成，启动安装等操作
    	if("upgrade".equalsIgnoreCase(emmStatus.pkgType)){
			config.mimetype = mimetype;
			updateDialogUI(1,config);
        	Intent installIntent = new Intent(Intent.ACTION_VIEW);
			String filename = mTmpFile.getAbsolutePath();
			// An absolute path parses with no scheme, so it is rebuilt as a file URI.
			Uri path = Uri.parse(filename);
			if(path.getScheme() == null){
				path = Uri.fromFile(new File(filename));
			}
			installIntent.setDataAndType(path, mimetype);
			// NEW_TASK lets startActivity work from a context that is not an Activity.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(installIntent);
			} catch (Exception e) {
				e.printStackTrace();
				// When no app can open the file's type, -4 shows the failure screen with the
				// not-found message.
				mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
						-4,
						EUExUtil.getString("plugin_uexemm_not_found_app")));
			}
    	}
    }

	/**
	 * Shutting down the connection manager aborts the connection. Both references are nulled, so a
	 * second call does nothing, and close errors are printed and swallowed. It is called by the
	 * worker after a successful save and by the handler on -3 and -4.
	 */
	private void stopDownload() {
		LogUtils.logDebug(true, "stopDownload");
		try {
			if (mHttpClient != null) {
				// ABORT HTTP CONNECTION
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * msgWhat 0 shows the downloading state, 1 the finished screen and 2 the failure screen; any
	 * other value changes nothing. Only case 2 has fallback text for a null config.
	 */
	public void updateDialogUI(int msgWhat , final UpdateDialogUIConfig config) {

        switch (msgWhat) {
            case 1:
            	//下载完成
            	ivIcon.setVisibility(View.VISIBLE);
            	tvTitle.setText(EMMUtils.getAppInfo(mContext).appName);
            	tvMsg.setText(EUExUtil.getString("plugin_uexemm_download_completed"));
            	mPercentageProgressBar.setVisibility(View.GONE);
            	//安装更新
            	rightBtn.setVisibility(View.VISIBLE);
            	rightBtn.setText(EUExUtil.getString("plugin_uexemm_install_upgrade"));
                // The install button calls downloadDone again, so the user can launch the
                // installer a second time.
                rightBtn.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		if(config != null){
                    		downloadDone(config.mimetype);
                		}
                	}
                });
            	leftBtn.setVisibility(View.VISIBLE);
            	String leftBtnText;
            	// A forced update offers exiting the app instead of upgrading later; choosing it
            	// dismisses the dialog, wakes the polling thread and then calls killMyPid.
            	if(config.forceUpdate){
            		leftBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
            	} else{
            		leftBtnText = EUExUtil.getString("plugin_uexemm_upgrade_later");
            	}
            	leftBtn.setText(leftBtnText);
            	leftBtn.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			if(config != null){
            				dismiss();
            				//恢复轮询线程，等待下次升级
            				synchronized (mEMMThread) {
            					// notify requires holding mEMMThread's monitor, which the
            					// enclosing block takes; it wakes one thread waiting on that
            					// object.
            					mEMMThread.notify();
							}
            				if(config.forceUpdate){
            					mEMMThread.killMyPid();
            				}
            			}
            		}
            	});
                break;
            case 2:
            	ivIcon.setVisibility(View.VISIBLE);
            	tvTitle.setText(EMMUtils.getAppInfo(mContext).appName);
            	String msg;
            	if(config != null){
            		msg = config.msg;
            	} else {
            		msg = EUExUtil.getString("plugin_uexemm_download_fail");
            	}
            	tvMsg.setText(msg);
            	mPercentageProgressBar.setVisibility(View.GONE);
            	rightBtn.setVisibility(View.VISIBLE);
            	rightBtn.setText(EUExUtil.getString("plugin_uexemm_download_again"));
                rightBtn.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		if(config != null){
                			// Retry picks the download by pkgType: "upgrade" reruns the full
                			// download and "patch" the patch download; other values do nothing.
                			// The handler's -4 path always sets "upgrade".
                			if("upgrade".equals(config.pkgType)){
                				downloadUpgradePkg();
                			} else if("patch".equals(config.pkgType)){
                				downloadPatchPkg();
                			}
                		}
                	}
                });
            	leftBtn.setVisibility(View.VISIBLE);
            	String exitOrLaterText;
            	if(config.forceUpdate){
            		exitOrLaterText = EUExUtil.getString("plugin_uexemm_exit_app");
            	} else {
            		exitOrLaterText = EUExUtil.getString("plugin_uexemm_upgrade_later");
            	}
            	leftBtn.setText(exitOrLaterText);
            	leftBtn.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			if(config != null){
            				dismiss();
            				//恢复升级轮询线程，等待下次升级
            				synchronized (mEMMThread) {
            					mEMMThread.notify();
        					}
            				if(config.forceUpdate){
            					mEMMThread.killMyPid();
            				}
            			}
            		}
            	});
            	break;
            // Hides the icon and both buttons, shows the bar at zero, then falls into default,
            // which does nothing.
            case 0:
            	ivIcon.setVisibility(View.GONE);
            	leftBtn.setVisibility(View.GONE);
            	rightBtn.setVisibility(View.GONE);
            	tvTitle.setText(EUExUtil.getString("plugin_uexemm_downloading_app"));
            	tvMsg.setText(EUExUtil.getString("plugin_uexemm_downloading_app_msg"));
            	mPercentageProgressBar.setVisibility(View.VISIBLE);
            	setProgress(0);
            default:
            	break;
        }
	}
	
	/**
	 * 增量包升级
	 */
	public void downloadPatchPkg(Context context, EMMWidgetStatus emmStatus,
			WWidgetDataPlugin mWData, EMMThread emmThread, AppUpgradeDialog instance){
		this.mContext = context;
		this.emmStatus = emmStatus;
        this.mWidgetData = mWData;
        mEMMThread = emmThread;
        mAppUpgradeDialog = instance;
		downloadPatchPkg();
	}
		
	public void downloadPatchPkg(){
		// Only one patch task runs at a time across all instances; the previous one is cancelled,
		// with interruption allowed.
		if (null != netAsyncTask) {
			netAsyncTask.cancel(true);
			netAsyncTask = null;
		}
		EMMUpgradeUtils.UpdateInfo updateInfo = new EMMUpgradeUtils.UpdateInfo();
		// updateInfo is read after isContinue: when its isContinue flag is set, the task receives
		// downloaded and totalSize after the URL as extra parameters; otherwise it receives only
		// the URL.
		EMMUpgradeUtils.isContinue(mContext, emmStatus.newAppUrl, updateInfo);
		updateDialogUI(0, null);
		netAsyncTask = new WidgetPatchDownloadTask(mContext, emmStatus, mEMMThread, mAppUpgradeDialog, mWidgetData);
		if (!updateInfo.isContinue) {
			netAsyncTask.execute(emmStatus.newAppUrl);
		} else {
			netAsyncTask.execute(emmStatus.newAppUrl,updateInfo.downloaded,updateInfo.totalSize);
		}
	}
}
