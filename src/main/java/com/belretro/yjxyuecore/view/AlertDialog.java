/*
 * Confirmation dialog showing a message, an ensure button and an optional cancel button, styled
 * with chatPageDialog. The constructor only stores the message and listeners. Views are looked up
 * and wired in onCreate when the dialog is first created. Each button dismisses the dialog before
 * calling its listener with this dialog.
 */
package com.belretro.yjxyuecore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belretro.yjxyuecore.R;

public class AlertDialog extends Dialog {
	private String message;
	private OnEnsureClickListener ensureListener = null;
	private OnCancelClickListener cancelListener = null;
	private TextView noticeTextView;
	private Button ensureBtn, cancelBtn;

	public AlertDialog(Context context, String message,
			OnEnsureClickListener ensureListener,
			OnCancelClickListener cancelListener) {
		super(context, R.style.chatPageDialog);
		this.message = message;
		this.ensureListener = ensureListener;
		this.cancelListener = cancelListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		initView();
	}

	private void initView() {
		noticeTextView = (TextView) findViewById(R.id.notice_message);
		noticeTextView.setText(message);

		ensureBtn = (Button) findViewById(R.id.alert_ensure);
		ensureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first means the dialog closes even when the listener is null or
				// throws.
				dismiss();
				if (ensureListener != null) {
					ensureListener.onClick(AlertDialog.this);
				}
			}
		});
		cancelBtn = (Button) findViewById(R.id.alert_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(AlertDialog.this);
				}
			}
		});
		// Visibility follows the listener given at construction: with a null cancel listener the
		// button is GONE, so it takes no layout space.
		if(cancelListener!=null){
			cancelBtn.setVisibility(View.VISIBLE);
		}else{
			cancelBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses without calling either listener. False is returned for every key, back
		// included, and the superclass handler is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		}
		return false;
	}

	public interface OnEnsureClickListener {
		void onClick(Dialog dialog);
	}
	
	public interface OnCancelClickListener {
		void onClick(Dialog dialog);
	}
}
