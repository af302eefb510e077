/*
 * Shows a paged, pull-to-refresh list of ad-supplied apps or games, each with a reward figure and
 * a download or install button. Refresh and load-more fetch a page of package names and prices on
 * a worker thread and post the JSON to the main-thread handler. The handler parses it into
 * price-sorted AppModel rows, then issues a second request for titles, icons, download URLs and
 * categories, which fills the same shared appList in place. The adapter reads appList directly and
 * picks each row's button from install state, apk presence and stored download status. Every empty
 * reply, unreadable reply or exception ends in message 9.
 */
package com.fenbemex.goodmoney.Activity.touch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Model.AppModel;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.Service.AppDownloadService;
import com.fenbemex.goodmoney.Service.InstallService;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.AutoListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AutoListView calls onRefresh and onLoad through these two listener interfaces, so pull gestures
 * and scrolling to the end both end up in loadAds.
 */
public class AppList extends BaseActivity
		implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener{
	/**
	 * Filled from the intent extra "apptype", and null when that extra is absent. "app" selects
	 * the app title and row type 1. Any other value, null included, selects the game title and
	 * type 2. The value is also sent as adstype.
	 */
	private String appType="";
	ImageButton backButton;
	TextView titleText;
	TextView emptyText;
	private AppAdapter adapter;
	private AutoListView listView;
	/**
	 * The adapter is given this exact list object, so the handler's clear and addAll are what the
	 * rows show. Only the handler mutates it; worker threads read only its size for startNum.
	 */
	private List<AppModel> appList=new ArrayList<AppModel>();
	/**
	 * Set.add returns false for a package already present, so each installed package is reported
	 * through startDownload at most once per activity instance.
	 */
	private Set<String> reportedPacks=new HashSet<String>();//已向服务器报告过的已安装应用
	/**
	 * Holds the most recent message dialog; each showMessageDialog call replaces it, and the
	 * button listeners dismiss whatever it holds.
	 */
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// appType must be set before the title is chosen and before onRefresh sends it as adstype.
		readAppType();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText=(TextView)findViewById(R.id.title_tv);
		if("app".equals(appType)){
			titleText.setText("应用");
		}else{
			titleText.setText("游戏");
		}
		emptyText=(TextView)findViewById(R.id.nodata_tv);
		listView=(AutoListView)findViewById(R.id.lstv);
		// The adapter shares appList rather than a copy, so notifyDataSetChanged is enough after
		// the handler changes the list.
		adapter=new AppAdapter(AppList.this,appList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(AppList.this);
		listView.setOnLoadListener(AppList.this);
		// Same path as a pull-to-refresh: loadAds(0), which replaces the whole list.
		onRefresh();//第一次载入列表数据
	}

	/**
	 * what is 0 for a fresh page from offset 0, or 1 to append after the rows already loaded. A
	 * usable reply is posted with msg.what equal to what, so the handler knows whether to replace
	 * or append. A reply starting with "err" gets exactly one retry through reloadAds, which does
	 * not retry again.
	 */
	private void loadAds(final int what) {
		if(Ap.isNetworkAvailable()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						Map<String,String> params=new HashMap<String,String>();
						params.put("id", Ap.appId);
						params.put("timestamp", String.valueOf(System.currentTimeMillis()));
						// The token hashes the same timestamp string sent in the timestamp
						// parameter, so both values come from a single currentTimeMillis call.
						params.put("apiToken", Ap.md5(Ap.appId+Ap.appSecret+params.get("timestamp")));
						params.put("adstype", appType);
						params.put("ip", Ap.getIpAddress());
						params.put("phone_imei", Ap.getImei());
						params.put("mac_address", Ap.getMacAddress());
						params.put("phone_model", android.os.Build.MODEL);
						params.put("api_level", String.valueOf(android.os.Build.VERSION.SDK_INT));
						if(what==0){
							params.put("startNum", "0");
						}else{
							// Read on the worker thread. For example, with 30 rows loaded this
							// asks for the 30 rows starting at offset 30.
							params.put("startNum", String.valueOf(appList.size()));
						}
						params.put("count", "30");
						Log.e("getWanDouJia", "id"+Ap.appId+
								"timestamp"+String.valueOf(System.currentTimeMillis())+
								"apiToken"+Ap.md5(Ap.appId+Ap.appSecret+String.valueOf(System.currentTimeMillis()))+
								"adstype"+appType+
								"ip"+"=====" + Ap.getIpAddress()+" // "+
								"imei"+"=====" + Ap.getImei()+" // "+
								"mac"+"=====" + Ap.getMacAddress()+" // "+
								"model"+"=====" + android.os.Build.MODEL+" // "+
								"level"+"=====" + android.os.Build.VERSION.SDK_INT);
						String strResult=Ap.httpGet(getString(R.string.adserviceurl)+"adsCpc?", params);
						Log.e("getWanDouJia", "strResult" + "=====" + strResult);
						// "".equals(...) is safe on null, so the null check can come second
						// without risk of a NullPointerException.
						if(!"".equals(strResult) && strResult!=null){
							if(strResult.startsWith("err")){
								reloadAds(what);
							}else{
								Message msg= Message.obtain();
								msg.what=what;
								msg.obj=strResult;
								handler.sendMessage(msg);
							}
						}else{
							Message msg= Message.obtain();
							msg.what=9;
							msg.obj="";
							handler.sendMessage(msg);
						}
					}catch (Exception e){
						e.printStackTrace();
						Log.e("Applist", "getWanDouJia" + "异常==" + e.getLocalizedMessage());
						Message msg= Message.obtain();
						msg.what=9;
						msg.obj="";
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			// Offline: stop both the refresh and load-more indicators and report zero results,
			// then offer the network-settings dialog.
			listView.refreshTimeNow();
			listView.onLoadComplete();
			listView.setResultSize(0);
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * Rebuilds the request with a fresh timestamp and token. Any non-empty reply is posted, even
	 * another "err" one. parseAppList cannot read that as a JSON array, so it shows the toast and
	 * returns an empty list.
	 */
	private void reloadAds(final int what) {
		if(Ap.isNetworkAvailable()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						Map<String,String> params=new HashMap<String,String>();
						params.put("id", Ap.appId);
						params.put("timestamp", String.valueOf(System.currentTimeMillis()));
						params.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + params.get("timestamp")));
						params.put("adstype", appType);
						params.put("ip", Ap.getIpAddress());
						params.put("phone_imei", Ap.getImei());
						params.put("mac_address", Ap.getMacAddress());
						params.put("phone_model", android.os.Build.MODEL);
						params.put("api_level", String.valueOf(android.os.Build.VERSION.SDK_INT));
						if(what==0){
							params.put("startNum", "0");
						}else{
							params.put("startNum", String.valueOf(appList.size()));
						}
						params.put("count", "30");
						String strResult=Ap.httpGet(getString(R.string.adserviceurl)+"adsCpc?", params);
						Log.e("regetWanDouJia", "strResult" + "=====" + strResult);
						if(!"".equals(strResult) && strResult!=null){
							Message msg= Message.obtain();
							msg.what=what;
							msg.obj=strResult;
							handler.sendMessage(msg);
						}else{
							Message msg= Message.obtain();
							msg.what=9;
							msg.obj="";
							handler.sendMessage(msg);
						}
					}catch (Exception e){
						e.printStackTrace();
						Log.e("Applist", "regetWanDouJia" + " 异常==" + e.getLocalizedMessage());
						Message msg= Message.obtain();
						msg.what=9;
						msg.obj="";
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * appPacks is the comma-joined package list built by parseAppList. A usable reply becomes
	 * message 3, which fills in the rows already in appList. As with loadAds, an "err" reply gets
	 * one retry.
	 */
	private void loadAppInfo(final String appPacks) {
		if(Ap.isNetworkAvailable()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("id", Ap.appId);
						params.put("timestamp", String.valueOf(System.currentTimeMillis()));
						params.put("apiToken", Ap.md5(Ap.appId+Ap.appSecret+params.get("timestamp")));
						params.put("packageNames", appPacks);
						params.put("ip", Ap.getIpAddress());
						params.put("phone_imei", Ap.getImei());
						params.put("mac_address", Ap.getMacAddress());
						params.put("phone_model", android.os.Build.MODEL);
						params.put("api_level", String.valueOf(android.os.Build.VERSION.SDK_INT));
						params.put("pos", Ap.adPosition);
						String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsApp?", params);
						Log.e("getAppInfo", "strResult" + "=====" + strResult);
						if (!"".equals(strResult) && strResult != null) {
							if (strResult.startsWith("err")) {
								reloadAppInfo(appPacks);
							}else {
								Message msg = Message.obtain();
								msg.what = 3;
								msg.obj = strResult;
								handler.sendMessage(msg);
							}
						} else {
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Applist", "getAppInfo" + "异常==" + e.getLocalizedMessage());
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = "";
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * Same request as loadAppInfo with a new timestamp and token, and no further retry.
	 */
	private void reloadAppInfo(final String appPacks) {
		if(Ap.isNetworkAvailable()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("id", Ap.appId);
						params.put("timestamp", String.valueOf(System.currentTimeMillis()));
						params.put("apiToken", Ap.md5(Ap.appId + Ap.appSecret + params.get("timestamp")));
						params.put("packageNames", appPacks);
						params.put("ip", Ap.getIpAddress());
						params.put("phone_imei", Ap.getImei());
						params.put("mac_address", Ap.getMacAddress());
						params.put("phone_model", android.os.Build.MODEL);
						params.put("api_level", String.valueOf(android.os.Build.VERSION.SDK_INT));
						params.put("pos", Ap.adPosition);
						String strResult = Ap.httpGet(getString(R.string.adserviceurl)+"adsApp?", params);
						Log.e("getAppInfo", "strResult" + "=====" + strResult);
						if (!"".equals(strResult) && strResult != null) {
							Message msg = Message.obtain();
							msg.what = 3;
							msg.obj = strResult;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Applist", "regetAppInfo"+" 异常==" + e.getLocalizedMessage());
						Message msg = Message.obtain();
						msg.what = 9;
						msg.obj = "";
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there too. Codes: 0 replaces the list, 1 appends a page, 3 fills details
	 * by package name, 9 reports failure.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
				
				case 0:
					listView.refreshTimeNow();
					// Clearing first is what makes a refresh replace the list instead of extending
					// it. parseAppList also starts the details request, whose reply arrives later
					// as message 3.
					appList.clear();
					List<AppModel> newAppList0=new ArrayList<AppModel>();
					newAppList0=parseAppList(msg.obj.toString());
					appList.addAll(newAppList0);
					adapter.notifyDataSetChanged();
					if(appList.size()>0){
						listView.setVisibility(View.VISIBLE);
						emptyText.setVisibility(View.GONE);
					}else{
						listView.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
						listView.setResultSize(0);
						adapter.notifyDataSetChanged();
					}
					break;
					
				case 1:
					listView.onLoadComplete();
					List<AppModel> newAppList1=new ArrayList<AppModel>();
					newAppList1=parseAppList(msg.obj.toString());
					appList.addAll(newAppList1);
					adapter.notifyDataSetChanged();
					// A non-empty page leaves the result size to message 3. Only an empty page
					// reports zero here.
					if(newAppList1.size()==0) {
						listView.setResultSize(newAppList1.size());
						adapter.notifyDataSetChanged();
					}
					break;
					
				// Every returned item is matched against every row, so all rows with that package
				// are updated, including rows from earlier pages. A missing key throws and leaves
				// the remaining items unfilled. It also skips setResultSize and all impression
				// reports for this reply.
				case 3:
					try{
						JSONArray adsJsonArray=new JSONArray(msg.obj.toString());
						for(int i=0;i<adsJsonArray.length();i++){
							JSONObject itemJsonObject=adsJsonArray.getJSONObject(i);
							for(int j=0;j<appList.size();j++){
								if(appList.get(j).getPackName().equals(itemJsonObject.getString("packageName"))){
									appList.get(j).setName(itemJsonObject.getString("title"));
									appList.get(j).setPostShowUrl(itemJsonObject.getString("imprUrl"));
									appList.get(j).setPostStartDownloadUrl(itemJsonObject.getString("downloadStartUrl"));
									appList.get(j).setPostInstallFinishUrl(itemJsonObject.getString("installFinishUrl"));
									JSONObject iconsJsonObject=itemJsonObject.getJSONObject("icons");
									appList.get(j).setIcon(iconsJsonObject.getString("px256"));
									JSONArray downloadJsonArray=itemJsonObject.getJSONArray("apks");
									if(downloadJsonArray.length()>0){
										JSONObject itemDownloadObject=downloadJsonArray.getJSONObject(0);
										JSONObject apkDownloadObject=itemDownloadObject.getJSONObject("downloadUrl");
										// Html.fromHtml turns HTML entities in the URL back into
										// characters (for example &amp; into &), and ""+ turns the
										// Spanned result into a String.
										appList.get(j).setDownloadUrl(""+Html.fromHtml(apkDownloadObject.getString("url")));
									}
									JSONArray cateJsonArray=itemJsonObject.getJSONArray("categories");
									if(cateJsonArray.length()>0){
										JSONObject cateJsonObject=cateJsonArray.getJSONObject(0);
										appList.get(j).setCateName(cateJsonObject.getString("name"));
									}
								}
							}
						}
						// Reports how many detail items this reply held, for example 30 for a full
						// page.
						listView.setResultSize(adsJsonArray.length());
						adapter.notifyDataSetChanged();
						//向服务器发送曝光报告
						for(int i=0;i<adsJsonArray.length();i++){
							((Ap)getApplication()).postReportAsync(adsJsonArray.getJSONObject(i).getString("imprUrl"));
						}
					}catch(JSONException e){
						AppUtils.showToast("暂无数据");
					}catch (Exception e){
						AppUtils.showToast("暂无数据");
					}
					break;
					
				// Shared failure path: stop both indicators, report zero results and show the
				// no-data toast.
				case 9:
					listView.refreshTimeNow();
					listView.onLoadComplete();
					listView.setResultSize(0);
					AppUtils.showToast("暂无数据");
					break;
			}
		}
	};
	
	/**
	 * Builds a row per JSON item with package, price, a reward from calcWealth and a type taken
	 * from appType. Name, icon and URLs stay unset until message 3. If an item throws midway, the
	 * rows parsed so far are returned unsorted and no details request is made.
	 */
	private List<AppModel> parseAppList(String strResult){
		List<AppModel> datas=new ArrayList<AppModel>();
		try{
			JSONArray adsJsonArray=new JSONArray(strResult);
			String appPacks="";
			for(int i=0;i<adsJsonArray.length();i++){
				JSONObject itemJsonObject=adsJsonArray.getJSONObject(i);
				if(i==0){
					appPacks=itemJsonObject.getString("packageName");
				}else{
					// For example, items a.b and c.d give "a.b,c.d".
					appPacks=appPacks+","+itemJsonObject.getString("packageName");
				}
				AppModel model=new AppModel();
				model.setPackName(itemJsonObject.getString("packageName"));
				model.setPrice(itemJsonObject.getDouble("price"));
				model.setWealth(calcWealth(itemJsonObject.getDouble("price")));
				if("app".equals(appType)){
					model.setType(1);
				}else{
					model.setType(2);
				}
				model.setSelect(false);
				datas.add(model);
			}
			Log.e("appPacks", "appPacks" + "=====" + appPacks);
			if(datas.size()>0){
				// Issued before sorting; that is harmless because the reply is matched to rows by
				// package name, not by position.
				loadAppInfo(appPacks);
			}
			Collections.sort(datas, new Comparator<AppModel>() {
				@Override
				public int compare(AppModel o1, AppModel o2) {
					return compareModels(o1, o2);
				}
				public int compareModels(AppModel m0, AppModel m1) {
					// Arguments are reversed for descending price, so prices 0.3, 1.5 and 0.8
					// become 1.5, 0.8, 0.3.
					return Double.compare(m1.getPrice(), m0.getPrice());
				}
			});
		} catch(JSONException e){
			AppUtils.showToast("暂无数据");
		} catch(Exception e){
			AppUtils.showToast("暂无数据");
		}
		return datas;
	}
	
	@Override
	public void onRefresh() {
		loadAds(0);
	}
	
	@Override
	public void onLoad() {
		loadAds(1);
	}
	
	//检测应用是否已安装
	private boolean isAppInstalled(String packname){
		// Lists every installed package on each call and compares names ignoring case. getView
		// calls this once per row bind.
		List<PackageInfo> listPackageInfo = getApplicationContext().getPackageManager().getInstalledPackages(0);
		boolean installed = false;
		for (int i = 0; i < listPackageInfo.size(); i++) {
			if (listPackageInfo.get(i).packageName.equalsIgnoreCase(packname)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	//检测安装包是否存在
	public boolean fileExists(String path){
		// Any exception while checking counts as absent.
		boolean exist = false;
		try{
			File f=new File(path);
			if(f.exists()){
				exist = true;
			}
		}catch (Exception e){} 
		return exist; 
	}

	//安装包路径须位于存储目录内
	private boolean isApkPathValid(String name){
		// Resolves the apk path canonically and compares its directory with that of a reference
		// file in storagePath. A name with separators or ".." that leaves the directory, such as
		// "../x", gives a different parent and returns false. A null name becomes the text "null"
		// and stays inside.
		try{
			File f=new File(Ap.storagePath+name+".apk").getCanonicalFile();
			File ref=new File(Ap.storagePath+"0.apk").getCanonicalFile();
			String parent=f.getParent();
			return parent!=null && parent.equals(ref.getParent());
		}catch (IOException e){
			return false;
		}
	}

	//获取应用下载状态
	private int getAppStatus(String packName){
		// Stays 0 when the package is not in the stored download list. If it appears more than
		// once, the last match wins.
		int status=0;//0 默认 1 下载中 2 已下载
		List<AppModel> downloadApps= UserPreferences.getDownloadList();
		for(int i=0;i<downloadApps.size();i++){
			if(downloadApps.get(i).getPackName().equals(packName)){
				status=downloadApps.get(i).getStatus();
			}
		}
		return status;
	}
	
	/**
	 * Sends a protobuf DownloadReq with the user id, ticket, package details and a wealth of 0 on
	 * a worker thread. The reply is ignored and failures are only logged. getView calls this the
	 * first time an installed package is bound.
	 */
	private void startDownload(final AppModel model){
		if(Ap.isNetworkAvailable()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						EasyMoneyBuffer.DownloadReq.Builder builder = EasyMoneyBuffer.DownloadReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						builder.setPack(model.getPackName());
						builder.setName(model.getName());
						builder.setPrice(String.valueOf(model.getPrice()));
						builder.setCname(model.getCateName());
						builder.setCtype(model.getType());
						builder.setWealth(0);
						builder.setCode(Ap.getImei());
						builder.setPlat(1);
						builder.setVer(Ap.versionCode);
						byte[] data = builder.build().toByteArray();
						Ap.httpPostProtobuf(AppList.this.getString(R.string.serviceurl)+AppList.this.getString(R.string.inter_startdownload),data);
					}catch (Exception e){
						e.printStackTrace();
						Log.e("Applist", "startDownload" + "异常==" + e.getLocalizedMessage());
					}
				}
			}).start();
		}else{
			showMessageDialog(getString(R.string.plzchecknet), true);
		}
	}
	
	private int calcWealth(double appPrice){
		// Tiers: up to 0.5 gives 10, above 0.5 to 1 gives 30, above 1 to 2 gives 50, above 2 gives
		// 100. For example, 1.2 gives 50. NaN fails every comparison and stays 0.
		int wealth=0;
		if(appPrice<=0.5){
			wealth=10;
		}else if(appPrice>0.5 && appPrice<=1){
			wealth=30;
		}else if(appPrice>1 && appPrice<=2){
			wealth=50;
		}else if(appPrice>2){
			wealth=100;
		}
		return wealth;
	}


	/**
	 * With reloadnet true, a cancel button is shown and confirm opens network settings. Otherwise
	 * a single confirm button only dismisses.
	 */
	private void showMessageDialog(String dialogMessage, final boolean reloadnet){
		dialog = new AlertDialog.Builder(this).create();  
	    dialog.show();
	    Window window = dialog.getWindow();
	    // Set after show() because AlertDialog installs its own content when first shown; setting
	    // it earlier would be replaced.
	    window.setContentView(R.layout.messagedialog);
	    TextView contentMessage=(TextView)window.findViewById(R.id.content_tv);
	    contentMessage.setText(dialogMessage);
	    Button confirmBtn=(Button)window.findViewById(R.id.confirm_btn);
	    Button cancleBtn=(Button)window.findViewById(R.id.cancle_btn);
	    if(reloadnet){
	    	cancleBtn.setVisibility(View.VISIBLE);
	    	confirmBtn.setText("设置网络");
	    }else{
	    	cancleBtn.setVisibility(View.GONE);
	    	confirmBtn.setText("确认");
	    }
	    confirmBtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if(reloadnet){
	    			dialog.dismiss();
	    			Ap.openNetworkSettings(AppList.this);
	    		}else{
	    			dialog.dismiss();
	    		}
	    	}
	    });
	    cancleBtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
	    });
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebinds all rows so install and download buttons reflect anything that changed while
		// away, such as returning from the package installer.
		adapter.notifyDataSetChanged();
	}

	//读取应用类型参数
	private void readAppType(){
		Intent intent=getIntent();
		appType=intent.getStringExtra("apptype");
	}
	
	/**
	 * Binds rows straight from the shared appList. Every row reports item id 0.
	 */
	public class AppAdapter extends BaseAdapter{
		private List<AppModel> items;
		private Context context;
		public AppAdapter(Context context,List<AppModel> items){
			this.items=items;
			this.context=context;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Shared across calls, but getView assigns it before every use, so it is valid only within
		 * a single call.
		 */
		private ViewHolder holder;
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view ;
			// A recycled row keeps its ViewHolder as a tag, which saves repeating findViewById on
			// every bind.
			if (null == convertView) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.applist_item, null);
				holder.installedIcon = (ImageView) view.findViewById(R.id.iv_yixiazai);
                holder.icon = (ImageView) view.findViewById(R.id.icon_iv);
                holder.nameText = (TextView) view.findViewById(R.id.name_tv);
                holder.wealthText = (TextView) view.findViewById(R.id.cf_tv);
                holder.actionButton = (Button) view.findViewById(R.id.dl_btn);
                view.setTag(holder);  //  将Holder存储到convertView中
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();  //  直接从convertView中取出Holder
            }

			// This badge comes from the package list kept in UserPreferences, separate from the
			// PackageManager check below.
			if(UserPreferences.getAllPackName().contains(items.get(position).getPackName())){
				holder.installedIcon.setVisibility(View.VISIBLE);
			}else{
				holder.installedIcon.setVisibility(View.GONE);
			}

            // 从List中获取数据
            // 为View中的item指定数据
            Glide.with(getApplicationContext()).load(items.get(position).getIcon()).into(holder.icon);
            // Name and icon stay empty until the details reply (message 3) has filled this row.
            holder.nameText.setText(items.get(position).getName());
            holder.wealthText.setText(items.get(position).getWealth()+"财富");
            
            // Button precedence: installed first, then a downloaded apk with status 2, then an
            // existing file with status 1, else a download button.
            if(AppList.this.isAppInstalled(items.get(position).getPackName())){
            	holder.actionButton.setText("已安装");
            	// A name is set only by message 3, so rows are reported once their details exist.
            	// The null check comes before add so that a row bound earlier, before its details
            	// arrived, is not marked as reported and then skipped.
            	if(items.get(position).getName()!=null && reportedPacks.add(items.get(position).getPackName())){
            		AppList.this.startDownload(items.get(position));
            	}
            	// The empty listener replaces any listener left on a recycled row.
            	holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				});
            }else{
            	// The apk file name comes from the app name, not the package name, so the same
            	// name must be used when saving and when checking.
            	if(AppList.this.isApkPathValid(items.get(position).getName()) && AppList.this.fileExists(Ap.storagePath+items.get(position).getName()+".apk") && AppList.this.getAppStatus(items.get(position).getPackName())==2){
            		holder.actionButton.setText("安装");
            		holder.actionButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// ACTION_VIEW with the apk MIME type hands the file to the system
    						// installer. InstallService then receives the row's model.
    						Intent intent= new Intent(Intent.ACTION_VIEW);  
    						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						intent.setDataAndType(Uri.fromFile(new File(Ap.storagePath+items.get(position).getName()+".apk")),  
    				        "application/vnd.android.package-archive");  
    						startActivity(intent);
    						AppModel downloadApp=items.get(position);
    						Intent subIntent=new Intent(AppList.this,InstallService.class);
    						subIntent.putExtra("AppModel", downloadApp);
    						startService(subIntent);
    					}
    				});
            	}else if(AppList.this.fileExists((Ap.storagePath+items.get(position).getName()+".apk")) && AppList.this.getAppStatus(items.get(position).getPackName())==1){
            		holder.actionButton.setText("下载中");
            		holder.actionButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {}
    				});
            	}else{
            		holder.actionButton.setText("下载");
            		holder.actionButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// Requires a non-empty download URL and an app name that keeps the apk
    						// inside storagePath. The download is reported, the app is added to
    						// the stored download list, and AppDownloadService is started with the
    						// model as "app".
    						if(!"".equals(items.get(position).getDownloadUrl()) && items.get(position).getDownloadUrl()!=null && AppList.this.isApkPathValid(items.get(position).getName())){
    							items.get(position).setType1(1);
    							((Ap)getApplication()).reportDownloadStart(items.get(position));
    							ToastUtils.showToast(items.get(position).getName()+" 开始下载...");
								UserPreferences.addDownloadApp(items.get(position));
    							AppList.this.startService(new Intent(AppList.this,AppDownloadService.class).putExtra("app", items.get(position)));
								// Created on the main thread inside the click, so the rebind runs
								// there two seconds later, which lets the row pick up the new
								// download status.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								},2000);
    						}else{
    							ToastUtils.showToast("应用数据错误");
    						}
    					}
    				});
            	}
            }
            return view;
		}

		/**
		 * Caches a row's child views so binding does not look them up again.
		 */
		private class ViewHolder {
			public ImageView installedIcon;
			ImageView icon;
            TextView nameText;
            TextView wealthText;
            Button actionButton;
		}
		
	}
}
