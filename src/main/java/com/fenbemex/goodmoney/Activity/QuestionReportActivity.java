/*
 * Runs a feedback screen where the user picks one of six problem types, writes a description and
 * may attach one photo, then submits them with an optional device serial code read from the
 * launching intent. A photo comes from the camera or the gallery through startActivityForResult.
 * onActivityResult hands its path to saveCompressedImage, which scales the image down,
 * recompresses it into a new JPEG and then calls uploadPhoto. Uploading and submitting each run on
 * a worker thread and report back through ReportHandler on the main looper using message codes.
 * The picturePath field carries the image path through these steps, and uploadedFilePath, set from
 * the upload reply, is the picture value the submit request sends.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class QuestionReportActivity extends BaseActivity {
	
	/**
	 * Bound to the main looper in onCreate, so worker threads post their results here and
	 * handleMessage runs on the UI thread.
	 */
	private Handler messageHandler;
	ImageButton backButton; //回退按钮
	TextView codeText; //设备串号
	View codeLine;
	RelativeLayout typeLayout1; //问题类型列表的项
	RelativeLayout typeLayout2;
	RelativeLayout typeLayout3;
	RelativeLayout typeLayout4;
	RelativeLayout typeLayout5;
	RelativeLayout typeLayout6;
	RadioButton typeRadio1; //问题类型选择
	RadioButton typeRadio2;
	RadioButton typeRadio3;
	RadioButton typeRadio4;
	RadioButton typeRadio5;
	RadioButton typeRadio6;
	EditText descEdit; //问题描述输入
	Button submitButton; //提交按钮
	AlertDialog dialog;
	
	WaitingDialog loadingDialog;
	
	LinearLayout addLayout;
	ImageView identityImage; //拍照后的问题
	/**
	 * 0 means no type has been chosen yet; selectType sets 1 to 6, and validateInput refuses to
	 * submit while the value is 0.
	 */
	private int selectedType = 0; // 用于选择反馈类型
	/**
	 * Shared path: capturePhoto sets it before the camera opens, or it is set from the album
	 * result. saveCompressedImage then replaces it with the compressed copy that uploadPhoto sends
	 * and showPreview displays.
	 */
	private String picturePath = ""; //采集相册后本地路径
	private boolean hasImage = false;
	/**
	 * Server path taken from a successful upload reply. It stays empty when no photo was uploaded,
	 * and submitFeedback sends it as the picture either way.
	 */
	private String uploadedFilePath = "";
	private String serialCode = ""; //设备串号
	
	/**
	 * Request codes 2001 and 2002 let onActivityResult tell album results from camera results.
	 */
	public static final int REQUEST_ALBUM = 2000 + 1;//相册和摄像头 回调标识
	public static final int REQUEST_CAPTURE = 2000 + 2;//相册和摄像头 回调标识

	/**
	 * Directory chain built as <external storage>/easymoney/Caches/Images/capture/. Each constant
	 * appends one segment with a trailing slash, so a file name can be concatenated directly.
	 */
	public static final String APP_ROOT_PATH = String.format("%1$s/easymoney/", Environment.getExternalStorageDirectory().getPath());
	public static final String CACHE_PATH = String.format("%1$sCaches/", APP_ROOT_PATH);
	public static final String IMAGE_PATH = String.format("%1$sImages/", CACHE_PATH);
	public static final String CAPTURE_PATH = String.format("%1$scapture/", IMAGE_PATH);
	public static final String IMAGE_DIR = IMAGE_PATH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The serial code is read before the layout is set up because the visibility branch below
		// depends on it. getStringExtra returns null when the extra is absent, which is why that
		// check also tests for null.
		this.readIntentCode();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionreport);
	
		loadingDialog = new WaitingDialog(this);
		backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QuestionReportActivity.this.finish();
			}
		});
		
		codeText = (TextView)findViewById(R.id.code_tv);
		codeLine = (View)findViewById(R.id.code_line);
		if(serialCode == null || ("").equals(serialCode)) {
			codeText.setVisibility(View.GONE);
			codeLine.setVisibility(View.GONE);
		}else {
			codeText.setText("串号：" + serialCode);
			codeText.setVisibility(View.VISIBLE);
			codeLine.setVisibility(View.VISIBLE);
		}
		typeLayout1 = (RelativeLayout)findViewById(R.id.rl1);
		typeLayout2 = (RelativeLayout)findViewById(R.id.rl2);
		typeLayout3 = (RelativeLayout)findViewById(R.id.rl3);
		typeLayout4 = (RelativeLayout)findViewById(R.id.rl4);
		typeLayout5 = (RelativeLayout)findViewById(R.id.rl5);
		typeLayout6 = (RelativeLayout)findViewById(R.id.rl6);
		typeRadio1 = (RadioButton)findViewById(R.id.rb1);
		typeRadio2 = (RadioButton)findViewById(R.id.rb2);
		typeRadio3 = (RadioButton)findViewById(R.id.rb3);
		typeRadio4 = (RadioButton)findViewById(R.id.rb4);
		typeRadio5 = (RadioButton)findViewById(R.id.rb5);
		typeRadio6 = (RadioButton)findViewById(R.id.rb6);
		// Each row and its radio share one listener, and typeClickListener maps both ids to the
		// same type number.
		typeLayout1.setOnClickListener(typeClickListener);
		typeLayout2.setOnClickListener(typeClickListener);
		typeLayout3.setOnClickListener(typeClickListener);
		typeLayout4.setOnClickListener(typeClickListener);
		typeLayout5.setOnClickListener(typeClickListener);
		typeLayout6.setOnClickListener(typeClickListener);
		typeRadio1.setOnClickListener(typeClickListener);
		typeRadio2.setOnClickListener(typeClickListener);
		typeRadio3.setOnClickListener(typeClickListener);
		typeRadio4.setOnClickListener(typeClickListener);
		typeRadio5.setOnClickListener(typeClickListener);
		typeRadio6.setOnClickListener(typeClickListener);
		
		descEdit = (EditText)findViewById(R.id.et);
		addLayout = (LinearLayout)findViewById(R.id.add_ll);
		identityImage = (ImageView)findViewById(R.id.iden_iv);
		//点击LinearLayout事件
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add area and the image view both open the same picker, so a photo that is
				// already shown can be tapped to replace it.
				QuestionReportActivity.this.showPickDialog();
				
			}
		});
				
		//点击相机事件
		identityImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QuestionReportActivity.this.showPickDialog();
			}
		});
		
		//提交反馈按钮
		submitButton = (Button)findViewById(R.id.confirm_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submission happens only after validateInput passes; the photo is optional and is
				// not checked here.
				if(QuestionReportActivity.this.validateInput()) {
					submitFeedback();
				}
			}
		});
		Log.e("FEEDBACK","serial======"+serialCode);
		//主线程消息处理
		Looper looper = Looper.getMainLooper();
		messageHandler = new ReportHandler(looper);
	}
	
	/**
	 * Message codes are 1 for the submit result, 2 for the upload result, 8 for a failed upload and
	 * 9 for no data. Other codes are ignored.
	 */
	class ReportHandler extends Handler{
		
		public ReportHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: //提交反馈结果
				// msg.obj is the reply string from submitFeedback. It is passed to Ap.hexToBytes,
				// and the bytes are parsed as a CommonRes twice, once for stat and once for mess.
				String str = msg.obj.toString();
				try {
					byte[] data = Ap.hexToBytes(str);
					int stat = EasyMoneyBuffer.CommonRes.parseFrom(data).getStat();
					String mess = EasyMoneyBuffer.CommonRes.parseFrom(data).getMess();
					Log.e("FEEDBACK","data======"+stat+ " // mess======"+mess);
					// Only a stat equal to Ap.successCode closes the screen. Ap.loginExpiredCode goes
					// to login. Any other stat shows mess when it is non-empty and otherwise does
					// nothing.
					if(stat == Ap.successCode) {
						ToastUtils.showToast("提交成功! 感谢您的反馈。");
						QuestionReportActivity.this.finish();
					}else if(stat == Ap.loginExpiredCode) {
						Ap.kickToLogin();
					}else if(mess != null && !("").equals(mess)) {
						//弹出提示mess
						QuestionReportActivity.this.showMessageDialog(mess, false);
					}
				} catch (Exception e) {
					// A reply that fails to parse is only logged. The worker has already dismissed
					// the loading dialog, so the screen stays open with no message.
					e.printStackTrace();
				}
				break;
			case 2: //上传图片回调
				String resultStr = msg.obj.toString();
				// uploadPhoto sends code 2 only for text starting with "{", so the reply is read
				// as a map. stat is compared as a string, so only the exact text "10000" counts as
				// success.
				Map map = Ap.jsonToMap(resultStr);
				String stat = map.get("stat").toString();
				if("10000".equals(stat)) {
					uploadedFilePath = map.get("filePath").toString();
					CenterToast.showCenterToast("图片上传成功");
					QuestionReportActivity.this.showPreview();
				}else if(map.get("mess") != null) {
					// Without success, the server's mess is shown if present; otherwise a generic
					// retry message appears.
					QuestionReportActivity.this.showMessageDialog(map.get("mess").toString(), false);
				}else {
					QuestionReportActivity.this.showMessageDialog("上传失败，请重试。", false);
				}
				break;
			case 8:
				QuestionReportActivity.this.showMessageDialog("上传失败，请重试。", false);
				break;
			// Code 9 comes from submitFeedback when the POST returns an empty string.
			case 9:
				AppUtils.showToast("暂无数据");
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Checks run in order, type first and then description, so at most one toast appears per tap.
	 * length counts every character, so a description made only of spaces passes.
	 */
	private boolean validateInput() {
		boolean allowed = false;
		if(selectedType == 0) {
			ToastUtils.showToast("请选择反馈问题类型");
		}else if(descEdit.length() == 0) {
			ToastUtils.showToast("请填写反馈问题描述");
		}else {
			allowed = true;
		}
		
		return allowed;
	}
	
	//点击条目或者RadioBtn事件
	private View.OnClickListener typeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Row ids rl1 to rl6 and radio ids rb1 to rb6 map pairwise to types 1 to 6; any other
			// id is ignored.
			switch (v.getId()) {
			case R.id.rl1:
				selectType(1);
				break;
			case R.id.rl2:
				selectType(2);
				break;
			case R.id.rl3:
				selectType(3);
				break;
			case R.id.rl4:
				selectType(4);
				break;
			case R.id.rb1:
				selectType(1);
			break;
			case R.id.rb2:
				selectType(2);
				break;
			case R.id.rb3:
				selectType(3);
				break;
			case R.id.rb4:
				selectType(4);
				break;
			case R.id.rl5:
				selectType(5);
				break;
			case R.id.rb5:
				selectType(5);
				break;
			case R.id.rl6:
				selectType(6);
				break;
			case R.id.rb6:
				selectType(6);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Stores the type and redraws all six radios by background: checkbox_true on the chosen one
	 * and checkbox_false on the rest. A value outside 1 to 6 changes nothing.
	 */
	private void selectType(int type) {
		if(type == 1) {
			selectedType = 1;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_true);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_false);
		}else if(type == 2) {
			selectedType = 2;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_true);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_false);
		}else if(type == 3) {
			selectedType = 3;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_true);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_false);
		}else if(type == 4) {
			selectedType = 4;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_true);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_false);
		}else if(type == 5) {
			selectedType = 5;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_true);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_false);
		}else if(type == 6) {
			selectedType = 6;
			typeRadio1.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio2.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio3.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio4.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio5.setBackgroundResource(R.drawable.checkbox_false);
			typeRadio6.setBackgroundResource(R.drawable.checkbox_true);
		}
	}
	
	//提交反馈
	private void submitFeedback() {
		// Without a network, only a toast is shown and no thread starts.
		if(Ap.isNetworkAvailable()) {
			loadingDialog.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The request is built on the worker thread, so it reads selectedType, the
						// description text and uploadedFilePath as they stand when the thread
						// runs.
						EasyMoneyBuffer.QuestionReq.Builder builder = EasyMoneyBuffer.QuestionReq.newBuilder();
						builder.setId(UserPreferences.getUserId());
						builder.setToken(UserPreferences.getUserTicket());
						builder.setType(selectedType);
						builder.setContent(descEdit.getText().toString());
						// serialCode is null when the intent had no code extra, and in that case
						// the builder is given an empty string instead.
						builder.setCode(serialCode == null ? "" : serialCode);
						builder.setPic(uploadedFilePath);
						String result = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_submitquestion), builder.build().toByteArray());
						QuestionReportActivity.this.loadingDialog.dismiss();
						Message msg = Message.obtain();
						// An empty reply becomes code 9, which shows a no-data toast; any other
						// reply goes to case 1 for parsing.
						msg.what = "".equals(result) ? 9 : 1;
						msg.obj = result;
						messageHandler.sendMessage(msg);
					} catch (Exception e) {
						// A failure here only closes the loading dialog. No message is posted, so
						// the user sees no result.
						e.printStackTrace();
						QuestionReportActivity.this.loadingDialog.dismiss();
					}
				}
			}).start();
			
		}else {
			ToastUtils.showToast(getString(R.string.plzchecknet));
		}
	}
	
	//上传图片
	private void uploadPhoto() {
		if(Ap.isNetworkAvailable()) {
			loadingDialog.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					//文件上传
			        try {
			        	// Sends the compressed file that saveCompressedImage just wrote to
			        	// picturePath.
			        	String result = FileUploader.uploadFile(new File(picturePath), getString(R.string.serviceurl)+getString(R.string.inter_uploadpic));
			        	Log.e("uiploadpic","result======"+result);
			        	QuestionReportActivity.this.loadingDialog.dismiss();
			        	// Only a non-empty reply starting with "{" is passed on as code 2. A null,
			        	// empty or other reply becomes code 8, the generic upload failure.
			        	if(result != null && !("").equals(result) && result.startsWith("{")){
			        		Message msg = Message.obtain();
			        		msg.what = 2;
			        		msg.obj = result;
			        		messageHandler.sendMessage(msg);
			        	}else {
			        		Message msg = Message.obtain();
			        		msg.what = 8;
			        		msg.obj = "";
			        		messageHandler.sendMessage(msg);
			        	}
					} catch (Exception e) {
						// An exception also posts code 8, so the user sees the same retry dialog
						// as for a bad reply.
						e.printStackTrace();
						QuestionReportActivity.this.loadingDialog.dismiss();
						Log.e("FEEDBACK", "uploadPhoto 异常=="+e.getLocalizedMessage());
						Message msg = Message.obtain();
		        		msg.what = 8;
		        		msg.obj = "";
		        		messageHandler.sendMessage(msg);
					}
				}
			}).start();
		}else {
			Toast.makeText(this, getString(R.string.plzchecknet), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode, so a cancelled camera or album leaves picturePath unchanged
        // and nothing is compressed or uploaded.
        switch (resultCode) {
            case Activity.RESULT_OK:
                    // For the camera, capturePhoto set picturePath before launch and the camera
                    // writes to that file, so both branches compress the same field.
                    if (requestCode == QuestionReportActivity.REQUEST_ALBUM) {
                        //图片原始路径
                        Uri uri = data.getData();
                        // If the album returns no URI, picturePath keeps its previous value, which
                        // may be the initial empty string or an earlier file.
                        if (uri != null) {
                            String scheme = uri.getScheme();
                            // A file URI already carries the path. Other schemes, such as content
                            // URIs, are looked up through resolveImagePath.
                            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            	picturePath = uri.getEncodedPath();
                            } else {
                            	picturePath = resolveImagePath(uri);
                            }
                        }

                        //将图片进行压缩并保存到指定路径
                        saveCompressedImage(picturePath);
                    } else if (requestCode == QuestionReportActivity.REQUEST_CAPTURE) {
                        //将图片进行压缩并保存到指定路径
                    	saveCompressedImage(picturePath);
                    }
               
                break;
            case Activity.RESULT_CANCELED:
                return;
        }
    }
	
	/**
	 * 根据原图路径压缩图片，保存后上传
	 */ 
	public void saveCompressedImage(String filePath) {
//		获取屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		// The screen size in pixels is the target: the picture is downsampled until it is no
		// larger than the screen.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float hh = dm.heightPixels;//屏幕高
		float ww = dm.widthPixels; //屏幕款
		
		//计算压缩比例值
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions into options without allocating pixels. For
		// an unreadable path they come back as -1, which keeps the sample size at 1 and lets the
		// second decode return null.
		options.inJustDecodeBounds = true;
		Bitmap image = BitmapFactory.decodeFile(filePath, options);
		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		// Example: a 4000 by 3000 photo on a 1080 by 1920 screen is wider than tall, so the ratio
		// is 4000 / 1080 ≈ 3.70. Its log2 is about 1.89, which rounds up to 2, giving a sample
		// size of 2^2 = 4 and a 1000 by 750 bitmap. ww and hh are floats, so the ratio keeps its
		// fraction.
		int h = options.outHeight;
		
		//重新读取图片，注意此时只要，options.inJustDecodeBounds 已经设回false了
		//采样率取不小于缩放比例的2的幂
		options.inSampleSize = (w <= ww && h <= hh)
				? 1
				: (int) Math.pow(2.0, Math.ceil(Math.log(w >= h ? w / ww : h / hh) / Math.log(2.0)));
		// This second decode, with inJustDecodeBounds false, returns real pixels at the chosen
		// sample size.
		image = BitmapFactory.decodeFile(filePath, options);
		// No picture could be read (no path from the album, or not an image): nothing to upload.
		if(image == null) {
			ToastUtils.showToast("上传失败，请重试。");
			return;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The first pass at quality 100 measures the size, and the loop starts only if that result
		// is larger than the limit.
		image.compress(CompressFormat.JPEG, 100, bos); //将bitmap放入字节数组中
		
		int quality = 100;
		System.out.println(bos.toByteArray().length);
		// The limit is 1024 * 500 = 512000 bytes. Each pass clears the buffer and recompresses:
		// the first pass again at 100, then 80, 60 and so on, stopping as soon as a result fits.
		while(bos.toByteArray().length > 1024 * 500) {
			bos.reset();//重置bs即清空bos
			image.compress(CompressFormat.JPEG, quality, bos);
			quality -= 20;
			System.out.println(bos.toByteArray().length);
		}
		
		//保存图片到本地
		try {
			File desFile = new File(Ap.storagePath);
			if(!desFile.exists()) {
				desFile.mkdirs();
			}

			// The compressed bytes go to a new file in Ap.storagePath, so a picked album photo
			// stays as it was; picturePath then names the file uploadPhoto sends.
			picturePath = Ap.storagePath + newTimestamp() + ".jpg";
			FileOutputStream fos = new FileOutputStream(picturePath);
			bos.writeTo(fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				bos.flush();
				bos.close();
				// uploadPhoto runs in finally, so it is called even when writing the file throws,
				// and it then sends whatever picturePath holds.
				uploadPhoto();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//显示大图
	private void showPreview() {
		// picturePath here is the compressed copy, loaded into the image view through Glide with
		// the application context.
		Glide.with(getApplicationContext()).load(picturePath).into(identityImage);
		identityImage.setVisibility(View.VISIBLE);
		// The add area is hidden once a photo is shown, and tapping the image reopens the picker.
		addLayout.setVisibility(View.GONE);
		hasImage = true;
	}
	
	@SuppressWarnings("deprecation")
	//弹出自定义popuwindow
	private void showPickDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(R.layout.popwindowlayout, null);
		// The popup spans the screen width and sizes its height to its layout.
		PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Because it is focusable and has a background, the popup takes key events and closes on a
		// touch outside it.
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		
		 //设置popupwindow显示的动画
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        
        // add_ll serves as the anchor view for the popup's window. Gravity.BOTTOM with zero
        // offsets places the popup at the bottom of the screen.
        popupWindow.showAtLocation((View) findViewById(R.id.add_ll), Gravity.BOTTOM, 0, 0);
        
      //点击拍摄监听
        ((Button)popView.findViewById(R.id.capture_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                capturePhoto(QuestionReportActivity.REQUEST_CAPTURE);
                // Each button launches its activity and then dismisses the popup, and the result
                // arrives later in onActivityResult.
                popupWindow.dismiss();
			}
		});
        
      //点击相册监听
        ((Button)popView.findViewById(R.id.album_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                pickFromAlbum(QuestionReportActivity.REQUEST_ALBUM);
                popupWindow.dismiss();
			}
		});
		
        popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				System.out.println("popWindow消失");    
			}
		});
	}

	/**
     * Capture a picture
     */
    public String capturePhoto(int requestCode) {

        // picturePath is fixed before launch and passed as EXTRA_OUTPUT, so the camera writes the
        // full picture to that file and onActivityResult compresses it from there.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ensureDirectory(QuestionReportActivity.CAPTURE_PATH);

        picturePath = String.format("%1$s%2$s.jpg", QuestionReportActivity.CAPTURE_PATH, newTimestamp());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));

        startActivityForResult(intent, requestCode);
        
        Log.e("", "path======"+picturePath);
        // Returns the same path it stored in picturePath; the call in showPickDialog ignores the
        // return value.
        return picturePath;
    }

    /**
     * Select a picture from the gallery
     */
    public void pickFromAlbum(int requestCode) {

        // ACTION_PICK on the external image collection returns a URI in the result data, which
        // onActivityResult turns into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);

        startActivityForResult(intent, requestCode);
    }
    
    /**
     * 生成当前时间的时间戳
     */
    public static String newTimestamp() {
        // In the pattern yyyyMMddhhmmssSS, hh is the hour on a 12-hour clock, so 3 AM and 3 PM
        // both give 03. SS prints the milliseconds with at least two digits, so 7 ms gives 07 and
        // 123 ms gives 123.
        return new SimpleDateFormat("yyyyMMddhhmmssSS", Locale.getDefault()).format(new Date());
    }
    
    /**
     * 解析指定的intent返回的图片路径
     */
    public String resolveImagePath(Uri uri) {
        String imagePath;
        String[] projection = {MediaStore.Images.Media.DATA};
        // Asks the content resolver for the DATA column of the given URI, whose value is used as
        // the file path.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        // An empty cursor gives null; saveCompressedImage then fails to decode it and shows the
        // upload-failure toast.
        if (cursor.moveToFirst()) {

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            imagePath = cursor.getString(columnIndex);
        } else {
            imagePath = null;
        }
        cursor.close();

        return imagePath;
    }
    
    /** 
     * 确保保存图片的目录存在
     */
    public static void ensureDirectory(String path) {

        File file = new File(path);
        // An existing directory returns at once. A plain file at the path is deleted so the
        // directory can be created in its place.
        if (file.exists()) {
            if (file.isDirectory()) {
                return;
            } else {
                file.delete();
            }
        }

        //创建目录
        file.mkdirs();
    }
    
    /**
     * When showNet is true, the confirm button becomes a shortcut to network settings and cancel
     * is shown. Every call in this class passes false, so only the confirm button appears.
     */
    private void showMessageDialog(String text, final boolean showNet) {
		// A reply that lands after the user left the screen shows nothing: its window is gone.
		if(isFinishing()) {
			return;
		}
		dialog = new AlertDialog.Builder(this).create();
		// show() comes before setContentView so that the custom layout replaces the content the
		// AlertDialog builds when it is shown.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.messagedialog);
		//设置提示内容
		TextView textView = (TextView)window.findViewById(R.id.content_tv);
		textView.setText(text);
		Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
		Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);
		
		if(showNet) {
			cancleBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("设置网络");
		}else {
			cancleBtn.setVisibility(View.GONE);
			confirmBtn.setText("确认");
		}
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(showNet) {
					dialog.dismiss();
					Ap.openNetworkSettings(QuestionReportActivity.this);
				}else {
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
    
    /**
     * 读取传入的设备串号
     * */
    private void readIntentCode() {
    	Intent intent = getIntent();
    	// serialCode is null when the launching intent has no code extra; onCreate and
    	// submitFeedback both handle that case.
    	serialCode = intent.getStringExtra("code");
    }
}
