/*
 * Takes one photo with the system camera into a fixed cache file, decodes a QR code or barcode
 * from it with ZXing, and passes the text on. onCreate only launches the camera. onActivityResult
 * decodes the photo, then either returns the text to the caller (when the starting intent has
 * isReward set) or opens UploadTicketActivity with it. The activity shows no layout of its own and
 * always finishes once the camera returns, whether the scan worked, failed or was cancelled.
 */
package com.fenbemex.goodmoney.ScanCode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.UploadTicketActivity;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * 扫码：请相机拍一张照片，从中识别二维码/条码。
 * 带 "isReward" 时把识别结果以 result 1、"codestr" 返回；否则打开销售凭证界面上传该串号的凭证。
 */
public class CaptureActivity extends BaseActivity {

    private static final int REQUEST_CAPTURE = 1;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = new File(getExternalCacheDir(), "scan.jpg");
        // Removes a picture left by an earlier scan, so a camera that returns without writing the
        // file makes decode find nothing rather than reading the old image.
        picture.delete();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture)), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String code = decode(picture.getPath());
            if (code == null) {
                ToastUtils.showToast("未识别到二维码，请重新扫描");
            } else if (getIntent().getBooleanExtra("isReward", false)) {
                // Result code 1 is used rather than RESULT_OK, and the caller reads the text from
                // "codestr".
                setResult(1, new Intent().putExtra("codestr", code));
            } else {
                startActivity(new Intent(this, UploadTicketActivity.class).putExtra("code", code)
                        .putExtra("name", "").putExtra("color", "").putExtra("mem", ""));
            }
        }
        finish();
    }

    /** 识别图片中的码，没有时返回 null */
    static String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // Converts ARGB pixels to luminance, binarizes with local thresholds and tries every
            // format MultiFormatReader supports; a not-found or checksum failure is caught and
            // becomes null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
