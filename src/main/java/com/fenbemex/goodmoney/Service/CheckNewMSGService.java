/*
 * Polls the server for new notifications. check runs on the main looper every INTERVAL and, when
 * the network is up, starts a thread running fetch. fetch sends the user id and token as a
 * protobuf CommonReq, decodes the hex reply into MessRes and posts it back to the main thread.
 * There, onReply appends each message to local storage and sets the red-dot flag. The loop
 * reschedules itself until the service is destroyed.
 */
package com.fenbemex.goodmoney.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.CommonReq;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.Mess;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer.MessRes;
import com.fenbemex.goodmoney.PBModel.NotificationData;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.UserPreferences;

/**
 * 新消息检查：用户进入主界面时启动，退出登录时停止。每隔一段时间向服务器取还没收到的通知，
 * 有新通知就存到本地（消息界面从本地显示）并设置新消息红点，消息界面打开时清除红点。
 */
public class CheckNewMSGService extends Service {

    /** 两次检查的间隔 */
    public static final long INTERVAL = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (Ap.isNetworkAvailable()) {
                new Thread(fetch).start();
            }
            // Rescheduling happens even when offline, so polling picks up again by itself once a
            // network returns.
            handler.postDelayed(this, INTERVAL);
        }
    };

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] req = CommonReq.newBuilder().setId(UserPreferences.getUserId())
                        .setToken(UserPreferences.getUserTicket()).build().toByteArray();
                String reply = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getmsg), req);
                // httpPostProtobuf returns "" on any failure, and that reply is skipped here; the
                // next check simply tries again.
                if (!"".equals(reply)) {
                    final MessRes res = MessRes.parseFrom(Ap.hexToBytes(reply));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onReply(res);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** 在主线程保存新通知，与消息界面的保存不会交错 */
    private void onReply(MessRes res) {
        if (res.getStat() == Ap.successCode && res.getListCount() > 0) {
            for (Mess mess : res.getListList()) {
                UserPreferences.addNotification(new NotificationData(mess));
            }
            UserPreferences.setHasNewMsg(true);
        } else if (res.getStat() == Ap.loginExpiredCode) {
            // 登录已失效：不再检查，直到重新登录后再启动
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing any pending check first stops repeated start requests from running two polling
        // loops, and it also triggers an immediate check.
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
