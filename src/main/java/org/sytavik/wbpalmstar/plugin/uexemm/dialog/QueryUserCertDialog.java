/*
 * Shows a dialog with a check-code text field and one button. On a click, the dialog passes the
 * button view and the text typed so far to the registered listener. The layout and view ids are
 * looked up by resource name in onCreate, and the back key is swallowed so the user cannot leave
 * without pressing the button.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;

public class QueryUserCertDialog extends Dialog implements View.OnClickListener {
	public QueryUserCertDialog(Context context, int theme) {
		super(context, theme);
	}

	private EditText checkCodeEt;
	private OnDialogButtonClickListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
		// The field is bound in onCreate, which runs before the button can be clicked.
		checkCodeEt = (EditText) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_check_code_et"));
		Button queryCertBtn = (Button) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn"));
		queryCertBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it never reaches Dialog's default handling that
		// would close the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The text is read at click time, and an empty field gives "". A listener must be set
		// before the button is pressed.
		listener.onDialogButtonClick(v, checkCodeEt.getText().toString());
	}

	public interface OnDialogButtonClickListener {
		public void onDialogButtonClick(View v, String checkCodeStr);
	}
}
