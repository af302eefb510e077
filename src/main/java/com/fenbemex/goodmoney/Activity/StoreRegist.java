/*
 * A store-registration screen where the user picks a province and then a city from lists the
 * server sends, attaches a business-licence photo and a storefront photo, and submits both with
 * the location as one protobuf request. Each network call runs on its own thread and posts its
 * reply as a Message to ResultHandler, which runs on the main looper and updates views, lists and
 * upload paths. imageType and imagePath are shared between the photo popup, the camera or album
 * result, compression, upload and the upload reply, so only one photo can be in flight at a time.
 * Submitting is allowed only after both photos have been uploaded successfully and both location
 * rows show a chosen value.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.me.Mine;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.FileUploader;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.dialog.WaitingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreRegist extends BaseActivity{
	ImageButton titleLeftButton;
	RelativeLayout provinceLayout;
	TextView provinceText;
	RelativeLayout cityLayout;
	TextView cityText;
	ImageView licenseImage;
	ImageView storeImage;
	Button submitButton;
	/**
	 * A single waiting dialog is shared by the province/city fetch, photo upload and submit tasks;
	 * it is shown on the UI thread before each worker starts, and the worker dismisses it once a
	 * reply or exception arrives.
	 */
	WaitingDialog loadingDialog;
	AlertDialog messageDialog;
	private Handler resultHandler;
	private List<EasyMoneyBuffer.Bean> provinceList = new ArrayList<EasyMoneyBuffer.Bean>();
	private List<EasyMoneyBuffer.Bean> cityList = new ArrayList<EasyMoneyBuffer.Bean>();
	/**
	 * Holds, in turn, the camera's target file set by startCamera, the picked album file's path,
	 * and finally the compressed copy written by saveCompressedImage, which is what gets uploaded
	 * and displayed.
	 */
	private String imagePath = "";

	/**
	 * Set to true only by showSelectedImage after a successful upload reply, and read by
	 * validateInput to block submission until both photos are on the server.
	 */
	private boolean licenseUploaded = false;
	private boolean storeImageUploaded = false;
	/**
	 * Filled from the "filePath" field of the upload reply and sent in submitStore as the Licence
	 * and Number fields respectively.
	 */
	private String licenseServerPath = "";
	private String storeImageServerPath = "";

	/**
	 * "0" means the licence image was tapped and "1" the storefront image; the upload reply
	 * handler and showSelectedImage use it to decide which path, view and flag to update.
	 */
	private String imageType = "";
	public static final int REQUEST_PICK_IMAGE = 2001;
	public static final int REQUEST_CAPTURE_IMAGE = 2002;
	/**
	 * Each directory builds on the previous one, giving <external
	 * storage>/easymoney/Caches/Images/capture/ for camera output; every value ends with a slash
	 * so file names can be appended directly.
	 */
	public static final String EASYMONEY_DIR = String
			.format("%1$s/easymoney/", Environment.getExternalStorageDirectory()
					.getPath());
	public static final String CACHES_DIR = String.format("%1$sCaches/",EASYMONEY_DIR);
	public static final String IMAGE_DIR = String.format("%1$sImages/",
			CACHES_DIR);
	public static final String DEFAULT_IMAGE_DIR = IMAGE_DIR;
	public static final String CAPTURE_DIR = String.format("%1$scapture/",
			IMAGE_DIR);

	/**
	 * Stay at 0 and "" until the list picker returns a choice; submitStore sends them as they
	 * stand.
	 */
	private int provinceId = 0;
	private String provinceName = "";
	private int cityId = 0;
	private String cityName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storeregist);
		
		loadingDialog = new WaitingDialog(StoreRegist.this);
		
		titleLeftButton = (ImageButton)findViewById(R.id.im_titlebar_left);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StoreRegist.this.finish();
			}
		});
		provinceLayout = (RelativeLayout)findViewById(R.id.province_rl);
		provinceText = (TextView)findViewById(R.id.province_tv);
		cityLayout = (RelativeLayout)findViewById(R.id.city_rl);
		cityText = (TextView)findViewById(R.id.city_tv);
		licenseImage = (ImageView)findViewById(R.id.licen_iv);
		storeImage = (ImageView)findViewById(R.id.store_iv);
		
		submitButton = (Button)findViewById(R.id.btn);
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					submitStore();
				}
			}
		});
		
		licenseImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is shared by both images, so the target is recorded before opening it
				// and read later when the upload reply arrives.
				imageType = "0";
				showImageSourcePopup();
			}
		});
		
		storeImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageType = "1";
				showImageSourcePopup();
			}
		});
		
		// Binding the handler to the main looper makes handleMessage run on the UI thread, which
		// lets it touch views even though the messages are sent from worker threads.
		Looper looper = Looper.getMainLooper();
		resultHandler = new ResultHandler(looper);
		// Id 0 with type 1 requests the province list; the reply comes back as message code 1.
		fetchInputData(0, 1);
	      
	}
	
	/**
	 * Message codes: 1 province list, 2 city list, 3 upload JSON, 4 registration result, 8 failed
	 * upload, 9 empty server reply. Codes 1, 2 and 4 carry a protobuf reply as hex text.
	 */
	class ResultHandler extends Handler
	{
		public ResultHandler(Looper loop)
		{
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				String strGetInputData = msg.obj.toString();
				
				try {
					byte[] dataBytes = Ap.hexToBytes(strGetInputData);
					// Each parseFrom call re-parses the whole byte array; stat, mess and the list
					// all come from the same bytes.
					int stat = EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getStat();
					final String mess = EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getMess();
					Log.e("Inputinfo", "data======"+stat+" // mess======"+mess+" // list.size====="+EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().size());
					// Only a stat equal to Ap.successCode takes the list. Any other stat shows mess
					// when it is non-empty.
					if (stat == Ap.successCode) {
						
						for (int i=0;i<EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().size();i++) {
							provinceList.add(EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().get(i));
						}
						// The province row only becomes clickable once a list has arrived, so
						// tapping it earlier does nothing; request code 1 opens the wheel picker
						// in province mode.
						provinceLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startActivityForResult(new Intent(StoreRegist.this, WheelListActivity.class).putExtra("list", (Serializable)provinceList).putExtra("type", 1), 1);
							}
						});
						
					}
					else 
					{
						if (null != mess && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String strGetProvinceInputData = msg.obj.toString();
				
				try {
					byte[] dataBytes = Ap.hexToBytes(strGetProvinceInputData);
					int stat = EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getStat();
					final String mess = EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getMess();
					Log.e("Inputinfo", "data======"+stat+" // mess======"+mess+" // list.size====="+EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().size());
					// cityList was cleared when the province changed, so after this loop it holds
					// only the cities of the currently chosen province.
					if (stat == Ap.successCode) {
						
						for (int i=0;i<EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().size();i++) {
							cityList.add(EasyMoneyBuffer.GetBeanRes.parseFrom(dataBytes).getListList().get(i));
						}
						// The city row gains its click listener only after a city list arrives,
						// which means a province must be chosen first; request code 2 opens the
						// picker in city mode.
						cityLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startActivityForResult(new Intent(StoreRegist.this, WheelListActivity.class).putExtra("list", (Serializable)cityList).putExtra("type", 2), 2);
							}
						});
						
					}
					else 
					{
						if (null != mess && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				String strUpload = msg.obj.toString();
				Map map = Ap.jsonToMap(strUpload);
				// String.valueOf lets the check match whether the JSON stat was parsed as a number
				// or as text.
				if ("10000".equals(String.valueOf(map.get("stat")))) {
					// imageType still holds the value set when the user tapped an image, so the
					// returned path is stored for that image.
					if ("0".equals(imageType)) {
						licenseServerPath = map.get("filePath").toString();
					}
					else if ("1".equals(imageType)) {
						storeImageServerPath = map.get("filePath").toString();
					}
					CenterToast.showCenterToast("图片上传成功");
					// showSelectedImage shows the compressed file and sets the matching uploaded
					// flag, which validateInput requires.
					showSelectedImage();
				}else {
					if (map.get("mess") != null) {
						showMessageDialog(map.get("mess").toString(), false);
					}
					else {
						showMessageDialog("上传失败，请重试。", false);
					}

				}
				break;
				
			case 4:
				String strSubmit = msg.obj.toString();
				
				try {
					byte[] dataBytes = Ap.hexToBytes(strSubmit);
					// The submit reply is parsed as UserRes, not GetBeanRes like the list replies.
					int stat = EasyMoneyBuffer.UserRes.parseFrom(dataBytes).getStat();
					String mess = EasyMoneyBuffer.UserRes.parseFrom(dataBytes).getMess();
					Log.e("SUBMIT_BACK", "data======"+stat+" // mess======"+mess);
					if (stat == Ap.successCode) {
						// On success the screen opens Mine and finishes itself, so returning does
						// not come back to the form.
						CenterToast.showCenterToast("提交成功，请等待审核");
						startActivity(new Intent(StoreRegist.this, Mine.class));
						StoreRegist.this.finish();
					}
					else if(stat == Ap.loginExpiredCode){
						// A stat equal to Ap.loginExpiredCode sends the user back to login instead
						// of showing mess.
						Ap.kickToLogin();
					}
					else 
					{
						if (null != mess && !"".equals(mess)) {
							showMessageDialog(mess, false);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8:
				showMessageDialog("上传失败，请重试。", false);
				break;
			case 9:
				AppUtils.showToast("暂无数据");
				break;

			default:
				break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode: RESULT_OK covers the camera and album results, while result
		// codes 1 and 2 are treated as province and city choices from the list picker.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == REQUEST_PICK_IMAGE) {
				Uri originalUri = data.getData();
				if (originalUri != null) {
					String scheme = originalUri.getScheme();
					// A file URI already carries the path. Other schemes are resolved through the
					// MediaStore DATA column. When the picker returns no URI, nothing is compressed
					// or uploaded.
					if ("file".equals(scheme))
						imagePath = originalUri.getEncodedPath();
					else
						imagePath = getImagePathFromUri(originalUri);
					saveCompressedImage(imagePath);
				}
			} else if (requestCode == REQUEST_CAPTURE_IMAGE) {
				// The camera has written its photo to the imagePath chosen in startCamera, so that
				// same path is compressed.
				saveCompressedImage(imagePath);
			}
			break;
		case 1:
			// The picker returns the chosen item's "id" and "name"; a missing id falls back to 0.
			provinceId = data.getIntExtra("id", 0);
			provinceName = data.getStringExtra("name");
			Log.e("onres", "pidname======="+provinceId+cityName);
			// Picking the province already shown skips the reload, so the current city choice is
			// kept.
			if (provinceName.equals(provinceText.getText().toString())) {
				//相同 不变化没 不用重新加载
				
			}
			else
			{
				provinceText.setText(provinceName);
				provinceText.setTextColor(Color.rgb(84, 84, 84));
				// Changing province empties the old cities and puts the city text back to the
				// "选择市" placeholder that validateInput rejects, then asks for the new province's
				// cities with type 2.
				cityList.clear();
				cityText.setText("选择市");
				cityText.setTextColor(Color.rgb(204, 204, 204));
				fetchInputData(provinceId, 2);
			}
			
			
			break;
		case 2:
			cityId = data.getIntExtra("id", 0);
			cityName = data.getStringExtra("name");
			Log.e("onres", "cidname======="+cityId+cityName);
			// Re-selecting the displayed city changes nothing; a new one replaces the text and
			// switches it to the darker colour used for chosen values.
			if (cityName.equals(cityText.getText().toString())) {
				//相同 不变化没 不用重新加载
				
			}
			else
			{
				cityText.setText(cityName);
				cityText.setTextColor(Color.rgb(84, 84, 84));
			}
			break;

		default:
			break;
		}
	}
	private void submitStore()
	{
		
		// Without a network only a toast is shown; the dialog is not opened and no thread is
		// started.
		if (Ap.isNetworkAvailable())
		{
			//请和服务器 确定字段类型
			loadingDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						EasyMoneyBuffer.RegStoreReq.Builder regstorebuilder = EasyMoneyBuffer.RegStoreReq.newBuilder();
						//key ，value
						regstorebuilder.setId(UserPreferences.getUserId());
						regstorebuilder.setToken(UserPreferences.getUserTicket());
						regstorebuilder.setPid(provinceId);
						regstorebuilder.setPname(provinceName);
						regstorebuilder.setCid(cityId);
						regstorebuilder.setCname(cityName);
						regstorebuilder.setSname("");
						regstorebuilder.setLicence(licenseServerPath);
						regstorebuilder.setNumber(storeImageServerPath);
						byte[] requestBytes = regstorebuilder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_registstore), requestBytes);
						Log.e("regStore", "strResult====="+strResult);
						// A reply that is null or empty both post code 9, which shows the no-data
						// toast instead of parsing.
						if ("".equals(strResult)|| strResult == null){
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							resultHandler.sendMessage(message);
							return;
						}
						else
						{
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 4;
							message.obj = strResult;
							resultHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("Storeregist", "regStore 异常=="+e.getLocalizedMessage());
					}
				}
			}).start();
		}
		else 
		{
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	/**
	 * Type 1 asks for provinces and type 2 for the cities of provinceID; the type also selects
	 * message code 1 or 2 for a non-empty reply, and any other type posts nothing.
	 */
	private void fetchInputData(int provinceID,int type)
	{
		
		if (Ap.isNetworkAvailable())
		{
			//请和服务器 确定字段类型
			loadingDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						EasyMoneyBuffer.GetBeanReq.Builder getBeanreqbuilder = EasyMoneyBuffer.GetBeanReq.newBuilder();
						//key ，value
						getBeanreqbuilder.setId(provinceID);
						getBeanreqbuilder.setType(type);
						byte[] requestBytes = getBeanreqbuilder.build().toByteArray();
						String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getinputdata), requestBytes);
						Log.e("getInputData", "strResult====="+strResult);
						if ("".equals(strResult)|| strResult == null){
							loadingDialog.dismiss();
							Message message = Message.obtain();
							message.what = 9;
							message.obj = "";
							resultHandler.sendMessage(message);
							return;
						}
						else
						{
							loadingDialog.dismiss();
							if (type == 1) {
								Message message = Message.obtain();
								message.what = 1;
								message.obj = strResult;
								resultHandler.sendMessage(message);
								
							}
							else if (type == 2) {
								Message message = Message.obtain();
								message.what = 2;
								message.obj = strResult;
								resultHandler.sendMessage(message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("INPUTINFO", "getInputData 异常=="+e.getLocalizedMessage());
					}
				}
			}).start();
		}
		else 
		{
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	/*
	 * 上传当前选中的图片
	 */
	private void uploadPhoto()
	{
		
		if (Ap.isNetworkAvailable())
		{
			loadingDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						// Uploads the file currently named by imagePath, which saveCompressedImage
						// has just pointed at the compressed copy.
						String result = FileUploader.uploadFile(new File(imagePath), getString(R.string.serviceurl)+getString(R.string.inter_uploadpic));
						Log.e("uiploadpic", "result======"+result);
						loadingDialog.dismiss();
						// Only a reply beginning with "{" is passed on as JSON under code 3; null,
						// empty or any other text becomes code 8 and the retry message.
						if (result == null || "".equals(result)
								|| !result.startsWith("{")) {
							Message message = Message.obtain();
							message.what = 8;
							message.obj = "";
							resultHandler.sendMessage(message);
						} else {
							Message message = Message.obtain();
							message.what = 3;
							message.obj = result;
							resultHandler.sendMessage(message);
						}

					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("UploadTicketActivity", "uploadPhoto 异常=="+e.getLocalizedMessage());
						Message message = Message.obtain();
						message.what = 8;
						message.obj = "";
						resultHandler.sendMessage(message);
					}
				}
			}).start();
		} else {
			Toast.makeText(StoreRegist.this, getString(R.string.plzchecknet),
					Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * 按屏幕尺寸压缩图片，写回 imagePath 后上传
	 */
	public void saveCompressedImage(String path) {
		// Decodes the image scaled down to about screen size, re-encodes it as JPEG until it is at
		// most 512000 bytes, writes that to a new file and starts the upload.
		Bitmap bitmap;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float h = metrics.heightPixels;
		float w = metrics.widthPixels;

		BitmapFactory.Options op = new BitmapFactory.Options();

		op.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// loaded.
		bitmap = BitmapFactory.decodeFile(path, op); // 获取尺寸信息
		op.inJustDecodeBounds = false;

		int realWidth = op.outWidth;
		int realHeight = op.outHeight;
		// An image that already fits within the screen in both dimensions is decoded at full size.
		if (realWidth <= w && realHeight <= h) {
			op.inSampleSize = 1;
		} else {
			double scale;
			if (realWidth >= realHeight) {
				scale = realWidth / w;
			} else {
				scale = realHeight / h;
			}
			// The scale is rounded up to a power of two; for example, a 4000x3000 photo on a
			// 1080-wide screen gives 4000/1080 ≈ 3.70, log2 ≈ 1.89, ceil 2, so inSampleSize is 4
			// and roughly a 1000x750 bitmap is decoded.
			op.inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(scale) / Math.log(2)));// 设置比例值
		}
		bitmap = BitmapFactory.decodeFile(path, op); // 加载缩略图至内存中
		// A file that cannot be decoded ends the method here, so nothing is written or uploaded
		// and the image view stays unchanged.
		if (bitmap == null) {
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		System.out.println(baos.toByteArray().length);

		// While the JPEG is over 512000 bytes, it is re-encoded at quality 100, then 80, 60 and so
		// on, dropping 20 on each pass.
		while (baos.toByteArray().length > 1024 * 500) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 20;
			System.out.println(baos.toByteArray().length);
		}

		FileOutputStream fos;
		try {
			File file = new File(Ap.storagePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The compressed bytes go to a new file in Ap.storagePath, so a picked album photo
			// stays as it was; imagePath then names the copy that is uploaded and shown.
			imagePath = Ap.storagePath + createTimestampName() + ".jpg";
			fos = new FileOutputStream(imagePath);
			baos.writeTo(fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				baos.flush();
				baos.close();
				// The upload is started from finally, after the byte stream is closed, and uses
				// the imagePath set above.
				uploadPhoto();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Called only after an upload reply with stat 10000; Glide loads the local compressed file,
	 * not the server copy.
	 */
	private void showSelectedImage() {
		if ("0".equals(imageType)) {
			Glide.with(getApplicationContext()).load(imagePath).into(licenseImage);
			licenseUploaded = true;
		}
		else if ("1".equals(imageType)) {
			Glide.with(getApplicationContext()).load(imagePath).into(storeImage);
			storeImageUploaded = true;
		}
		
	}
	
	/**
	 * Opens a bottom sheet offering camera or album; both choices come back through
	 * onActivityResult, which then compresses and uploads for the image named by imageType.
	 */
	private void showImageSourcePopup() {
		LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);//获取LayoutInflater实例
		View view = inflater.inflate(R.layout.popwindowlayout, null);
		final  PopupWindow popupWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// A background drawable together with setFocusable lets the popup close on a tap outside
		// it; 0xb0000000 is a translucent black.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		
		// 在屏幕底部显示弹窗
		popupWindow.showAtLocation((View) findViewById(R.id.btn), Gravity.BOTTOM,
				0, 0);
		//设置各个控件的意义
		// 拍照按钮
		Button pickPhotoButton = (Button) view.findViewById(R.id.capture_btn);
		// Although named pickPhotoButton, this is the capture_btn and launches the camera.
		pickPhotoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startCamera(REQUEST_CAPTURE_IMAGE);
				popupWindow.dismiss();
			}
		});
		// 相册按钮
		Button confirmButton = (Button) view.findViewById(R.id.album_btn);
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickFromAlbum(REQUEST_PICK_IMAGE);
				popupWindow.dismiss();
				
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    public void onDismiss() {
                           System.out.println("popWindow消失");
                    }
             });
		
       
		
	}
	/*
	 * 相机拍照
	 */
	public String startCamera(int requestCode) {
		// The camera writes its full-size photo to the file given in EXTRA_OUTPUT; imagePath is
		// set beforehand because the capture result carries no path.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// DEFAULT_IMAGE_DIR equals IMAGE_DIR, so this ensures CAPTURE_DIR exists before the photo
		// path is built inside it.
		ensureDirectory(String.format("%1$scapture/", DEFAULT_IMAGE_DIR));
		imagePath = String.format("%1$s%2$s.jpg", CAPTURE_DIR,
				createTimestampName());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, requestCode);
		Log.e("", "path======"+imagePath);
		return imagePath;
	}
	/*
	 * 从相册选择
	 */
	public void pickFromAlbum(int requestCode) {
		// Opens the system picker over external-storage images; the chosen image's URI comes back
		// in the result Intent's data.
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 确保目录存在，同名文件会被删除
	 * 
	 * @param directory
	 */
	public static void ensureDirectory(String directory) {
		// A plain file already occupying the directory's path is deleted first so that mkdirs can
		// create the directory.
		File dir = new File(directory);
		if (dir.exists()) {
			if (dir.isDirectory())
				return;

			dir.delete();
		}
		dir.mkdirs();
	}
	/**
	 * Returns a digits-only name built from the current time down to milliseconds, used for
	 * capture and compressed file names; note hh is the 12-hour clock.
	 */
	public static String createTimestampName() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSS",
				Locale.getDefault());
		String filename = format.format(new Date());
		return filename;
	}
	/**
	 * 根据返回的Uri获取到内容文件的真实路径
	 * 
	 * @param contentUri
	 * @return
	 */
	public String getImagePathFromUri(Uri contentUri) {
		// Queries the content provider for the DATA column and returns the first row's value, or
		// null when the query returns no rows.
		String imagePath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			imagePath = cursor.getString(column_index);
		}
		cursor.close();
		return imagePath;
	}
	/**
	 * 验证输入数据是否有效
	 */
	private boolean validateInput() {
		// Checks run in order: province placeholder, city placeholder, licence upload, storefront
		// upload; only the first failure is reported, by shaking the row or showing a toast.
		if ("选择省".equals(provinceText.getText().toString())) {
			Ap.shakeView(provinceText);
			return false;
		}
		else if ("选择市".equals(cityText.getText().toString())) {
			Ap.shakeView(cityText);
			return false;
		}
		else if (!licenseUploaded) {
			ToastUtils.showToast("请上传营业执照");
			return false;
		}
		else if (!storeImageUploaded) {
			ToastUtils.showToast("请上传门牌照");
			return false;
		}
		return true;
	}
	/**
	 * 显示消息对话框
	 * @param message 要显示的讯息
	 */
	private void showMessageDialog(String message, final boolean isNetWorkDialog)
	{
		// The dialog is shown before setContentView is called on its window, and messageDialog
		// always refers to the most recently shown one, which the button listeners dismiss.
		messageDialog = new AlertDialog.Builder(this).create();
		messageDialog.show();
		Window window = messageDialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView messageTextView = (TextView) window.findViewById(R.id.content_tv);
		messageTextView.setText(message);
		Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
		Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
		// Every caller in this class passes false, which hides cancel and makes confirm just close
		// the dialog; true turns confirm into a button that opens the network settings.
		if (isNetWorkDialog) {
			cancleButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		}
		else
		{
			cancleButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (isNetWorkDialog) {
					messageDialog.dismiss();
					Ap.openNetworkSettings(StoreRegist.this);
				}
				else
				{
					messageDialog.dismiss();
				}
			}
		});
		
		cancleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});
		
	}
}
