/*
 * Displays a paged list of wealth records with three filter tabs. Each request runs on a
 * background thread. It builds a protobuf WealthReq from the stored user id and token, posts it,
 * and sends the hex response string to the handler. The handler decodes it on the main thread and
 * either replaces the shared list (refresh) or appends to it (load more). The adapter holds the
 * same list object as the activity field, so the list is changed in place and then followed by
 * notifyDataSetChanged. The active filter is kept in currentTab, so pull-to-refresh and load-more
 * reuse it.
 */
package com.fenbemex.goodmoney.Activity.userless;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.AutoListView;

import java.util.ArrayList;
import java.util.List;

public class CaiFuList extends BaseActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener {
	private AutoListView listView;
	private CaiFuListAdapter adapter;
	/**
	 * Shared with the adapter by reference. It is only cleared and appended to, never reassigned,
	 * so the adapter always sees the current rows.
	 */
	private List<EasyMoneyBuffer.Detail> detailList = new ArrayList<EasyMoneyBuffer.Detail>();
	/**
	 * Server request type, reused by onRefresh and onLoad. The tab listener sets it before each
	 * tab request.
	 */
	private int currentTab = 0;// 0：全部；1：体现；2：收入

	ImageButton backButton;

	RelativeLayout allTab, incomeTab, withdrawTab;
	View allLine, incomeLine, withdrawLine;
	TextView allText, incomeText, withdrawText;
	TextView noDataText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caifulist);
		// 返回键
		backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaiFuList.this.finish();
			}
		});
		// 初始化字段
		allTab = (RelativeLayout) findViewById(R.id.all_rl);
		allLine = findViewById(R.id.all_line);
		incomeTab = (RelativeLayout) findViewById(R.id.income_rl);
		incomeLine = findViewById(R.id.income_line);
		withdrawTab = (RelativeLayout) findViewById(R.id.tixian_rl);
		withdrawLine = findViewById(R.id.tixian_line);
		// === 选择状态==
		allTab.setOnClickListener(tabClickListener);
		incomeTab.setOnClickListener(tabClickListener);
		withdrawTab.setOnClickListener(tabClickListener);

		allText = (TextView) findViewById(R.id.all_tv);
		incomeText = (TextView) findViewById(R.id.income_tv);
		withdrawText = (TextView) findViewById(R.id.tixian_tv);
		noDataText = (TextView) findViewById(R.id.nodata_tv);

		listView = (AutoListView) findViewById(R.id.lstv);
		adapter = new CaiFuListAdapter(this, detailList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		// 获取数据
		loadFirstPage();
	}

	/**
	 * Runs from onCreate while currentTab is still 0, so the first screen requests all records as
	 * page 1.
	 */
	private void loadFirstPage() {
		// 刷新全部
		requestWealth(currentTab, 0);
	}

	@Override
	public void onRefresh() {
		requestWealth(currentTab, 0);

	}

	@Override
	public void onLoad() {
		// Passes indexType 1, which asks for the next page and makes the handler append rather
		// than replace.
		requestWealth(currentTab, 1);
	}

	// 获取财富记录
	private void requestWealth(final int type, final int indexType) {
		// type is the server filter. indexType is 0 for refresh and 1 for load-more, and it comes
		// back as the message code so the handler knows whether to replace or append.
		if (Ap.isNetworkAvailable()) {
			noDataText.setVisibility(View.GONE);
			// 刷新取第一页，加载更多取下一页
			final int page = indexType == 0 ? 1 : detailList.size() / AutoListView.pageSize + 1;
			// The page number comes from the rows already held. With a page size of 10 and 20 rows
			// loaded, load-more asks for page 3. A partial page such as 25 rows also gives page 3,
			// so that page is requested again.
			new Thread(new Runnable() {
				public void run() {
					try {
						EasyMoneyBuffer.WealthReq.Builder builder = EasyMoneyBuffer.WealthReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						builder.setType(type);
						builder.setPage(page);

						byte[] bytes = builder.build().toByteArray();
						// This is a blocking HTTP call, which is why it runs off the main thread.
						// The response is a hex string that the handler turns back into bytes.
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getwealth), bytes);
						Log.e("getWealth", "strResult=====" + strResult);
						// 接口返回null或空字符
						if ("".equals(strResult) || strResult == null) {
							Message message = Message.obtain();
							// Code 9 marks an empty response or any exception. The handler then
							// ends both refresh and load-more without touching the list.
							message.what = 9;
							message.obj = "";
							handler.sendMessage(message);
						} else {// 接口返回结果正常
							Message message = Message.obtain();
							message.what = indexType;
							message.obj = strResult;
							handler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("CAIFULIST", "getWealth 异常==" + e.getLocalizedMessage());
						Message message = Message.obtain();
						message.what = 9;
						message.obj = "";
						handler.sendMessage(message);
					}
				}
			}).start();
		} else {
			// With no network nothing is requested, so the refresh header and the load-more footer
			// are ended here instead of in the handler.
			listView.refreshTimeNow();
			listView.onLoadComplete();
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}

	}

	/**
	 * Created on the main thread, so it runs on the main looper and may touch views and the shared
	 * list. Decoding fills a local list that shadows the field, and the field changes only in the
	 * switch below.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			List<EasyMoneyBuffer.Detail> detailList = new ArrayList<EasyMoneyBuffer.Detail>();
			try {
				// Any parse failure is swallowed, including on the code-9 path, and leaves the
				// local list empty. The switch still runs, so the loading indicators are always
				// ended.
				byte[] bytes = Ap.hexToBytes(msg.obj.toString());
				int stat = EasyMoneyBuffer.WealthRes.parseFrom(bytes).getStat();
				String mess = EasyMoneyBuffer.WealthRes.parseFrom(bytes).getMess();
				Log.e("getWealth_BACK", "data======" + stat + " // mess======" + mess + " // list.siz=====" + EasyMoneyBuffer.WealthRes.parseFrom(bytes).getListList().size());

				if (stat == Ap.successCode) { // 获取财富接口成功
					for (int i = 0; i < EasyMoneyBuffer.WealthRes.parseFrom(bytes).getListList().size(); i++) {
						detailList.add(EasyMoneyBuffer.WealthRes.parseFrom(bytes).getListList().get(i));
					}
				} else if (stat == Ap.errorCode) {// 获取财富失败
				} else if (stat == Ap.loginExpiredCode) {
					// After the login redirect the switch below still runs and applies the empty
					// result to the list.
					Ap.kickToLogin();
				} else if (mess != null && !"".equals(mess)) {// 返回的是信息
					showMessageDialog(mess, false);
				}
			} catch (Exception e) {
			}

			switch (msg.what) {
			// On refresh the contents are replaced in place, and the screen switches between the
			// list and the no-data text.
			case 0: {
				listView.refreshTimeNow();
				CaiFuList.this.detailList.clear();
				CaiFuList.this.detailList.addAll(detailList);
				if (CaiFuList.this.detailList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					noDataText.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					noDataText.setVisibility(View.VISIBLE);
				}
			}
				break;
			case 1: {// onload
				listView.onLoadComplete();
				// On load-more an empty page leaves the list unchanged, and the no-data text is
				// not shown.
				CaiFuList.this.detailList.addAll(detailList);
			}
				break;
			case 9: {
				Log.e("", "异常ERRORROORRORORORORORROROROROROROR");
				// 刷新、加载更多都到此结束
				listView.refreshTimeNow();
				listView.onLoadComplete();
				AppUtils.showToast("暂无数据");
			}
				break;
			default:
				break;
			}
			// Passes the row count of this response only, not the total held in the field.
			listView.setResultSize(detailList.size());
			adapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// currentTab holds the server type, while selectTab takes a display index. Tapping
			// withdraw stores 1 and calls selectTab(2), which highlights withdraw and requests
			// type 1. Tapping income stores 2 and calls selectTab(1), which requests type 2.
			switch (v.getId()) {
			case R.id.all_rl:
				currentTab = 0;
				selectTab(0);
				break;
			case R.id.tixian_rl:
				currentTab = 1;
				selectTab(2);
				break;
			case R.id.income_rl:
				currentTab = 2;
				selectTab(1);
				break;
			default:
				break;
			}

		}
	};

	// 切换选择栏选择
	private void selectTab(int tabType) {
		// Marks the chosen tab with its underline and red 17sp text and greys the others at 15sp.
		// It then refreshes page 1 for the matching server type.
		if (tabType == 0) {// 全部
			allLine.setVisibility(View.VISIBLE);
			incomeLine.setVisibility(View.GONE);
			withdrawLine.setVisibility(View.GONE);
			allText.setTextColor(Color.rgb(252, 87, 90));
			allText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			incomeText.setTextColor(Color.rgb(204, 204, 204));
			incomeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			withdrawText.setTextColor(Color.rgb(204, 204, 204));
			withdrawText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			requestWealth(0, 0);
		} else if (tabType == 1) {// 收入
			allLine.setVisibility(View.GONE);
			incomeLine.setVisibility(View.VISIBLE);
			withdrawLine.setVisibility(View.GONE);
			allText.setTextColor(Color.rgb(204, 204, 204));
			allText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			incomeText.setTextColor(Color.rgb(252, 87, 90));
			incomeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			withdrawText.setTextColor(Color.rgb(204, 204, 204));
			withdrawText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			requestWealth(2, 0);
		} else if (tabType == 2) {// 体现
			allLine.setVisibility(View.GONE);
			incomeLine.setVisibility(View.GONE);
			withdrawLine.setVisibility(View.VISIBLE);
			allText.setTextColor(Color.rgb(204, 204, 204));
			allText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			incomeText.setTextColor(Color.rgb(204, 204, 204));
			incomeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			withdrawText.setTextColor(Color.rgb(252, 87, 90));
			withdrawText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			requestWealth(1, 0);
		}
	}

	/**
	 * 自定义的消息对话框
	 */
	AlertDialog dialog;

	private void showMessageDialog(String message, final boolean isNetwork) {
		// The custom messagedialog layout is set on the window after show(), replacing the default
		// dialog content.
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView contentView = (TextView) window.findViewById(R.id.content_tv);
		contentView.setText(message);
		Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
		Button cancelButton = (Button) window.findViewById(R.id.cancle_btn);
		// With isNetwork true, confirm opens network settings and cancel is shown; with false, a
		// single confirm just dismisses.
		if (isNetwork) {
			cancelButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		} else {
			cancelButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetwork) {
					dialog.dismiss();
					Ap.openNetworkSettings(CaiFuList.this);
				} else {
					dialog.dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Binds the list passed in, which is the activity's detailList, so it reflects in-place
	 * changes once notified.
	 */
	public class CaiFuListAdapter extends BaseAdapter {
		private List<EasyMoneyBuffer.Detail> details;
		private Context context;

		private ViewHolder holder;

		public CaiFuListAdapter(Context context, List<EasyMoneyBuffer.Detail> details) {
			super();
			this.details = details;
			this.context = context;
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				// New rows inflate caifulist_item and keep their three text views in the tag, so
				// recycled views skip the lookups.
				convertView = LayoutInflater.from(context).inflate(R.layout.caifulist_item, null);
				holder.desc = (TextView) convertView.findViewById(R.id.desc_tv);
				holder.date = (TextView) convertView.findViewById(R.id.date_tv);
				holder.money = (TextView) convertView.findViewById(R.id.money_tv);
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();
			EasyMoneyBuffer.Detail detail = details.get(position);
			holder.desc.setText(detail.getDesc());
			holder.date.setText(detail.getTime());
			// Detail type 1 gets a minus sign and any other type a plus. For example, type 1 with
			// wealth 50 reads -50 followed by 财富.
			holder.money.setText((detail.getType() == 1 ? "-" : "+") + detail.getWealth() + "财富");
			return convertView;
		}

		private class ViewHolder {
			TextView desc, date, money;

			public ViewHolder() {
			}
		}

	}
}
