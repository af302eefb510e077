/*
 * Shows a withdrawal receipt with the current time, the amount in yuan and the same figure as
 * wealth spent, all taken from the "point" extra that TiXian sends. Confirm opens MainActivity,
 * and back closes this screen.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.dialog.WaitingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TiXianSuccess extends BaseActivity {
	TextView dateText;
	TextView priceText;
	TextView pointText;
	Button confirmButton;
    ImageButton backButton;
    WaitingDialog loadingDialog;
    AlertDialog dialog;
    private String pointValue="";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Reads the extra before super.onCreate; getIntent is already set by then, and pointValue
    	// must be filled before the texts below are built.
    	loadPointFromIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tixiansuccess);
        //创建加载框
        loadingDialog = new WaitingDialog(this);
        //返回
        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TiXianSuccess.this.finish();
			}
        });
        
        dateText =(TextView)findViewById(R.id.date_tv);
        priceText = (TextView)findViewById(R.id.price_tv);
        pointText = (TextView)findViewById(R.id.point_tv);
        // Uses the device clock at the moment the screen opens, not a time from the server.
        String mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        dateText.setText("提现日期："+mDate);
        // The amount is shown with ".00" appended, so "500" reads as ￥500.00.
        priceText.setText("提现金额：￥"+pointValue+".00");
        pointText.setText("消耗财富值："+pointValue);
        confirmButton=(Button)findViewById(R.id.confirm_btn);        
        confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//点击确定
				startActivity(new Intent(TiXianSuccess.this,MainActivity.class));
			}        	
        });
    }
    private void loadPointFromIntent() {
		pointValue = this.getIntent().getStringExtra("point");
	}
}
