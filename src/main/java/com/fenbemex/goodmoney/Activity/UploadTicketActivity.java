/*
 * Runs a screen where the user takes or picks up to ten photos for a product code, uploads each
 * one, and then submits them with a price. A tap on a slot stores its index in photoIndex and
 * opens a camera/album popup. The chosen image comes back through onActivityResult,
 * compressAndUpload shrinks and recompresses it into a file, and uploadPhoto posts that file on a
 * worker thread. Worker threads report back only through ResultHandler on the main looper, using
 * message codes 1, 2, 8 and 9. Slot 0 must be uploaded before submitTicket can run; it sends the
 * stored server paths and the price as a protobuf request.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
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

/**
 * Holds the product details from the launching intent, the server path of each uploaded picture
 * and the slot now being filled. These are plain fields that the UI thread and the reply handler
 * both read and write.
 */
public class UploadTicketActivity extends BaseActivity {
    ImageButton backButton;
    TextView codeText, nameText;
    /**
     * Ten picture slots, slot 0 to slot 9 in order. Slot 0 is the sales voucher, which is required
     * before submit. showPhotoInView reveals idenImage5 to idenImage10 one after another as the
     * slot before each gets a picture.
     */
    ImageView idenImage1, idenImage2, idenImage3, idenImage4, idenImage5, idenImage6, idenImage7, idenImage8, idenImage9, idenImage10;
    EditText priceEdit;
    Button confirmButton;

    private Handler handler;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell an album
     * pick from a camera capture.
     */
    public static final int REQUEST_PICK_IMAGE = 2001;
    public static final int REQUEST_CAPTURE_IMAGE = 2002;
    private String productName = "";
    private String brand = "";
    private String productType = "";
    private String color = "";
    private String memo = "";
    private String time = "";
    private String picPath = "";
    private String code = "";
    /**
     * Directory chain on external storage: baseDir, then Caches/, Images/ and capture/ below it.
     * captureImage writes camera output into the capture folder.
     */
    public static final String baseDir = String.format("%1$s/easymoney/", Environment.getExternalStorageDirectory().getPath());
    public static final String cacheDir = String.format("%1$sCaches/", baseDir);
    public static final String imageDir = String.format("%1$sImages/", cacheDir);
    public static final String captureDir = String.format("%1$scapture/", imageDir);
    public static final String picDir = imageDir;
    /**
     * Path of the image being handled. captureImage sets it before the camera starts, or the album
     * result sets it. compressAndUpload then replaces it with the compressed copy that uploadPhoto
     * sends.
     */
    private String imagePath = "";

    // 是否已上传销售凭证照片
    private boolean hasIdentityPhoto = false;

    AlertDialog messageDialog;
    WaitingDialog loadingDialog;

    /**
     * Server path returned for each slot: billPic for slot 0 and uploadedPic1 to uploadedPic9 for
     * slots 1 to 9. An empty string means the slot was not uploaded. submitTicket sends all ten as
     * they stand.
     */
    private String billPic = "";
    private String uploadedPic1 = "";
    private String uploadedPic2 = "";
    private String uploadedPic3 = "";
    private String uploadedPic4 = "";
    private String uploadedPic5 = "";
    private String uploadedPic6 = "";
    private String uploadedPic7 = "";
    private String uploadedPic8 = "";
    private String uploadedPic9 = "";

