/*
 * Shows and edits the signed-in user's profile: avatar, nickname and gender can be changed, while
 * phone, account and invite code are only displayed from UserPreferences. A new avatar comes from
 * the camera or the album through onActivityResult, is shrunk by compressImage and is sent by
 * uploadAvatar on a worker thread. The server's file path then lands in avatarUrl through
 * UserInfoHandler. Pressing save runs saveUserInfo, which posts avatarUrl, nickname and gender as
 * a protobuf request, and the handler writes them to UserPreferences only when the reply reports
 * success. Worker threads never update views directly; they post numbered messages to
 * messageHandler, which runs on the main looper.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.FileUploader;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.CircularImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class UserInfo extends BaseActivity {


    /**
     * Storage paths under external storage; each one ends in a slash, so the next path or a file
     * name can be appended by plain formatting.
     */
    public static final String APP_ROOT_DIR;
    public static final String CACHE_DIR;
    public static final String CAPTURE_DIR;
    public static final String IMAGE_DIR;
    public static final String DEFAULT_IMAGE_DIR;

    static {
        File externalDir = Environment.getExternalStorageDirectory();
        APP_ROOT_DIR = String.format("%1$s/jishibao/",externalDir.getPath());
        CACHE_DIR = String.format("%1$sCaches/",APP_ROOT_DIR);
        IMAGE_DIR = String.format("%1$sImages/",CACHE_DIR);
        CAPTURE_DIR = String.format("%1$scapture/",IMAGE_DIR);
        // DEFAULT_IMAGE_DIR is the same string as IMAGE_DIR, so DEFAULT_IMAGE_DIR plus "capture/"
        // in startCapture names exactly CAPTURE_DIR.
        DEFAULT_IMAGE_DIR= IMAGE_DIR;
    }

    ImageButton backButton;

    /**
     * Created in onCreate and replaced by a new instance each time uploadAvatar or loadUserInfo
     * runs; worker threads dismiss whichever instance the field holds.
     */
    WaitingDialog loadingDialog;
    /**
     * Holds the most recent message dialog, so the button listeners in showMessageDialog dismiss
     * that one.
     */
    AlertDialog dialog;

    RelativeLayout avatarLayout;
    CircularImage avatarImage;
    RelativeLayout nicknameLayout;
    TextView nicknameText;
    RelativeLayout birthLayout;
    TextView birthText;
    RelativeLayout phoneLayout;
    TextView phoneText;
    ImageView genderImage;
    Button saveButton;

    TextView accountText;
    TextView codeText;

    /**
     * 1 is shown with the male drawable and 2 with the female one; the value always mirrors
     * genderImage and is what saveUserInfo sends.
     */
    private int gender = 1;

    /**
     * Local file path of the chosen picture. startCapture sets it before the camera opens, an
     * album result sets it, and compressImage finally points it at the compressed copy that gets
     * uploaded.
     */
    private String imagePath = "";
    /**
     * Server-side avatar path sent as pic on save. It starts as the stored avatar and is replaced
     * by the filePath of a successful upload.
     */
    private String avatarUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo);

        loadingDialog = new WaitingDialog(this);

        backButton = (ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        avatarLayout = (RelativeLayout)findViewById(R.id.avatar_rl);
        avatarImage = (CircularImage)findViewById(R.id.avatar_iv);

        nicknameLayout = (RelativeLayout)findViewById(R.id.nickname_rl);
        nicknameText = (TextView)findViewById(R.id.nickname_tv);

        birthLayout = (RelativeLayout)findViewById(R.id.birth_rl);
        birthText = (TextView)findViewById(R.id.birth_tv);

        phoneLayout = (RelativeLayout)findViewById(R.id.phoneno_rl);
        phoneText = (TextView)findViewById(R.id.phoneno_tv);

        genderImage = (ImageView)findViewById(R.id.gender_iv);

        saveButton = (Button)findViewById(R.id.save_btn);

        accountText = (TextView)findViewById(R.id.acc_tv);
        codeText = (TextView)findViewById(R.id.code_tv);


        avatarLayout.setOnClickListener(clickListener);
        nicknameLayout.setOnClickListener(clickListener);
        birthLayout.setOnClickListener(clickListener);
        phoneLayout.setOnClickListener(clickListener);
        genderImage.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        // Seeding avatarUrl with the stored avatar means a save without a new photo resends the
        // current one instead of an empty path.
        if(!"".equals(UserPreferences.getUserAvatar())){
            Glide.with(getApplicationContext())
                    .load(UserPreferences.getUserAvatar())
                    .placeholder(R.drawable.avatar_icongrey)
                    .into(avatarImage);
            avatarUrl = UserPreferences.getUserAvatar();
        }

        // An empty stored name shows the placeholder text; every place that reads nicknameText
        // compares against this same literal to turn it back into "".
        if(!"".equals(UserPreferences.getUserName())){
            nicknameText.setText(UserPreferences.getUserName());
        }else{
            nicknameText.setText("未填写");
        }

        // Any stored value other than 2, including 0 or an unset one, is shown as male and becomes
        // 1, so a save only ever sends 1 or 2.
        if(UserPreferences.getGender() == 2){
            genderImage.setImageResource(R.drawable.gender_female);
            gender = 2;
        }else{
            genderImage.setImageResource(R.drawable.gender_male);
            gender = 1;
        }

        phoneText.setText(UserPreferences.getPhone());
        accountText.setText(UserPreferences.getAccount());
        // Concatenating with "" makes the argument a String, so setText shows it as text; an int
        // passed on its own would select the resource-id overload.
        codeText.setText("" + UserPreferences.getInviteCode());

        Looper uiloop = Looper.getMainLooper();
        // The handler runs on the main looper, so worker threads can post results here and the
        // views are touched only on the UI thread. Each instance has its own.
        messageHandler = new UserInfoHandler(uiloop);
    }

    /**
     * Bound to the looper given in onCreate, the main one, and dispatches on msg.what using the
     * integer constants declared below.
     */
    class UserInfoHandler extends Handler {
        public UserInfoHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HTTP_SETAVATAR_BACK:
                    // The reply arrives as hex text; it is turned back into bytes and both stat
                    // and mess come from decoding those same bytes as CommonRes.
                    String data = msg.obj.toString();
                    try{
                        byte[] output = Ap.hexToBytes(data);

                        int getStat = EasyMoneyBuffer.CommonRes.parseFrom(output).getStat();
                        String getMess = EasyMoneyBuffer.CommonRes.parseFrom(output).getMess();

                        Log.e("SETAVATAR_BACK","data======"+getStat+" // mess======"+getMess);

                        // A stat equal to Ap.successCode is treated as success here.
                        // Ap.loginExpiredCode sends the user back to login. Any other stat shows
                        // the server message, if there is one.
                        if(getStat == Ap.successCode){
                            // Only after the server confirms is the new avatar path stored
                            // locally; the preview is then reloaded from the local file.
                            UserPreferences.setUserAvatar(avatarUrl);

                            CenterToast.showCenterToast("头像修改成功");

                            refreshAvatar();
                        }else if(getStat == Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(getMess!=null&&!"".equals(getMess)){
                                showMessageDialog(getMess,false);
                            }
                        }
                    } catch (Exception e) {
                        // A bad hex string or a parse failure is only logged, and the user gets no
                        // message.
                        e.printStackTrace();
                    }

                    break;
                case HTTP_UPLOADPHOTO_BACK:
                    // Unlike the other replies, the upload result is JSON text, not hex protobuf,
                    // and success is checked by comparing the stat value's string form with
                    // "10000".
                    Map map = Ap.jsonToMap(msg.obj.toString());
                    if("10000".equals(map.get("stat").toString())){//成功

                        // The new path lives only in avatarUrl for now. UserPreferences keeps the
                        // old one until a save succeeds in HTTP_SAVEINFO_BACK.
                        avatarUrl = map.get("filePath").toString();
                        Log.e("userinfo","picurl====="+avatarUrl);
                        refreshAvatar();

                    }else{
                        if(map.get("mess")!=null){
                            showMessageDialog(map.get("mess").toString(),false);
                        }else{
                            // Used when the server reply carries no mess entry at all.
                            showMessageDialog("上传失败，请重试。",false);
                        }
                    }
                    break;
                case HTTP_SAVEINFO_BACK:
                    // Decoded the same way as the avatar reply, hex to bytes, but parsed as
                    // UserRes.
                    String saveinfoBack = msg.obj.toString();
                    try{
                        byte[] output = Ap.hexToBytes(saveinfoBack);

                        int getStat = EasyMoneyBuffer.UserRes.parseFrom(output).getStat();
                        String getMess = EasyMoneyBuffer.UserRes.parseFrom(output).getMess();

                        Log.e("SAVEINFO_BACK","data======"+getStat+" // mess======"+getMess);

                        if(getStat == Ap.successCode){

                            // On success all three edited values are persisted together; the
                            // placeholder nickname is stored as "", matching what saveUserInfo
                            // sent.
                            UserPreferences.setUserAvatar(avatarUrl);
                            if("未填写".equals(nicknameText.getText().toString())){
                                UserPreferences.setUserName("");
                            }else{
                                UserPreferences.setUserName(nicknameText.getText().toString());
                            }

                            UserPreferences.setUserSex(gender);

                            CenterToast.showCenterToast("信息保存成功");
                        }else if(getStat == Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else{
                            if(getMess!=null&&!"".equals(getMess)){
                                showMessageDialog(getMess,false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case HTTP_DATATOEMPTY:
                    // Reached when saveUserInfo got a null or empty reply.
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }

    /**
     * Assigned at the end of onCreate; worker threads post to it, so they must not start before
     * onCreate has finished.
     */
    private Handler messageHandler;
    /**
     * These private final ints have constant initializers, which makes them compile-time constants
     * usable as case labels in UserInfoHandler; the values must stay distinct.
     */
    private final int HTTP_SETAVATAR_BACK = 5;
    private final int HTTP_SAVEINFO_BACK = 6;
    private final int HTTP_UPLOADPHOTO_BACK = 4;
    private final int HTTP_DATATOEMPTY = 9;
    private final int ErrRestult = 8;


    /**
     * One listener serves all clickable rows and the save button, telling them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.avatar_rl:
                    showAvatarPopup();
                    break;
                case R.id.nickname_rl:
                    // The placeholder is sent as an empty name. The screen is opened with request
                    // code 1, and its reply is picked out in onActivityResult by result code 1.
                    if("未填写".equals(nicknameText.getText().toString())){
                        startActivityForResult(new Intent(UserInfo.this, InputNickName.class).putExtra("name",""),1);
                    }else{
                        startActivityForResult(new Intent(UserInfo.this, InputNickName.class).putExtra("name",nicknameText.getText().toString()),1);
                    }
                    break;
                case R.id.gender_iv:
                    // Flips between 1 and 2 and swaps the drawable; nothing is sent or stored
                    // until save is pressed.
                    if(gender == 1){
                        gender = 2;
                        genderImage.setImageResource(R.drawable.gender_female);
                    }else{
                        gender = 1;
                        genderImage.setImageResource(R.drawable.gender_male);
                    }
                    break;
                case R.id.save_btn:
                    saveUserInfo();
                    break;
            }
        }
    };


//==============================方法

    private void refreshAvatar(){
        // Loads the local imagePath, not avatarUrl, so the preview shows the compressed file on
        // the device.
        Glide.with(getApplicationContext())
                .load(imagePath)
                .into(avatarImage);
    }

    /**
     * Builds a DetailReq from the current screen state and posts it off the main thread; the reply
     * goes to the handler as HTTP_SAVEINFO_BACK, or as HTTP_DATATOEMPTY when empty.
     */
    private void saveUserInfo() {
        if(Ap.isNetworkAvailable())
        {
            // Shown on the calling UI thread before the worker starts; each exit path of the
            // worker dismisses it.
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        EasyMoneyBuffer.DetailReq.Builder builder = EasyMoneyBuffer.DetailReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        // Either the filePath from the latest upload, the avatar stored before
                        // this screen opened, or "" if there was neither.
                        builder.setPic(avatarUrl);
                        if("未填写".equals(nicknameText.getText().toString())){
                            builder.setName("");
                        }else{
                            builder.setName(nicknameText.getText().toString());
                        }

                        builder.setGender(gender);

                        EasyMoneyBuffer.DetailReq req =  builder.build();

                        byte[] send = req.toByteArray();

                        String url = getString(R.string.serviceurl)+getString(R.string.inter_improveinfo);

                        String strResult = Ap.httpPostProtobuf(url,send);

                        Log.e("saveInfo","strResult====="+strResult);

                        // A null or empty reply becomes HTTP_DATATOEMPTY so the user sees a
                        // no-data toast; anything else is handed to the handler to decode.
                        if(!"".equals(strResult)&&strResult!=null)
                        {
                            loadingDialog.dismiss();

                            Message message = Message.obtain();
                            message.what = HTTP_SAVEINFO_BACK;
                            message.obj = strResult;
                            messageHandler.sendMessage(message);
                        }else
                        {
                            loadingDialog.dismiss();
                            Message message = Message.obtain();
                            message.what = HTTP_DATATOEMPTY;
                            message.obj = "";
                            messageHandler.sendMessage(message);
                        }

                    } catch (Exception e) {
                        // On an exception the dialog is closed and the error logged, but no
                        // message is posted, so the screen shows no result.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("saveInfo", "getMsg 异常=="+e.getLocalizedMessage());
                    }


                }
            }).start();
        }else{
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Shows a fresh waiting dialog and starts a worker when online. Offline, it opens the message
     * dialog in network-settings mode.
     */
    private void loadUserInfo() {
        if(Ap.isNetworkAvailable())
        {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();

        }else{
            showMessageDialog(getString(R.string.plzchecknet),true);
        }
    }

    /**
     * Uploads the file named by imagePath as it is at call time, which is the compressed copy when
     * called from compressImage.
     */
    private void uploadAvatar() {
        if(Ap.isNetworkAvailable())
        {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        File file = new File(imagePath);

                        String url = getString(R.string.serviceurl)+getString(R.string.inter_uploadpic);

                        String result = FileUploader.uploadFile(file, url);

                        Log.e("uiploadpic", "result======" + result);
                        //关闭进度条，再根据返回结果通知
                        loadingDialog.dismiss();
                        // Only a non-empty reply starting with "{" is forwarded as JSON for
                        // HTTP_UPLOADPHOTO_BACK; anything else, null included, is posted as
                        // ErrRestult.
                        if(result!=null&&!"".equals(result)&&result.startsWith("{")){
                            Message message = Message.obtain();
                            message.what = HTTP_UPLOADPHOTO_BACK;
                            message.obj = result;
                            messageHandler.sendMessage(message);
                        }else{
                            Message message = Message.obtain();
                            message.what = ErrRestult;
                            message.obj = "";
                            messageHandler.sendMessage(message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("MainActivity", "uploadPhoto 异常=="+e.getLocalizedMessage());
                        // Exceptions during upload are reported the same way as a non-JSON reply.
                        Message message = Message.obtain();
                        message.what = ErrRestult;
                        message.obj = "";
                        messageHandler.sendMessage(message);
                    }


                }
            }).start();
        }else{
            Toast.makeText(this,getString(R.string.plzchecknet),Toast.LENGTH_SHORT).show();
        }
    }

    //相关常量

    public static final int ALBUM_REQUEST_CODE = 2001;

    /**
     * The two request codes tell camera and album results apart in onActivityResult; they differ
     * from the 1 used for the nickname screen.
     */
    public static final int CAMERA_REQUEST_CODE = 2002;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode: RESULT_OK (-1) covers camera and album, while 1 is the
        // result code the nickname screen replies with.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == ALBUM_REQUEST_CODE) {
                    // retrieve a collection of selected images
                    Uri uri = data.getData();
                    // A null uri leaves imagePath as it was, so compression runs on the previous
                    // path; an empty path decodes to null and ends in the failure toast.
                    if(uri != null) {
                        // A file URI already carries the path; a content URI is resolved through
                        // the MediaStore DATA column.
                        if("file".equals(uri.getScheme())) {
                            imagePath = uri.getEncodedPath();
                        }
                        else {
                            imagePath = getPathFromUri(uri);
                        }
                    }
                    compressImage(imagePath);

                }else if(requestCode == CAMERA_REQUEST_CODE){

                    // The camera wrote its photo to the imagePath chosen in startCapture, so the
                    // returned intent is not read.
                    compressImage(imagePath);
                }
                break;

            case 1:
                // The edited name is only displayed here; it is stored when a save succeeds.
                nicknameText.setText(data.getStringExtra("name"));
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the picture at oldPath to fit the screen and to 450 KB or less, writes it to a new
     * JPEG under Ap.storagePath, then starts the upload.
     */
    public void compressImage(String oldPath) {
        // 图片允许最大空间   单位：KB
        double maxSize =450.00;

        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕分辨率
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        // The screen size in pixels is the bound the decoded image is scaled to fit.
        float hh = h;// 设置高度
        float ww = w;// 设置宽度
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 只读入图片尺寸，此时返回的bitmap为空
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; the flag is
        // cleared so the second decode returns real pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(oldPath, newOpts);// 此时返回bm为空
        newOpts.inJustDecodeBounds = false;
        //图片质量
        int q = 100;

        int outWidth = newOpts.outWidth;
        int outHeight = newOpts.outHeight;

        // 超出屏幕时按较长的一边计算缩放比例(必须是2的幂，Math.ceil()函数是向上取整)
        if (outWidth <= ww && outHeight <= hh) {
            // Images that already fit on the screen are decoded at full size.
            newOpts.inSampleSize = 1;
        } else if (outWidth >= outHeight) {// 宽度大的话根据宽度缩放
            // The longer side sets a power-of-two step. On a 1080x1920 screen a 4000x3000 photo
            // gives log2(4000/1080) ≈ 1.89, rounded up to 2, so inSampleSize is 4 and it decodes
            // at 1000x750.
            newOpts.inSampleSize = (int) Math
                    .pow(2.0D,
                            Math.ceil(Math.log(outWidth / ww)
                                    / Math.log(2.0D)));
        } else {// 高度大的话根据高度缩放
            newOpts.inSampleSize = (int) Math
                    .pow(2.0D,
                            Math.ceil(Math.log(outHeight / hh)
                                    / Math.log(2.0D)));
        }

        //重新取得流，注意：这里一定要再次加载，不能二次使用之前的流！
        bitmap = BitmapFactory.decodeFile(oldPath, newOpts);// 压缩好比例大小后再进行质量压缩
        // A missing path, an empty path or an undecodable file all end here, before anything is
        // written or uploaded.
        if (bitmap == null) {// 没有可读的图片（路径为空或无法解码）
            ToastUtils.showToast("上传失败，请重试。");
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // First pass at quality 100; the loop below only runs while this output is above the
        // limit.
        bitmap.compress(Bitmap.CompressFormat.JPEG, q, stream);

        System.out.println(stream.toByteArray().length);

        // The limit is 450 × 1024 = 460800 bytes. Each pass compresses at the current q and then
        // lowers it by 20, so the first pass repeats quality 100 and later passes use 80, 60 and
        // so on.
        while (stream.toByteArray().length > maxSize * 1024) {

            stream.reset();

            bitmap.compress(Bitmap.CompressFormat.JPEG, q, stream);

            q -= 20;

            System.out.println(stream.toByteArray().length);
        }


        try {

            // Ap.storagePath is created if needed, and createTimeStamp gives each compressed copy
            // its own name.
            File file = new File(Ap.storagePath);
            if(!file.exists()){
                file.mkdirs();
            }

            // The compressed copy goes to a new file in Ap.storagePath, so a picked album photo
            // stays as it was; imagePath then names the copy that is shown and uploaded.
            imagePath = Ap.storagePath + createTimeStamp() + ".jpg";
            FileOutputStream out = new FileOutputStream(imagePath);
            stream.writeTo(out);
            out.close();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                stream.flush();

                stream.close();

                // Called from finally, so the upload starts once the stream is closed, whether the
                // write above succeeded or not.
                uploadAvatar();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

    }


    /**
     * Opens a full-width popup at the bottom of the screen with camera and album buttons; each
     * button starts its picker and then closes the popup.
     */
    private void showAvatarPopup(){
        View popView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        popView = inflater.inflate(R.layout.popwindowlayout, null);

        final PopupWindow popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        // A background drawable is set together with focus so touches outside the popup close it;
        // the colour is semi-transparent black.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // The avatar view only supplies the window to attach to; Gravity.BOTTOM places the popup
        // at the screen's bottom edge.
        popupWindow.showAtLocation((View) findViewById(R.id.avatar_iv), Gravity.BOTTOM, 0, 0);

        Button capture_btn = (Button) popView.findViewById(R.id.capture_btn);
        Button album_btn = (Button) popView.findViewById(R.id.album_btn);

        capture_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture(CAMERA_REQUEST_CODE);
                popupWindow.dismiss();
            }
        });

        album_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(ALBUM_REQUEST_CODE);
                popupWindow.dismiss();
            }
        });

        //popupWindow消失的监听方法
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });
    }


    /**
     * Picks a time-stamped file under CAPTURE_DIR, makes sure that directory exists, and asks the
     * camera app to write the photo there; the same path is kept in imagePath and returned.
     */
    public String startCapture(int requestCode) {

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ensureDirectory(String.format("%1$scapture/", DEFAULT_IMAGE_DIR));

        // imagePath must be set before launching, because the camera result branch of
        // onActivityResult compresses whatever this field holds.
        imagePath = String.format("%1$s%2$s.jpg",CAPTURE_DIR,createTimeStamp());

        // EXTRA_OUTPUT makes the camera save the full-size image at this file URI instead of
        // returning it in the intent.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));

        startActivityForResult(captureIntent,requestCode);

        Log.e("","path======"+imagePath);
        return imagePath;
    }
    /**
     * Starts the system picker for images in external MediaStore storage; the chosen item comes
     * back as a URI in onActivityResult.
     */
    public void openAlbum(int requestCode){

        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        albumIntent.setType("image/*");
        albumIntent.putExtra("return-data", true);

        startActivityForResult(albumIntent,requestCode);
    }


    /**
     * Leaves an existing directory alone; a plain file with the same name is deleted first so
     * mkdirs can create the directory in its place.
     */
    public static void ensureDirectory(String dir){

        File file = new File(dir);

        if(file.exists()){
            if(file.isDirectory()){
                return;
            }

            file.delete();
        }

        file.mkdirs();
    }
    /**
     * Builds a digits-only name from the current time (date, hour on a 12-hour clock, minutes,
     * seconds, fraction of a second), used to keep picture file names apart.
     */
    public static String createTimeStamp() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSS", Locale.getDefault());

        return dateFormat.format(new Date());
    }
    /**
     * Returns the DATA column of the first row for the URI, or null when the query returns no
     * rows.
     */
    public String getPathFromUri(Uri uri) {

        String path = null;

        String[] projection = new String[] { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            path = cursor.getString(column_index);
        }

        cursor.close();

        return path;

    }
    /**
     * Decodes the whole file without scaling; returns null when the file cannot be opened or
     * decoded.
     */
    public static Bitmap decodeBitmapFile(String path){

        FileInputStream fis = null;

        Bitmap bitmap = null;

        try {

            fis = new FileInputStream(path);

            bitmap = BitmapFactory.decodeStream(fis);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            Log.e("","e======"+e.getLocalizedMessage());
            Log.e("","e======"+e.getMessage());
        }

        return bitmap;
    }

    /**
     * Shows a message in the custom dialog layout. With toset true it adds a cancel button and the
     * confirm button opens network settings; otherwise confirm only closes it.
     */
    private void showMessageDialog(String mess, final boolean toset){

        dialog = new AlertDialog.Builder(this).create();

        dialog.show();

        Window window = dialog.getWindow();

        window.setContentView(R.layout.messagedialog);

        TextView contenttv = (TextView)window.findViewById(R.id.content_tv);
        contenttv.setText(mess);

        Button confirmBtn = (Button)window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button)window.findViewById(R.id.cancle_btn);

        if(toset){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(toset){
                    dialog.dismiss();
                    // The dialog is closed first, then the system network settings screen is
                    // opened from this activity.
                    Ap.openNetworkSettings(UserInfo.this);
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
}
