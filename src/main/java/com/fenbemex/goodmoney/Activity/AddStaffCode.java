/*
 * Turns the invitation text passed in the "qrcode" intent extra into a QR code image for a new
 * staff member to scan. onCreate asks ZXing for a 400×400 matrix using UTF-8, copies each module
 * of that matrix into an ARGB pixel array, and wraps the array in a Bitmap for the image view. If
 * encoding fails, the exception is only printed and the image view stays empty.
 */
package com.fenbemex.goodmoney.Activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fenbemex.goodmoney.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * 添加店员：把 "qrcode" 的邀请文字生成二维码，供新店员扫描
 */
public class AddStaffCode extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addstaffcode);

        findViewById(R.id.im_titlebar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            // The UTF-8 hint lets Chinese invitation text be encoded instead of being limited to
            // the default character set.
            BitMatrix matrix = new QRCodeWriter().encode(getIntent().getStringExtra("qrcode"), BarcodeFormat.QR_CODE,
                    400, 400, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Pixels are stored row by row: the module at (x, y) goes to index y*width + x. For
            // example, x=3, y=2 in a 400-wide matrix lands at index 803.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.qrcode_iv)).setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