    /**
     * photoIndex is read again when the upload reply arrives, so the reply is stored for whichever
     * slot is current at that moment.
     */
    private String photoIndex = "";    // 当前照片位置的标记     0-9分别代表各个展示位置


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the layout is built because the text set further down uses code,
        // productName, color and memo.
        loadIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uploadticket);

        loadingDialog = new WaitingDialog(this);

        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        codeText = (TextView) findViewById(R.id.code_tv);
        nameText = (TextView) findViewById(R.id.name_tv);

        idenImage1 = (ImageView) findViewById(R.id.iden_iv);
        idenImage2 = (ImageView) findViewById(R.id.iden2_iv);
        idenImage3 = (ImageView) findViewById(R.id.iden3_iv);
        idenImage4 = (ImageView) findViewById(R.id.iden4_iv);
        idenImage5 = (ImageView) findViewById(R.id.iden5_iv);
        idenImage6 = (ImageView) findViewById(R.id.iden6_iv);
        idenImage7 = (ImageView) findViewById(R.id.iden7_iv);
        idenImage8 = (ImageView) findViewById(R.id.iden8_iv);
        idenImage9 = (ImageView) findViewById(R.id.iden9_iv);
        idenImage10 = (ImageView) findViewById(R.id.iden10_iv);

        priceEdit = (EditText) findViewById(R.id.et);

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit is allowed only once slot 0 has an uploaded picture. showPhotoInView sets
                // this flag only after a successful upload.
                if (hasIdentityPhoto) {
                    submitTicket();
                } else {
                    Toast.makeText(UploadTicketActivity.this, "请上传销售凭证照片", Toast.LENGTH_SHORT).show();
                }
            }
        });


        codeText.setText("串号：" + code);
        // A non-empty color or memo gets a leading full-width comma. For example, productName
        // "P1", color "黑" and an empty memo read as "产品名称：P1，黑".
        if (!"".equals(color)) {
            color = "，" + color;
        }
        if (!"".equals(memo)) {
            memo = "，" + memo;
        }
        nameText.setText("产品名称：" + productName + color + memo);

        // Each slot listener stores its index as a string, "0" to "9", before opening the popup.
        // The same string later picks the view to fill and the field that keeps the server path.
        idenImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "0";
                showPhotoPopup();
            }
        });
        idenImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "1";
                showPhotoPopup();
            }
        });
        idenImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "2";
                showPhotoPopup();
            }
        });
        idenImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "3";
                showPhotoPopup();
            }
        });
        idenImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "4";
                showPhotoPopup();
            }
        });
        idenImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "5";
                showPhotoPopup();
            }
        });
        idenImage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "6";
                showPhotoPopup();
            }
        });
        idenImage8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "7";
                showPhotoPopup();
            }
        });
        idenImage9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "8";
                showPhotoPopup();
            }
        });
        idenImage10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoIndex = "9";
                showPhotoPopup();
            }
        });

        // The handler is bound to the main looper so that replies posted from worker threads
        // update views on the UI thread.
        Looper mainLooper = Looper.getMainLooper();
        handler = new ResultHandler(mainLooper);
    }

    /**
     * Converts the typed price to cents. "12.34" parses to 12.34; times 100 gives 1234.0, which
     * rounds to 1234. Empty or non-numeric text throws NumberFormatException and yields 0, and so
     * does a rounded value too large for an int.
     */
    private int getPriceInCents(){
        int price = 0;
        try {
            String priceStr = String.valueOf(Math.round(Double.parseDouble(priceEdit.getText().toString()) * 100));
            price = Integer.parseInt(priceStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return price;
    }

    /**
     * Posts the file at imagePath to the upload endpoint on a new thread, with the waiting dialog
     * shown while it runs. The reply reaches ResultHandler as message 2 (a JSON body) or message 8
     * (failure). Without a network it only shows a toast.
     */
    private void uploadPhoto() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strResult = FileUploader.uploadFile(new File(imagePath),
                                getString(R.string.serviceurl) + getString(R.string.inter_uploadpic));
                        Log.e("uiploadpic", "result======" + strResult);
                        loadingDialog.dismiss();
                        // Only a non-empty body starting with "{" is handed on as JSON under what
                        // 2. Anything else is posted as what 8, a failed upload.
                        if (strResult != null && !"".equals(strResult) && strResult.startsWith("{")) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = strResult;
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.what = 8;
                            message.obj = "";
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("UploadTicketActivity", "uploadPhoto 异常==" + e.getLocalizedMessage());
                        Message message = Message.obtain();
                        message.what = 8;
                        message.obj = "";
                        handler.sendMessage(message);
                    }
                }
            }).start();
        } else {
            Toast.makeText(UploadTicketActivity.this, getString(R.string.plzchecknet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a ScanReq from the logged-in user's id and token, the product code, the ten stored
     * picture paths, the price in cents and the device id. It serializes the request and posts the
     * bytes on a worker thread. A non-empty reply goes to the handler as message 1, an empty one
     * as message 9.
     */
    private void submitTicket() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.ScanReq.Builder scanBuilder = EasyMoneyBuffer.ScanReq.newBuilder();
                        scanBuilder.setId(UserPreferences.getUserId());
                        scanBuilder.setToken(UserPreferences.getUserTicket());
                        scanBuilder.setPlat(1);
                        scanBuilder.setCode(code);
                        scanBuilder.setBill(billPic);
                        scanBuilder.setPic1(uploadedPic1);
                        scanBuilder.setPic2(uploadedPic2);
                        scanBuilder.setPic3(uploadedPic3);
                        scanBuilder.setPic4(uploadedPic4);
                        scanBuilder.setPic5(uploadedPic5);
                        scanBuilder.setPic6(uploadedPic6);
                        scanBuilder.setPic7(uploadedPic7);
                        scanBuilder.setPic8(uploadedPic8);
                        scanBuilder.setPic9(uploadedPic9);
                        // 以分为单位提交
                        scanBuilder.setPrice(getPriceInCents());

                        scanBuilder.setDevice(Ap.getImei());
                        EasyMoneyBuffer.ScanReq req = scanBuilder.build();
                        byte[] bytes = req.toByteArray();
                        // The endpoint URL is the service base string followed by the ticket path,
                        // both taken from string resources.
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_uploadticket), bytes);
                        Log.e("submitInfo", "bill=====" + billPic + " // pic1===" + uploadedPic1 +
                                        " // pic2===" + uploadedPic2 + " // pic3===" + uploadedPic3
                        );
                        Log.e("submitInfo", "strResult=====" + strResult);
                        // The reply stays as text here; ResultHandler decodes it from hex.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = strResult;
                            handler.sendMessage(message);
                        } else {
                            loadingDialog.dismiss();
                            Message message = Message.obtain();
                            message.what = 9;
                            message.obj = "";
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("UploadTicketActivity", "submitInfo 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. A cancelled camera or album returns nothing, and the slot
        // stays as it was.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_PICK_IMAGE) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // A file: URI already carries the path. Other URIs, such as content: ones
                        // from the media store, are resolved through getPathFromUri.
                        if ("file".equals(uri.getScheme()))
                            imagePath = uri.getEncodedPath();
                        else
                            imagePath = getPathFromUri(uri);
                    }
                    compressAndUpload(imagePath);
                } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
                    // For a capture, captureImage set imagePath before the camera started, so the
                    // photo is read from that file.
                    compressAndUpload(imagePath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the picture at path scaled to fit the screen, then recompresses it as JPEG until it
     * is at most 500 KB. It writes the result to a new file and uploads that file.
     */
    public void compressAndUpload(String path) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float hh = dm.heightPixels;// 屏幕高度像素
        float ww = dm.widthPixels;// 屏幕宽度像素
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the image bounds into opts, so no pixels are loaded yet.
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int width = opts.outWidth;
        int height = opts.outHeight;
        int size = 0;

        if (width <= ww && height <= hh) {
            size = 1;
        } else {
            // inSampleSize is the power of two at or above the ratio of the larger side to the
            // screen. Example: a 4000x3000 image on a 1080x1920 screen gives 4000/1080 ≈ 3.70,
            // log2 ≈ 1.89, ceiling 2, size 4, so it decodes at 1000x750.
            double scale = width >= height ? width / ww : height / hh;
            double log = Math.log(scale) / Math.log(2);
            double logCeil = Math.ceil(log);
            size = (int) Math.pow(2, logCeil);
        }
        opts.inSampleSize = size;
        bitmap = BitmapFactory.decodeFile(path, opts);
        // No picture could be read (no path from the album, or not an image): nothing to upload.
        if (bitmap == null) {
            ToastUtils.showToast("上传失败，请重试。");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality starts at 100. Each loop pass rewrites the whole buffer at the current
        // quality and then lowers the quality by 20.
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        System.out.println(baos.toByteArray().length);
        while (baos.toByteArray().length > 500 * 1024) { // 循环判断压缩后图片是否大于500kb,大于继续压缩
            baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 20;
            System.out.println(baos.toByteArray().length);
        }
        FileOutputStream fos = null;
        try {
            // Ap.storagePath is created, with any missing parents, the first time it is needed.
            File storageDir = new File(Ap.storagePath);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            // The compressed JPEG goes to a new file in Ap.storagePath, so a picked album photo
            // stays as it was; imagePath then names the copy that is uploaded and shown.
            imagePath = Ap.storagePath + createTimestamp() + ".jpg";
            fos = new FileOutputStream(imagePath);
            baos.writeTo(fos);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                baos.flush();
                baos.close();
                if (fos != null) {
                    fos.close();
                }
                // The upload starts from the finally block, after the streams have been closed.
                uploadPhoto();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the uploaded file in the slot named by photoIndex. Slot 0 also marks the voucher as
     * present. Slots 3 to 8 each make the next view visible, so slots appear one by one.
     */
    private void showPhotoInView() {
        if ("0".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage1);
            hasIdentityPhoto = true;
        } else if ("1".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage2);
        } else if ("2".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage3);
        } else if ("3".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage4);
            idenImage5.setVisibility(View.VISIBLE);
        } else if ("4".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage5);
            idenImage6.setVisibility(View.VISIBLE);
        } else if ("5".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage6);
            idenImage7.setVisibility(View.VISIBLE);
        } else if ("6".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage7);
            idenImage8.setVisibility(View.VISIBLE);
        } else if ("7".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage8);
            idenImage9.setVisibility(View.VISIBLE);
        } else if ("8".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage9);
            idenImage10.setVisibility(View.VISIBLE);
        } else if ("9".equals(photoIndex)) {
            Glide.with(getApplicationContext()).load(imagePath).into(idenImage10);
        }
    }

    /**
     * Opens a popup at the bottom of the window with camera and album buttons. Each button starts
     * its activity and then dismisses the popup; the result comes back through onActivityResult
     * with the matching request code.
     */
    private void showPhotoPopup() {
        // 利用layoutInflater获得View
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popwindowlayout, null);

        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置popWindow弹出窗体可点击
        window.setFocusable(true);


        // 设置popWindow的背景和显示、消失动画
        window.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        // 在底部显示
        window.showAtLocation((View) findViewById(R.id.confirm_btn),
                Gravity.BOTTOM, 0, 0);

        Button cameraButton = (Button) view.findViewById(R.id.capture_btn);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImage(REQUEST_CAPTURE_IMAGE);
                window.dismiss();
            }
        });

        Button albumButton = (Button) view.findViewById(R.id.album_btn);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(REQUEST_PICK_IMAGE);
                window.dismiss();
            }
        });

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });
    }

    /**
     * Chooses the output file before the camera starts: a timestamp-named .jpg in the capture
     * folder, which ensureDirectory creates first. The path is kept in imagePath because
     * onActivityResult reads the capture from that field, not from the returned intent.
     */
    public String captureImage(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // This local captureDir has the same value as the static field of the same name.
        String captureDir = String.format("%1$scapture/", imageDir);
        ensureDirectory(captureDir);
        imagePath = String.format("%1$s%2$s.jpg", captureDir, createTimestamp());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
        startActivityForResult(intent, requestCode);
        Log.e("", "path======" + imagePath);
        return imagePath;
    }

    /**
     * Asks the media store picker for any image; the chosen item's URI arrives as the data of the
     * result intent.
     */
    public void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Makes sure pathName is a directory. An existing directory is left alone, a plain file at
     * that path is deleted first, and missing folders, parents included, are created.
     */
    public static void ensureDirectory(String pathName) {
        File folder = new File(pathName);
        if (folder.exists()) {
            if (folder.isDirectory())
                return;
            folder.delete();
        }
        folder.mkdirs();
    }

    /**
     * Formats the current time as a string of digits, used as the file name for captured and
     * compressed images.
     */
    public static String createTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmssSS", Locale.getDefault());
        return formatter.format(new Date());
    }

    /**
     * Looks up the file path of a media-store URI through its DATA column. Returns null when the
     * query gives no row.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    /**
     * Runs on the main looper and turns worker-thread results into UI: 1 is the submit reply, 2 a
     * JSON upload reply, 8 a failed upload and 9 an empty submit reply.
     */
    class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String strBack = msg.obj.toString();
                    try {
                        // The submit reply is a hex string; its bytes are parsed as a
                        // CommonWealthRes to read stat and mess. A parse failure is caught and
                        // nothing is shown.
                        byte[] bytes = Ap.hexToBytes(strBack);
                        int stat = EasyMoneyBuffer.CommonWealthRes.parseFrom(bytes).getStat();
                        String mess = EasyMoneyBuffer.CommonWealthRes.parseFrom(bytes).getMess();
                        Log.e("SUBMIT_BACK", "data======" + stat + " // mess======" + mess);
                        // The branch taken when stat equals Ap.successCode shows the success toast and
                        // closes the screen.
                        if (stat == Ap.successCode) {
                            // 成功
                            CenterToast.showCenterToast("提交成功");
                            finish();
                        } else {
                            // Ap.loginExpiredCode sends the user to log in. Any other stat shows
                            // the server message, and only when it is non-empty.
                            if (stat == Ap.loginExpiredCode) { // 登录超时
                                Ap.kickToLogin();
                            } else {
                                if (mess != null && !"".equals(mess)) {
                                    showMessageDialog(mess, false);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // The upload reply is JSON. A stat of "10000" means success, and filePath
                    // holds the server path to store for the current slot.
                    Map<String, Object> resultMap = Ap.jsonToMap(msg.obj.toString());
                    if ("10000".equals(resultMap.get("stat").toString())) {
                        if ("0".equals(photoIndex)) {
                            billPic = resultMap.get("filePath").toString();
                        } else if ("1".equals(photoIndex)) {
                            uploadedPic1 = resultMap.get("filePath").toString();
                        } else if ("2".equals(photoIndex)) {
                            uploadedPic2 = resultMap.get("filePath").toString();
                        } else if ("3".equals(photoIndex)) {
                            uploadedPic3 = resultMap.get("filePath").toString();
                        } else if ("4".equals(photoIndex)) {
                            uploadedPic4 = resultMap.get("filePath").toString();
                        } else if ("5".equals(photoIndex)) {
                            uploadedPic5 = resultMap.get("filePath").toString();
                        } else if ("6".equals(photoIndex)) {
                            uploadedPic6 = resultMap.get("filePath").toString();
                        } else if ("7".equals(photoIndex)) {
                            uploadedPic7 = resultMap.get("filePath").toString();
                        } else if ("8".equals(photoIndex)) {
                            uploadedPic8 = resultMap.get("filePath").toString();
                        } else if ("9".equals(photoIndex)) {
                            uploadedPic9 = resultMap.get("filePath").toString();
                        }
                        CenterToast.showCenterToast("图片上传成功");
                    } else {
                        if (resultMap.get("mess") != null) {
                            showMessageDialog(resultMap.get("mess").toString(), false);
                        } else {
                            showMessageDialog("上传失败，请重试。", false);
                        }
                        // Returning here skips showPhotoInView. A failed slot therefore keeps no
                        // picture, and for slot 0 submit stays blocked.
                        return;
                    }
                    showPhotoInView();
                    break;
                case 8:
                    showMessageDialog("上传失败，请重试。", false);
                    break;
                case 9:
                    // Message 9 means submitTicket got an empty reply from the server.
                    AppUtils.showToast("暂无数据");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a one-off dialog with message. With isNetWorkSetting true, a cancel button appears and
     * confirm opens the network settings. With false, which every call here passes, there is only
     * a confirm button that closes the dialog.
     */
    private void showMessageDialog(String message, final boolean isNetWorkSetting) {
        // A reply that lands after the user left the screen shows nothing: its window is gone.
        if (isFinishing()) {
            return;
        }
        messageDialog = new AlertDialog.Builder(this).create();
        messageDialog.show();
        Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView messageText = (TextView) window.findViewById(R.id.content_tv);
        messageText.setText(message);
        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleButton = (Button) window.findViewById(R.id.cancle_btn);
        if (isNetWorkSetting) {
            cancleButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            cancleButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetWorkSetting) {
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(UploadTicketActivity.this);
                } else {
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

    /**
     * Copies the launching intent's string extras into fields; a missing extra becomes null.
     */
    private void loadIntentExtras() {
        productName = getIntent().getStringExtra("name");
        brand = getIntent().getStringExtra("brand");
        productType = getIntent().getStringExtra("type");
        color = getIntent().getStringExtra("color");
        memo = getIntent().getStringExtra("mem");
        time = getIntent().getStringExtra("time");
        picPath = getIntent().getStringExtra("pic");
        code = getIntent().getStringExtra("code");
    }
}
