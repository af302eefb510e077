/*
 * Collects a holder name, a payout account and both sides of an ID card, then submits them as a
 * binding request. Tapping an ID area records the side and opens a popup that starts the camera or
 * the gallery. onActivityResult resolves the image path, compressImage writes a smaller JPEG copy,
 * and uploadPhoto posts that copy on a worker thread. Worker threads report back only through
 * ResultHandler on the main looper, with codes 1 (bind reply), 2 (upload JSON), 8 (upload failure)
 * and 9 (empty bind reply). side, picturePath and the two upload flags carry state across these
 * steps, and side is read again only when the upload reply arrives.
 */
package com.fenbemex.goodmoney.Activity.me.caifu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.BindPhone;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.FileUploader;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 绑定阿里账户
 */
public class ImproveInfo extends BaseActivity {

	// 相册
	public static final int REQUEST_ALBUM = 2001;
	// 拍照
	public static final int REQUEST_CAMERA = 2002;
	// 存储根目录
	public static final String BASE_DIR = String.format("%1$s/easymoney/", Environment.getExternalStorageDirectory().getPath());
	// 缓存目录
	public static final String CACHE_DIR = String.format("%1$sCaches/", BASE_DIR);
	// 图片目录
	public static final String IMAGE_DIR = String.format("%1$sImages/", CACHE_DIR);
	// 拍照目录
	public static final String CAPTURE_DIR = String.format("%1$scapture/", IMAGE_DIR);
	// 上传目录
	public static final String UPLOAD_DIR = IMAGE_DIR;

	ImageButton backButton;
	// 微信账户选择布局
	RelativeLayout wxLayout;
	// 微信账号选择框
	ImageView wxCheck;
	// 阿里账户选择布局
	RelativeLayout aliLayout;
	// 阿里账户选择框
	ImageView aliCheck;
	/**
	 * Holder name; validateForm requires it to be non-empty and submitBinding sends it as the
	 * request name.
	 */
	EditText nameEdit;
	// 微信或支付宝账户提示textview
	TextView accountLabel;
	/**
	 * Account for whichever type is selected; submitBinding sends it in the request's alipay field
	 * for either type.
	 */
	EditText accountEdit;
	// 身份证正面照布局
	RelativeLayout frontIdLayout;
	// 身份证正面照片上传图
	ImageView frontIdImage;
	// 身份证反面照布局
	RelativeLayout backIdLayout;
	/**
	 * Preview for the back side; refreshPreview loads the compressed file into it once the server
	 * accepts the back upload.
	 */
	ImageView backIdImage;
	// 确定按钮
	Button confirmButton;
	/**
	 * Holds the latest dialog from showMessageDialog; its button listeners dismiss whatever this
	 * field holds when clicked.
	 */
	AlertDialog dialog;
	/**
	 * Shown while an upload or bind request runs; the worker threads dismiss it when the request
	 * returns or throws.
	 */
	WaitingDialog loadingDialog;

