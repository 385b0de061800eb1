/*
 * Logout confirmation dialog inflated from logout_dialog with the chatPageDialog style. Cancel and
 * the back key only dismiss it. Ensure calls the listener but does not dismiss, so the listener
 * must close the Dialog it receives.
 */
package com.belretro.yjxyuecore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.belretro.yjxyuecore.R;

public class LogoutDialog extends Dialog {
	private OnEnsureClickListener listener;
	private Button ensureBtn,cancelBtn;
	
	public LogoutDialog(Context context,OnEnsureClickListener listener) {
		super(context, R.style.chatPageDialog);
		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_dialog);
		initView();
	}
	
	private void initView(){
		cancelBtn=(Button) findViewById(R.id.logout_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ensureBtn=(Button) findViewById(R.id.logout_ensure);
		ensureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener, ensure does nothing and the dialog stays open.
				if(listener!=null){
					listener.onClick(LogoutDialog.this);
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			dismiss();
		}
		return false;
	}
	
	public interface OnEnsureClickListener{
		void onClick(Dialog dialog);
	}
}
