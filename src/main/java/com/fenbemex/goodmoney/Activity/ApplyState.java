/*
 * Shows the outcome of a store application using the "state" and "role" extras. State 0 shows the
 * pending image and text and hides the action button; any other state shows the failed image with
 * a retry button. Retry opens StoreRegist when role is 0, or ApplyJoin otherwise, and finishes
 * this screen.
 */
package com.fenbemex.goodmoney.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.UserPreferences;

public class ApplyState extends BaseActivity
{
	
	ImageButton backButton;
	
	ImageView statusImage;
	
	TextView statusText;
	
	Button actionButton;
	
	private RelativeLayout titleBar;
	
	private TextView titleText;

	//当前状态码，用于申请状态的显示
	private int stateCode=0;
	
	//当前角色码，用于申请状态按钮点击判断
	private int roleCode =0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Only reads the intent, so it can run before super.onCreate and setContentView.
		loadIntentExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applystate);
		
		// Has to follow setContentView, since the title views are looked up in the inflated
		// layout.
		initTitleViews();
		
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		statusText=(TextView)findViewById(R.id.text);
		statusImage = (ImageView) findViewById(R.id.iv);
		actionButton=(Button)findViewById(R.id.btn);
	
		if(stateCode==0)
		{
			statusImage.setImageResource(R.drawable.applying);
			statusText.setText("申请已提交，审核时间为1~3个工作日，请耐心等待");
			actionButton.setVisibility(View.GONE);
		}
		else
		{
			statusImage.setImageResource(R.drawable.applyfailed);
			statusText.setText("");
			actionButton.setVisibility(View.VISIBLE);
		}
		
		// User states 2 and 4 set the same title; any other state keeps the layout's own title.
		if(UserPreferences.getUserState()==2)
		{
			titleText.setText("店铺信息");
		}
		else if(UserPreferences.getUserState()==4)
		{
			titleText.setText("店铺信息");
		}
		
		//重试动作
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A missing "role" extra defaults to 0, so such intents retry through StoreRegist.
				if(roleCode ==0)
				{
					Intent i=new Intent(ApplyState.this,StoreRegist.class);
					startActivity(i);
					finish();
				}
				else
				{
					Intent i=new Intent(ApplyState.this,ApplyJoin.class);
					startActivity(i);
					finish();
				}
				
			}
		});
		
	}


	private void loadIntentExtras()
	{
		// Both extras default to 0, so an intent without them shows the pending view.
		stateCode=this.getIntent().getIntExtra("state", 0);
		roleCode = this.getIntent().getIntExtra("role", 0);
	}
	
	private void initTitleViews()
	{
		titleText = (TextView) findViewById(R.id.store_title);
		titleBar = (RelativeLayout) findViewById(R.id.titlebar);
	}
	
}