	/**
	 * Bound to the main looper in onCreate, so results posted from worker threads are handled on
	 * the UI thread.
	 */
	private Handler handler;
	// 身份证正面照是否已上传
	private boolean frontUploaded=false;
	// 身份证反面照是否已上传
	private boolean backUploaded=false;
	// 照片保存路径
	private String picturePath="";
	// 身份证正面上传图片在服务器的路径
	private String frontPicPath="";
	// 身份证反面上传图片在服务器的路径
	private String backPicPath="";
	/**
	 * "f" for the front, "b" for the back, empty until an ID area is tapped; it must stay
	 * unchanged from choosing a photo until its upload reply arrives.
	 */
	private String side="";
	/**
	 * 0 selects the first account row and 1 the second; it starts at 1.
	 */
	private int accountType=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.improveinfo);
		loadingDialog=new WaitingDialog(this);

		backButton = (ImageButton) this.findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImproveInfo.this.finish();
			}
		});

		wxLayout = (RelativeLayout) this.findViewById(R.id.wx_rl);
		wxCheck = (ImageView) this.findViewById(R.id.wx_cb);
		aliLayout = (RelativeLayout) this.findViewById(R.id.ali_rl);
		aliCheck = (ImageView) this.findViewById(R.id.ali_cb);
		nameEdit = (EditText) this.findViewById(R.id.name_et);
		accountLabel=(TextView)this.findViewById(R.id.acc_tv);
		accountEdit = (EditText) this.findViewById(R.id.acc_et);
		frontIdLayout = (RelativeLayout) this.findViewById(R.id.iden1_rl);
		frontIdImage = (ImageView) this.findViewById(R.id.iden1_iv);
		backIdLayout = (RelativeLayout) this.findViewById(R.id.iden2_rl);
		backIdImage = (ImageView) this.findViewById(R.id.iden2_iv);

		// 设置微信填写栏
		wxLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				accountType=0;
				// Choosing a type only changes the check icons, label and hint through
				// updateAccountType.
				updateAccountType(accountType);
			}
		});

		// 设置阿里填写栏
		aliLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				accountType=1;
				updateAccountType(accountType);
			}
		});

		// 上传身份证正面照
		frontIdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// side is set before the popup opens, because the later upload reply uses it to
				// choose which server path and preview to fill.
				side = "f";
				showPhotoPopup();
			}
		});

		// 上传身份证反面照
		backIdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				side = "b";
				showPhotoPopup();
			}
		});

		// The preview images repeat the layout handlers, so tapping a filled photo replaces that
		// side.
		frontIdImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				side="f";
				showPhotoPopup();
			}
		});

		backIdImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				side="b";
				showPhotoPopup();
			}
		});

		confirmButton=(Button)this.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// submitBinding starts only when every required input has passed; otherwise
				// validateForm has already shown a toast.
				if (validateForm()){
					submitBinding();
				}
			}
		});

		Looper looper = Looper.getMainLooper();
		// Must exist before any upload or bind thread starts, since those threads post their
		// results to it.
		handler = new ResultHandler(looper);

	}

	/**
	 * 将图片上传至服务器
	 */
	private void uploadPhoto() {
		// Without a network, only a toast is shown and the compressed file is not sent.
		if (Ap.isNetworkAvailable()) {
			loadingDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A blocking upload of the file compressImage wrote, sent to the service
						// URL plus the upload path, which is why it runs on a worker thread.
						String result = FileUploader.uploadFile(new File(picturePath),getString(R.string.serviceurl)+getString(R.string.inter_uploadpic));
						Log.e("uiploadpic","result======"+result);
						loadingDialog.dismiss();
						// Only a non-empty reply that starts with "{" is treated as JSON and
						// passed on as code 2; any other reply, or an exception, becomes code 8
						// and a retry toast.
						if (null != result && !"".equals(result)&&result.startsWith("{")){
							Message msg=Message.obtain();
							msg.what=2;
							msg.obj=result;
							handler.sendMessage(msg);
						}else{
							Message msg=Message.obtain();
							msg.what=8;
							msg.obj="";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("Authinfo","uploadPhoto 异常=="+e.getLocalizedMessage());
						Message msg=Message.obtain();
						msg.what=8;
						msg.obj="";
						handler.sendMessage(msg);
					}

				}
			}).start();
		} else {
			Toast.makeText(this, getString(R.string.plzchecknet),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 绑定支付宝账户
	 */
	private void submitBinding() {
		// Without a network, only a toast is shown and nothing is sent.
		if (Ap.isNetworkAvailable()) {
			loadingDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The request combines the stored user id and token with the form fields
						// and the two server paths filled in by the upload replies.
						EasyMoneyBuffer.AiDetailReq.Builder builder = EasyMoneyBuffer.AiDetailReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						// 平台申明（1：android）
						builder.setPlat(1);
						// 姓名
						builder.setName(nameEdit.getText().toString());
						// 身份证正面照的路径
						builder.setFpic(frontPicPath);
						// 身份证反面照的路径
						builder.setBpic(backPicPath);
						builder.setAlipay(accountEdit.getText().toString());
						// 身份证号码（固定值）
						builder.setIdno("123");
						builder.setDevice(Ap.getImei());
						// The serialized protobuf bytes form the POST body; the reply string is
						// later decoded with Ap.hexToBytes in ResultHandler case 1.
						byte[] datas = builder.build().toByteArray();

						String strResult = Ap.httpPostProtobuf(
								getString(R.string.serviceurl)
										+ getString(R.string.inter_bindaliacc),
								datas);
						Log.e("bindAliAcc", "strResult=====" + strResult);
						// A non-empty reply goes to case 1; a null or empty reply goes to case 9,
						// which shows a no-data toast.
						if (!"".equals(strResult) && strResult != null) {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = strResult;
							handler.sendMessage(msg);
						} else {
							loadingDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = 9;
							msg.obj = "";
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						// This only logs the error and hides the progress dialog; no message is
						// posted, so no further feedback appears.
						e.printStackTrace();
						loadingDialog.dismiss();
						Log.e("bindAliAcc", "bindAliAcc 异常==" + e.getLocalizedMessage());
					}

				}
			}).start();
		} else {
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}

	}

	/**
	 * 检查用户是否输入了绑定信息
	 */
	private boolean validateForm() {
		// Checks the name, then the account, then both uploads, and shows a toast only for the
		// first missing item. Example: an empty name with no photos shows just the name toast and
		// returns false.
		boolean isChecked=false;
		if (nameEdit.length() == 0) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
		} else if (accountEdit.length() == 0) {
			Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
		} else if (frontUploaded && backUploaded) {
			// Reached only when both flags are true; refreshPreview sets each one after the server
			// accepts that side's upload.
			isChecked = true;
		} else {
			Toast.makeText(this, "请上传身份证照片", Toast.LENGTH_SHORT).show();
		}
		return isChecked;
	}

	/**
	 * 创建处理结果数据的Handler
	 */
	class ResultHandler extends Handler {
		/**
		 * Given the main looper from onCreate, so every case below runs on the UI thread and may
		 * touch views.
		 */
		public ResultHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String result=msg.obj.toString();
				try {
					// The bind reply is a hex string whose bytes parse as CommonRes; they are
					// parsed twice, once for stat and once for mess.
					byte[] bufferByte= Ap.hexToBytes(result);
					int stat= EasyMoneyBuffer.CommonRes.parseFrom(bufferByte).getStat();
					String mess= EasyMoneyBuffer.CommonRes.parseFrom(bufferByte).getMess();
					Log.e("BINDALIACC_BACK", "data======" + stat + " // mess======" + mess);
					// The stat decides the flow: Ap.successCode opens BindPhone and closes this page,
					// Ap.loginExpiredCode sends the user to login, and anything else shows mess if
					// it is non-empty.
					if (stat == Ap.successCode){
						startActivity(new Intent(ImproveInfo.this, BindPhone.class));
						ImproveInfo.this.finish();
					}else if (stat == Ap.loginExpiredCode){
						Ap.kickToLogin();
					}else{
						if (null != mess && !"".equals(mess)){
							showMessageDialog(mess, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// The upload reply is JSON; a stat of "10000" means accepted, and filePath is the
				// server path kept for the bind request.
				Map<String,Object> photoMap=Ap.jsonToMap(msg.obj.toString());
				if ("10000".equals(photoMap.get("stat").toString())){
					// side still holds the value set when the photo was chosen, so it decides
					// which server path and preview are filled.
					if ("f".equals(side)){
						frontPicPath=photoMap.get("filePath").toString();
					}else{
						backPicPath=photoMap.get("filePath").toString();
					}
					CenterToast.showCenterToast("上传成功");
					refreshPreview();
				}else{
					// A rejected upload shows the server's mess text, or a generic retry text when
					// mess is absent.
					if ( photoMap.get("mess") != null){
						showMessageDialog(photoMap.get("mess").toString(), false);
					}else{
						showMessageDialog("上传失败，请重试。", false);
					}
				}
				break;
			case 8:
				// Code 8 covers both a non-JSON upload reply and an exception during the upload.
				Toast.makeText(ImproveInfo.this, "上传失败，请重试。", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				AppUtils.showToast("暂无数据");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 处理相册返回結果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode first, so a cancelled camera or gallery result leads to no
		// compression or upload.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (requestCode == REQUEST_ALBUM) {
				// A file URI gives its path directly; any other scheme is resolved through the
				// media store by getImagePath.
				Uri pickedImage = data.getData();
				if (pickedImage != null) {
					if ("file".equals(pickedImage.getScheme())) {
						picturePath=pickedImage.getEncodedPath();
					}else{
						picturePath = getImagePath(pickedImage);
					}
				}
				compressImage(picturePath);
				break;
			} else if (requestCode == REQUEST_CAMERA) {
				// For the camera, picturePath was already set by captureImage to the EXTRA_OUTPUT
				// file the camera wrote.
				compressImage(picturePath);
			}

		default:
			break;
		}

	}
	/**
	 * 将pic_path路径下的图片进行压縮
	 * 
	 * @param pic_path
	 *            图片路径
	 */
	public void compressImage(String pic_path) {

		/* 解析屏幕大小 */
		DisplayMetrics metrics = new DisplayMetrics();
		// The screen size in pixels is the bound used to choose the sample size.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float heightrs = metrics.heightPixels;
		final float widthrs = metrics.widthPixels;

		/* 压縮图片 */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels; clearing
		// the flag makes the second decode return a bitmap.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(pic_path, options);
		options.inJustDecodeBounds = false;
		final int w = options.outWidth;
		final int h = options.outHeight;

		/* 计算缩小的大小 */
		int si = 1;
		if (w <= widthrs && h <= heightrs) {
			si = 1;
		} else {
			// The sample size is the smallest power of two at or above the ratio of the image's
			// larger side to the matching screen side. Example: a 4000x3000 photo on a 1080-wide
			// screen gives 4000/1080 ≈ 3.7, log2 ≈ 1.89, ceil 2, so inSampleSize is 4.
			si = (int) Math.pow(2.0, Math.ceil(Math.log((w >= h ? (double) (w
					/ widthrs) : h / heightrs))
					/ Math.log(2.0)));
		}

		options.inSampleSize = si;
		bitmap = BitmapFactory.decodeFile(pic_path, options);
		if (bitmap == null) {// 没有可读的图片（路径为空或无法解码）
			Toast.makeText(this, "上传失败，请重试。", Toast.LENGTH_SHORT).show();
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		System.out.println(baos.toByteArray().length);

		/**
		 * 压缩至512K
		 */
		while (baos.toByteArray().length > 512000) {
			// Each pass recompresses at the current quality and then lowers it by 20; the first
			// pass repeats 100, so the passes run at 100, 80, 60 and so on until the output is at
			// most 512000 bytes.
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 20;
			System.out.println(baos.toByteArray().length);
		}

		try {
			// Ap.storagePath is created if it is missing, before the compressed copy is written.
			File fp = new File(Ap.storagePath);
			if (!fp.exists()) {
				fp.mkdirs();
			}

			// The compressed bytes go to a new file in Ap.storagePath, so a picked album photo stays
			// as it was; picturePath then names the file uploadPhoto sends and the preview shows.
			picturePath = Ap.storagePath + createFileName() + ".jpg";
			OutputStream out = new FileOutputStream(picturePath);
			baos.writeTo(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				baos.flush();
				baos.close();
				// uploadPhoto is called from finally, so it starts even if writing the copy threw.
				uploadPhoto();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 更新页面上的缩略图
	 */
	private void refreshPreview() {
		// 显示身份证正面缩略图
		if ("f".equals(side)) {
			// The preview loads the local compressed file, not the server path; the flag set next
			// is what validateForm checks.
			Glide.with(getApplicationContext()).load(picturePath)
					.into(frontIdImage);
			frontUploaded = true;
		} else if ("b".equals(side)) {
			Glide.with(getApplicationContext()).load(picturePath)
					.into(backIdImage);
			backUploaded = true;
		}

	}

	/**
	 * 照片上传选择模式弹出框
	 */
	private void showPhotoPopup(){
		// Each call inflates a new focusable popup with a translucent background, shown at the
		// bottom of the window that holds the confirm button.
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View root=inflater.inflate(R.layout.popwindowlayout, null);
		final PopupWindow popup=new PopupWindow(root,ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0xB0000000));
		popup.setAnimationStyle(R.style.mypopwindow_anim_style);
		popup.showAtLocation((View) findViewById(R.id.confirm_btn), Gravity.BOTTOM, 0, 0);
		Button captureButton = (Button) root.findViewById(R.id.capture_btn);

		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes right after launching either picker; the result arrives later
				// in onActivityResult with this request code.
				captureImage(REQUEST_CAMERA);
				popup.dismiss();
			}
		});

		Button albumButton = (Button)root.findViewById(R.id.album_btn);
		albumButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage(REQUEST_ALBUM);
				popup.dismiss();
			}
		});

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				System.out.println("popWindow消失");
			}
		});

	}

	/**
	 * 从相机进行拍照并设置拍照照片保存路径
	 *
	 * @param capture_id
	 *            请求码
	 */
	public String captureImage(int capture_id) {
		Intent picker = new Intent("android.media.action.IMAGE_CAPTURE");
		// Makes sure CAPTURE_DIR exists, because the camera writes its output file there.
		ensureDirectory(String.format("%1$scapture/", IMAGE_DIR));

		// onActivityResult reads picturePath instead of the returned intent for camera results, so
		// the path must be set here before launching.
		picturePath = String.format("%1$s%2$s.jpg", CAPTURE_DIR, createFileName());
		picker.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(picturePath)));

		startActivityForResult(picker, capture_id);
		Log.e("", "path======" + picturePath);
		return picturePath;
	}

	/**
	 * 从系统相册选择照片
	 *
	 * @param pick_id
	 *            请求码
	 */
	public void pickImage(int pick_id) {
		Intent picker = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		picker.setType("image/*");
		picker.putExtra("return-data", true);
		startActivityForResult(picker, pick_id);
	}

	/**
	 * 确认目录文件夹存在,否则创建
	 *
	 * @param path
	 *            文件夹路径
	 */
	public static void ensureDirectory(String path) {
		// If a plain file occupies the path it is deleted so the directory can be created there;
		// an existing directory is left as it is.
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				return;
			}

			file.delete();
		}

		file.mkdirs();
	}

	/**
	 * 创建拍照文件名称
	 *
	 * @return 文件名称
	 */
	public static String createFileName() {
		// A timestamp pattern with a 12-hour hour field (hh) and milliseconds (SS), used as the
		// base name for captured and compressed files.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSS",
				Locale.getDefault());

		return format.format(new Date());
	}


	/**
	 * 获取图像保存路径
	 *
	 * @param uri
	 *            图像URI
	 * @return 图像保存路径
	 */
	public String getImagePath(Uri uri) {
		// Queries the file path column for a content URI; returns null when the cursor has no row.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		String result = null;

		if (cursor.moveToFirst()) {
			int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			result = cursor.getString(idx);
		}

		cursor.close();
		return result;
	}

	/**
	 * 选择账号类型
	 * @param whichAccount
	 */
	private void updateAccountType(int whichAccount){
		// 0 checks the first row, and any other value, including 1, checks the second, each with
		// its own label and hint text.
		if (whichAccount==0){
			wxCheck.setImageResource(R.drawable.cb_true_red);
			aliCheck.setImageResource(R.drawable.cb_false_red);
			accountLabel.setText("微信账号：");
			accountEdit.setHint("请输入微信账号");
		} else{
			wxCheck.setImageResource(R.drawable.cb_false_red);
			aliCheck.setImageResource(R.drawable.cb_true_red);
			accountLabel.setText("支付宝账号：");
			accountEdit.setHint("请输入支付宝账号");
		}
	}
	/**
	 * 显示提示dialog
	 * @param info		提示信息
	 * @param isNetwork	是否跳转打开手机设置界面
	 */
	private void showMessageDialog(String info,final boolean isNetwork){
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when it is created; setting the layout afterwards overrides that.
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		TextView mess_tv=(TextView) window.findViewById(R.id.content_tv);
		mess_tv.setText(info);
		Button confirmButton=(Button) window.findViewById(R.id.confirm_btn);
		Button cancleButton=(Button) window.findViewById(R.id.cancle_btn);
		// With isNetwork true, a cancel button appears and confirm opens the network settings;
		// with false, only a confirm button that closes the dialog is shown.
		if (isNetwork){
			//是网络问题
			cancleButton.setVisibility(View.VISIBLE);
			confirmButton.setText("设置网络");
		}else{
			cancleButton.setVisibility(View.GONE);
			confirmButton.setText("确认");
		}
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetwork){
					dialog.dismiss();
					Ap.openNetworkSettings(ImproveInfo.this);
				}else{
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

}
