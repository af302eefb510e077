/*
 * Displays one message received as the "title", "time", "pic" and "content" intent extras, as sent
 * by the rows in MsgActivity. readIntentExtras copies them into fields before super.onCreate runs,
 * and onCreate then fills the views. A null or empty pic hides the image; any other value is
 * loaded by Glide.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.R;

public class MsgDetail extends BaseActivity{
	ImageButton backButton;
	
	TextView titleText,timeText,contentText;
	ImageView picImage;
	private String title="",time="";
	private String pic="";
	private String content="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		readIntentExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgdetail);
		
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MsgDetail.this.finish();
			}
			
		});
		
		titleText=(TextView)findViewById(R.id.title_tv);
		timeText=(TextView)findViewById(R.id.time_tv);
		picImage=(ImageView)findViewById(R.id.pic_iv);
		contentText=(TextView)findViewById(R.id.content_tv);
		
		//显示内容
		titleText.setText(title);
		timeText.setText(time);
		if(pic==null||"".equals(pic))
		{
			picImage.setVisibility(View.GONE);
		}
		else
		{
			picImage.setVisibility(View.VISIBLE);
			Glide.with(getApplicationContext())
			.load(pic)
			.into(picImage);
		}

		contentText.setText(content);
	}
	private void readIntentExtras()
	{
		// getStringExtra returns null for a missing key, which replaces the empty-string defaults.
		// The pic check in onCreate handles null.
		title=getIntent().getStringExtra("title");
		time=getIntent().getStringExtra("time");
		pic=getIntent().getStringExtra("pic");
		content=getIntent().getStringExtra("content");
	}

}
