/*
 * Shows the caifu_detail layout with a title-bar back button that finishes the activity.
 */
package com.fenbemex.goodmoney.Activity.userless;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.dialog.WaitingDialog;

public class CaiFu_Detail extends BaseActivity {
	ImageButton backButton;
	WaitingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caifu_detail);
		// The waiting dialog is built here and bound to this activity, but nothing in this class
		// shows it.
		loadingDialog = new WaitingDialog(this);
		// 返回键
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaiFu_Detail.this.finish();
			}
		});
	}

	AlertDialog dialog;

}
