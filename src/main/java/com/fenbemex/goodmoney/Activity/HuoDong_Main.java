/*
 * Shows campaigns in four tabs: the first two fetch paged campaign lists from the server, and the
 * last two show fixed promotional text. A refresh or load-more runs requestData on a worker
 * thread, which posts the server's hex-encoded protobuf reply to MessageHandler on the main
 * looper. The handler parses the reply with parseResponse and fills the one campaigns list that
 * both the list adapter and the grid adapter read. requestType and pageIndex are the shared state:
 * tabs set requestType, each request stamps it into its message, and replies for another type are
 * dropped. Tapping a campaign opens one of two screens, chosen by the campaign's type.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.main.MainActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Campaign;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CampaignReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CampaignRes;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.AutoListView;
import com.fenbemex.goodmoney.customView.GridViewInScroll;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动领奖
 */
public class HuoDong_Main extends BaseActivity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	/**
	 * Backing list shared by reference with both ListAdapter2 and GridAdapter. It is changed only
	 * inside MessageHandler, on the main thread, so clearing or refilling it changes what either
	 * view shows next time it redraws.
	 */
	private List<Campaign> campaigns = new ArrayList<Campaign>();
	
	/**
	 * switchTab maps tab indexes 0 to 3 onto values 1 to 4. The value is sent as the request type
	 * and compared with each reply's arg1.
	 */
	private int requestType = 1;//1限时 2热品 3奇袋
	private int pageIndex = 0;
	
	//返回按钮需要判断是否从main打开
	private boolean fromMain = false;

	ImageButton backButton;

	private AutoListView listView;//限时推荐
	RelativeLayout tab1Layout;
	TextView tab1Text;
	View line1;
	
	RelativeLayout tab2Layout;
	TextView tab2Text;
	View line2;
	
	RelativeLayout tab3Layout;
	TextView tab3Text;
	View line3;
	
	RelativeLayout tab4Layout;
	TextView tab4Text;
	View line4;
	
	ScrollView hotProductScroll;
	
	GridViewInScroll gridView;//热品
	Button feedbackButton;
	
	LinearLayout qidaiLayout;
	ImageView topImage;
	TextView qidaiText;
	
	RelativeLayout guide1Layout;
	LinearLayout click1Layout;
	RelativeLayout guide2Layout;
	LinearLayout click2Layout;
	
	// 消息队列
	private Handler handler;
	private ListAdapter2 listAdapter;
	GridAdapter gridAdapter;
	WaitingDialog loadingDialog;
	
	AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getIntent is already valid here, so fromMain is known before any listener that reads it
		// is created.
		readExtras();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huodong_main);
		
		// 初始化参数
		loadingDialog = new WaitingDialog(this);

		// 设置顶部返回按钮
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		// A screen opened from the main screen starts MainActivity again before finishing;
		// otherwise it just finishes. onKeyDown applies the same rule to the hardware back key.
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(fromMain) {
					startActivity(new Intent(HuoDong_Main.this, MainActivity.class));
				}
				HuoDong_Main.this.finish();
			}
		});

		tab1Layout = (RelativeLayout)findViewById(R.id.rl1);
		tab1Text = (TextView)findViewById(R.id.tv1);
		line1 = findViewById(R.id.line1);
		
		tab2Layout = (RelativeLayout)findViewById(R.id.rl2);
		tab2Text = (TextView)findViewById(R.id.tv2);
		line2 = findViewById(R.id.line2);
		
		tab3Layout = (RelativeLayout)findViewById(R.id.rl3);
		tab3Text = (TextView)findViewById(R.id.tv3);
		line3 = findViewById(R.id.line3);

		tab4Layout = (RelativeLayout)findViewById(R.id.rl4);
		tab4Text = (TextView)findViewById(R.id.tv4);
		line4 = findViewById(R.id.line4);
		
		// All four tabs share tabClickListener, which tells them apart by view id.
		tab1Layout.setOnClickListener(tabClickListener);
		tab2Layout.setOnClickListener(tabClickListener);
		tab3Layout.setOnClickListener(tabClickListener);
		tab4Layout.setOnClickListener(tabClickListener);
		
		hotProductScroll = (ScrollView)findViewById(R.id.hotproduct_sc);
		gridView = (GridViewInScroll)findViewById(R.id.gridview);
		feedbackButton = (Button)findViewById(R.id.feedback_btn);
		feedbackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HuoDong_Main.this.startActivity(new Intent(HuoDong_Main.this, ClientService.class));
			}
		});
		
		// Both adapters are built over the same campaigns list, so whatever reply last filled it
		// is what either adapter renders.
		gridAdapter = new GridAdapter(this, campaigns);
		gridView.setAdapter(gridAdapter);
		
		topImage = (ImageView)findViewById(R.id.top_iv);
		qidaiText = (TextView)findViewById(R.id.qidai_tv);
		qidaiLayout = (LinearLayout)findViewById(R.id.qidai_ll);
		
		listView = (AutoListView)findViewById(R.id.lstv);
		listAdapter = new ListAdapter2(this, campaigns);
		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		
		//引导页
		guide1Layout = (RelativeLayout)findViewById(R.id.guide1_rl);
		click1Layout = (LinearLayout)findViewById(R.id.click1_ll);
		guide2Layout = (RelativeLayout)findViewById(R.id.guide2_rl);
		click2Layout = (LinearLayout)findViewById(R.id.click2_ll);
		
		click1Layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				guide1Layout.setVisibility(View.GONE);
				guide2Layout.setVisibility(View.VISIBLE);
			}
		});
		
		click2Layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				guide2Layout.setVisibility(View.GONE);
			}
		});
		
		// The guide appears once. The flag is stored as soon as the guide is shown, not when the
		// user taps through it, so leaving mid-guide still counts as seen.
		if(!UserPreferences.isWeakGuide("huodong")) {
			guide1Layout.setVisibility(View.VISIBLE);
			UserPreferences.setWeakGuide("huodong", true);
		}
		

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition resolves the row through the list's adapter and accounts for
				// any header rows the list adds, so position is not used directly on campaigns. A
				// campaign of type 0 opens ReceiveReward and any other type opens HuoDong_Detail;
				// both get the campaign under the extra key huodong.
				Campaign campaign = (Campaign)listView.getItemAtPosition(position);
				if(campaign.getType() == 0) {
					startActivity(new Intent(HuoDong_Main.this, ReceiveReward.class).putExtra("huodong", campaign));
				} else {
					startActivity(new Intent(HuoDong_Main.this, HuoDong_Detail.class).putExtra("huodong", campaign));
				}
			}
		});

		// The handler is bound to the main looper so that handleMessage, which touches views, runs
		// on the UI thread even though requestData posts from a worker thread. It must exist
		// before onRefresh, whose thread sends to it.
		Looper looper = Looper.getMainLooper();
		handler = new MessageHandler(looper);
		onRefresh();
	}

	private OnClickListener tabClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// switchTab runs first, so requestType already names the new tab before any refresh
			// request is built. After that, exactly one of the three content areas is left
			// visible.
			switch(v.getId()) {
			case R.id.rl1:
				switchTab(0);
				qidaiLayout.setVisibility(View.GONE);
				hotProductScroll.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				break;
			case R.id.rl2:
				switchTab(1);
				qidaiLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				hotProductScroll.setVisibility(View.VISIBLE);
				break;
			case R.id.rl3:
				switchTab(2);
				hotProductScroll.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				qidaiLayout.setVisibility(View.VISIBLE);
				// The third and fourth tabs show only fixed HTML text under the same top image,
				// and switchTab sends no request for them.
				topImage.setImageResource(R.drawable.lianghao_top);
				qidaiText.setText(Html.fromHtml("<font color='#EE2445'><big>额外收入</font></big><br><br>每单新品预售业务<br>店员将获得20-50元的额外收入<br>门店将获得300-1000元的额外收入<br><br>"
						+ "<font color='#EE2445'><big>乐享通特色</font></big><br><br>"
						+ "1.厂商直供预售货源<br>确认销售后再进货，无风险高利润<br>预售与官网同步，赚取更多利润<br><br>"
						+ "2.不惧电商竞争<br>厂商直供，货源充足稳定<br>官方进货价格，按官网价销售即有高额利润<br>无惧电商竞争"));
				break;
			case R.id.rl4:
				switchTab(3);
				hotProductScroll.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				qidaiLayout.setVisibility(View.VISIBLE);
				topImage.setImageResource(R.drawable.lianghao_top);
				qidaiText.setText(Html.fromHtml("<font color='#EE2445'><big>额外收入</font></big><br><br>每单号卡业务<br>店员将获得20-30元的额外收入<br>门店将获得100-200元的额外收入<br><br>"
						+ "<font color='#EE2445'><big>乐享通特色</font></big><br><br>"
						+ "1.三大运营商<br>乐享通合作联通、移动、电信三大运营商<br>供各位小伙伴自由选择<br><br>"
						+ "2.远程办理<br>线上远程办理号卡方便快捷"));
				break;
			default:
				break;
			}
		}
	};

	/*
	 * 请求限时热品数据
	 */
	@Override
	public void onRefresh() {
		// A refresh always restarts from page 0, and its reply replaces the shared list rather
		// than extending it.
		pageIndex = 0;
		requestData(0);
	}
	
	@Override
	public void onLoad() {
		// pageIndex is left unchanged here; requestData asks for the page after it, and the
		// handler advances the counter only when that reply passes the type check.
		requestData(1);
	}
	
	/**
	 * Turns the server's hex text into bytes and parses it as a CampaignRes, reparsing the same
	 * bytes for each field it reads. An exception from decoding or parsing is caught: the user
	 * sees a toast and an empty list is returned, so callers never receive null.
	 */
	private List<Campaign> parseResponse(String strResult) {
		List<Campaign> camList = new ArrayList<Campaign>();
		try {
			byte[] data = Ap.hexToBytes(strResult);

			int stat = CampaignRes.parseFrom(data).getStat();
			String mess = CampaignRes.parseFrom(data).getMess();
			
			Log.e("getHUODONG_BACK", "data======" + stat + " // mess======" + mess
					+ " // list.siz=====" + CampaignRes.parseFrom(data).getListList().size());

			// Only a stat equal to Ap.successCode yields campaigns. Ap.errorCode yields an empty list
			// with no message, Ap.loginExpiredCode sends the user to login, and any other stat
			// shows mess in a dialog, or a toast when mess is null or empty.
			if (stat == Ap.successCode) {
				// Copies each campaign of the reply into a new list, so the caller can clear the
				// shared list without touching the parsed reply.
				for(int i = 0; i < CampaignRes.parseFrom(data).getListList().size(); i++) {
					camList.add(CampaignRes.parseFrom(data).getListList().get(i));
				}
			} else if (stat == Ap.errorCode) {
				
			} else if (stat == Ap.loginExpiredCode) {
				Ap.kickToLogin();
			} else if (mess == null || "".equals(mess)) {
				AppUtils.showToast("暂无数据");
			} else {
				showMessageDialog(mess, false);
			}
		} catch(Exception ex) {
			AppUtils.showToast("暂无数据");
		}
		
		return camList;
	}

	/**
	 * 请求热门品活动数据，并发送消息
	 */
	private void requestData(final int what) {
		// With no network nothing is sent. The list's refresh and load-more states are ended at
		// once, and a dialog offers the network settings.
		if (Ap.isNetworkAvailable()) {
			// The request runs on a new thread because the HTTP post blocks. Each path through the
			// try and the catch ends by sending one message to handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						CampaignReq.Builder builder = CampaignReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						builder.setType(requestType);
						// Example: after a refresh pageIndex is 0, so a load-more asks for page 1.
						// Once that reply is handled pageIndex becomes 1, and the next load-more
						// asks for page 2.
						builder.setPage(what == 1 ? pageIndex + 1 : pageIndex);

						byte[] sendData = builder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl)
										+ getString(R.string.inter_gethuodong),
								sendData);

						Log.e("getHuoDong", "strResult=====" + strResult);

						// A null or empty reply is reported as message 9, the failure case, with
						// no request type attached.
						if (strResult == null || "".equals(strResult)) {
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							handler.sendMessage(message);
						} else {
							Message message = Message.obtain();
							// what keeps 0 for a refresh and 1 for a load-more. arg1 records the
							// type this request was built with, which the handler compares with
							// the tab now shown.
							message.what = what;
							message.arg1 = builder.getType();
							message.obj = strResult;
							handler.sendMessage(message);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e("HuoDong_Main", "getHuoDong异常==" + ex.getLocalizedMessage());
						Message message = Message.obtain();
						message.what = 9;
						message.obj = "";
						handler.sendMessage(message);
					}
				}
			}).start();
			
		} else {
			listView.refreshTimeNow();
			listView.onLoadComplete();
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * Dispatches on what: 0 replaces the shared list, 1 appends a page, and 9 ends the pending
	 * refresh or load and shows a no-data toast.
	 */
	class MessageHandler extends Handler {
		
		public MessageHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					List<Campaign> temp = new ArrayList<Campaign>();
					// Parsing happens before the type check, so its toast, dialog or login
					// redirect still appears for a reply whose tab is no longer shown.
					temp = parseResponse(msg.obj.toString());
					
					// The refresh state ends here, before the type check, so even a dropped reply
					// closes it.
					listView.refreshTimeNow();
					// A reply for a tab the user has since left is dropped, so it neither refills
					// the shared list nor shows it in the other tab's view.
					if(msg.arg1 != requestType) {
						break;
					}
					campaigns.clear();
					campaigns.addAll(temp);
					
					switch(requestType) {
					case 1:
						// The limited-time list is hidden when the reply is empty and shown
						// otherwise. The number of items received is passed to setResultSize.
						if(temp.size() > 0) {
							listView.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.GONE);
						}
						
						listView.setResultSize(temp.size());
						listAdapter.notifyDataSetChanged();
						
						break;
					case 2:
						// The grid is hidden on an empty reply, and its adapter is notified only
						// when there are items.
						if(temp.size() > 0) {
							gridView.setVisibility(View.VISIBLE);
							gridAdapter.notifyDataSetChanged();
						} else {
							gridView.setVisibility(View.GONE);
						}
						
						break;
					// For types 3 and 4 the shared list is still replaced, but no view is updated,
					// since those tabs show fixed text.
					case 3:
						break;
					case 4:
						break;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 1:
				try {
					List<Campaign> temp = new ArrayList<Campaign>();
					temp = parseResponse(msg.obj.toString());
					
					// The load-more state ends before the type check, so a dropped reply does not
					// leave it pending.
					listView.onLoadComplete();
					if(msg.arg1 != requestType) {
						break;
					}
					
					// The page is appended rather than replacing the list. An empty page,
					// including one from a reply that failed to parse, still advances pageIndex by
					// one.
					campaigns.addAll(temp);
					// The page counter is the last page shown: onRefresh resets it to 0, a load-more
					// asks for the next page and the counter advances when that response is handled.
					pageIndex = pageIndex + 1;
					
					listView.setResultSize(temp.size());
					listAdapter.notifyDataSetChanged();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 9:
				// The failed refresh or load-more still ends, so the list takes the next one.
				listView.refreshTimeNow();
				listView.onLoadComplete();
				AppUtils.showToast("暂无数据");
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Item
	 */
	private class ViewHolder {

		/**
		 * Holds the three views of one list row, so getView looks them up once per inflated row
		 * and finds them again through the row's tag.
		 */
		public ImageView picture;
		public TextView title, time;
	}

	/**
	 * Row adapter for the limited-time list over the shared campaigns list it is given; every row
	 * reports id 0.
	 */
	public class ListAdapter2 extends BaseAdapter {
		private ViewHolder viewHolder;
		private List<Campaign> campaigns;
		private Context c;

		public ListAdapter2(Context c, List<Campaign> campaigns) {
			this.campaigns = campaigns;
			this.c = c;
		}

		@Override
		public int getCount() {
			return campaigns.size();
		}

		@Override
		public Object getItem(int position) {
			return campaigns.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when the list offers no recycled view, and a recycled view
			// carries its ViewHolder as its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				LayoutInflater inflater = (LayoutInflater) c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.huodonglist_item, null);

				viewHolder.picture = (ImageView) convertView
						.findViewById(R.id.pic);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.time);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Every call rebinds the image, title and dates, so a recycled row never keeps the
			// previous campaign's content.
			Glide.with(getApplicationContext()).load(campaigns.get(position).getLpic())
					.into(viewHolder.picture);
			viewHolder.title.setText("活动：" + campaigns.get(position).getName());
			
			String time = campaigns.get(position).getStime();
			String endTime = campaigns.get(position).getEtime();
			
			// Start and end keep only the text before the first space, dropping a time part; a
			// value with no space is shown whole. Example: start "D T" and end "E U" are shown as
			// "D - E".
			if(time.contains(" ")) {
				time = time.split(" ")[0];
			}
			
			if(endTime.contains(" ")) {
				endTime = endTime.split(" ")[0];
			}
			
			time = time+ " - " + endTime;
			viewHolder.time.setText("活动时间：" + time);

			return convertView;
		}
	}
	
	/**
	 * Cell adapter for the hot-products grid over the same shared list; each cell's id is its
	 * position.
	 */
	public class GridAdapter extends BaseAdapter {
		
		private List<Campaign> campaigns;
		private LayoutInflater inflater;
		
		public GridAdapter(Context context, List<Campaign> campaigns) {
			this.campaigns = campaigns;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return campaigns.size();
		}
		
		@Override
		public Object getItem(int position) {
			return campaigns.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if (inflater != null) {
				// A new cell is inflated on every call and convertView is never reused, so each
				// cell gets fresh views and a click listener bound to its own position.
				convertView = inflater.inflate(R.layout.hotproduct_griditem, null);

				TextView t = (TextView) convertView.findViewById(R.id.tv);
				ImageView img = (ImageView) convertView.findViewById(R.id.iv);
				
				t.setText(campaigns.get(position).getName());
				Glide.with(getApplicationContext()).load(campaigns.get(position).getLpic()).into(img);
				
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Grid taps route like list taps, except that HuoDong_Detail also receives
						// isNewRecom set to true.
						if(GridAdapter.this.campaigns.get(position).getType() == 0) {
							startActivity(new Intent(HuoDong_Main.this, ReceiveReward.class).putExtra("huodong", GridAdapter.this.campaigns.get(position)));
						} else {
							startActivity(new Intent(HuoDong_Main.this, HuoDong_Detail.class).putExtra("huodong", GridAdapter.this.campaigns.get(position)).putExtra("isNewRecom", true));
						}
					}
				});
				
				view = convertView;
			}
			
			return view;
		}
	}
	
	/**
	 * Maps tab indexes 0 to 3 onto requestType 1 to 4, highlights that tab's text and underline,
	 * and greys the others. Any index other than 0, 1 or 2 falls into the last branch and selects
	 * type 4. Only indexes 0 and 1 call onRefresh; for 2 and 3 no request is sent.
	 */
	private void switchTab(int index) {
		if(index == 0) {
			requestType = 1;
			tab1Text.setTextColor(getResources().getColor(R.color.white));
			line1.setVisibility(View.VISIBLE);
			
			tab2Text.setTextColor(getResources().getColor(R.color.grey));
			line2.setVisibility(View.GONE);
			
			tab3Text.setTextColor(getResources().getColor(R.color.grey));
			line3.setVisibility(View.GONE);
			
			tab4Text.setTextColor(getResources().getColor(R.color.grey));
			line4.setVisibility(View.GONE);
			
			onRefresh();
		} else if (index == 1) {
			requestType = 2;
			tab1Text.setTextColor(getResources().getColor(R.color.grey));
			line1.setVisibility(View.GONE);
			
			tab2Text.setTextColor(getResources().getColor(R.color.white));
			line2.setVisibility(View.VISIBLE);
			
			tab3Text.setTextColor(getResources().getColor(R.color.grey));
			line3.setVisibility(View.GONE);
			
			tab4Text.setTextColor(getResources().getColor(R.color.grey));
			line4.setVisibility(View.GONE);
			
			onRefresh();
		} else if (index == 2) {
			requestType = 3;
			tab1Text.setTextColor(getResources().getColor(R.color.grey));
			line1.setVisibility(View.GONE);
			
			tab2Text.setTextColor(getResources().getColor(R.color.grey));
			line2.setVisibility(View.GONE);
			
			tab3Text.setTextColor(getResources().getColor(R.color.white));
			line3.setVisibility(View.VISIBLE);
			
			tab4Text.setTextColor(getResources().getColor(R.color.grey));
			line4.setVisibility(View.GONE);
		} else {
			requestType = 4;
			tab1Text.setTextColor(getResources().getColor(R.color.grey));
			line1.setVisibility(View.GONE);
			
			tab2Text.setTextColor(getResources().getColor(R.color.grey));
			line2.setVisibility(View.GONE);
			
			tab3Text.setTextColor(getResources().getColor(R.color.grey));
			line3.setVisibility(View.GONE);
			
			tab4Text.setTextColor(getResources().getColor(R.color.white));
			line4.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows msg in a custom dialog. With needSetting true, there is a network-settings button plus
	 * a cancel button; with false, there is a single confirm button. The dialog is kept in the
	 * dialog field, which the button listeners dismiss.
	 */
	private void showMessageDialog(String msg, final boolean needSetting) {
		// A reply that lands after the user left the screen shows nothing: its window is gone.
		if(isFinishing()) {
			return;
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		// The layout is set after show, because the dialog builds its own content when first shown
		// and would otherwise replace this one.
		window.setContentView(R.layout.messagedialog);
		
		TextView mes = (TextView)window.findViewById(R.id.content_tv);
		mes.setText(msg);
		
		Button confirmButton = (Button)window.findViewById(R.id.confirm_btn);
		Button cancleButton = (Button)window.findViewById(R.id.cancle_btn);
		
		if(needSetting) {
			cancleButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		} else {
			cancleButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(needSetting) {
					dialog.dismiss();
					Ap.openNetworkSettings(HuoDong_Main.this);
				} else {
					dialog.dismiss();
				}
			}
		});
		
		cancleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same rule as the title-bar back button: MainActivity
		// is started again when fromMain is set, then the screen finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(fromMain) {
				startActivity(new Intent(HuoDong_Main.this, MainActivity.class));
			}

			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void readExtras() {
		Intent intent = getIntent();
		// fromMain stays false when the isMain extra is absent.
		fromMain = intent.getBooleanExtra("isMain", false);
	}
}
