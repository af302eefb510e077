package com.fenbemex.goodmoney.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CheckNewMSGService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
