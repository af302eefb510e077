/*
 * Dialog-styled screen that edits a nickname: it pre-fills the "name" extra it was started with
 * and, on confirm, returns the typed text to the caller as result code 1 under the same "name"
 * key.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;

/**
 * 
 * 修改昵称弹出框
 */
public class InputNickName extends BaseActivity {

	// 控件
	EditText nickNameEdit;
	Button confirmButton;
	Button cancelButton;

	private String nickName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 意图传递数据
		readIntentName();

		super.onCreate(savedInstanceState);
		// 窗口无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inputnickname);

		nickNameEdit = (EditText) findViewById(R.id.et);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		cancelButton = (Button) findViewById(R.id.cancle_btn);

		// 设置默认名称
		if (!"".equals(nickName)) {
			nickNameEdit.setText(nickName);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field keeps the screen open and shakes it; any non-empty text, even
				// spaces, is accepted.
				if (nickNameEdit.length() == 0) {
					ToastUtils.showToast("请输入昵称");
					Ap.shakeView(nickNameEdit);
				} else {
					// Reuses the launching intent as result data, so its other extras go back too
					// and "name" is overwritten.
					setResult(
							1,
							getIntent().putExtra("name",
									nickNameEdit.getText().toString()));
					finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 
	 * 意图传递数据
	 */
	private void readIntentName() {
		nickName = getIntent().getStringExtra("name");
	}

}
