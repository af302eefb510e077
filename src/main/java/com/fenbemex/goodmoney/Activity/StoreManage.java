/*
 * Shows a store's staff list and its earnings in two tabs, and lets the user add, approve or
 * delete staff. The four server calls (loadStaffList, loadBenefit, addStaff, editStaff) each build
 * a protobuf request with the user id, token and store id from UserPreferences. Each posts it on a
 * new thread through Ap.httpPostProtobuf and passes a non-empty reply to ResponseHandler with a
 * code in msg.what: 1 staff list, 2 earnings, 3 edit, 4 add, 9 empty reply. The handler runs on
 * the main looper, decodes the reply from hex, parses the matching response type and redraws the
 * views. The date pickers and loadBenefit share the benefitType and selectedTime fields, and
 * resultHandler must exist before the first request is sent.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.customView.CircularImage;
import com.fenbemex.goodmoney.customView.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoreManage extends BaseActivity {
    /**
     * These view fields are bound in onCreate after setContentView, so they stay null until then;
     * the handler and the list builders all write to them directly.
     */
    ImageButton backButton;
    TextView staffTab;
    View staffTabLine;
    TextView benefitTab;
    View benefitTabLine;
    LinearLayout staffList;
    ScrollView staffScroll;
    TextView noDataText;
    Button addButton;
    RelativeLayout manageLayout;
    ScrollView benefitScroll;
    TextView monthText;
    TextView monthWealthText;
    ImageView monthDateIcon;
    LinearLayout monthList;
    TextView dayText;
    TextView dayWealthText;
    ImageView dayDateIcon;
    LinearLayout dayList;
    TextView monthNoDataText;
    TextView dayNoDataText;

    /**
     * Shown on the main thread before each request and dismissed from the worker thread once the
     * reply or exception arrives; loadStaffList swaps in a new instance on every call.
     */
    WaitingDialog loadingDialog;
    /**
     * Holds whichever AlertDialog showConfirmDialog or showMessageDialog built last, and the
     * button listeners dismiss through this field, so they act on the most recent dialog.
     */
    AlertDialog dialog;

    /**
     * Cleared and refilled only by handler case 1, each time a staff list reply with a success
     * stat arrives.
     */
    List<EasyMoneyBuffer.Staff> staffs = new ArrayList<>();
    List<EasyMoneyBuffer.SDetail> benefitDetails = new ArrayList<>();
    /**
     * Bound to the main looper in onCreate so that handleMessage, which touches views, runs on the
     * UI thread while the worker threads only post to it.
     */
    private Handler resultHandler;
    /**
     * Starts at 0, so the first earnings request asks for both sections. The month picker sets it
     * to 1 and the day picker to 2, and nothing in this class sets it back to 0.
     */
    private int benefitType = 0; // 0 全部，1 按月，2按天
    /**
     * Sent as the request's time field. It stays empty until a date is picked, then holds the
     * year-month part from the month picker or the year-month-day part from the day picker.
     */
    private String selectedTime = "";

    /**
     * Both pickers are created in initDatePickers during onCreate, before any icon tap can reach
     * their show calls.
     */
    private CustomDatePicker monthPicker;
    private CustomDatePicker dayPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storeinfo);

        // The dialog is created here because addStaff, editStaff and loadBenefit call show on this
        // field without creating one.
        loadingDialog = new WaitingDialog(this);

        backButton = (ImageButton) findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreManage.this.finish();
            }
        });

        staffTab = (TextView) findViewById(R.id.tv1);
        staffTabLine = findViewById(R.id.line1);
        benefitTab = (TextView) findViewById(R.id.tv2);
        benefitTabLine = findViewById(R.id.line2);
        staffList = (LinearLayout) findViewById(R.id.ll);
        staffScroll = (ScrollView) findViewById(R.id.sc);
        noDataText = (TextView) findViewById(R.id.nodata_tv);
        addButton = (Button) findViewById(R.id.add_btn);
        manageLayout = (RelativeLayout) findViewById(R.id.manage_rl);
        benefitScroll = (ScrollView) findViewById(R.id.benefit_sc);
        monthText = (TextView) findViewById(R.id.month_tv);
        monthWealthText = (TextView) findViewById(R.id.monthwealth_tv);
        monthDateIcon = (ImageView) findViewById(R.id.monthdate_iv);
        monthList = (LinearLayout) findViewById(R.id.month_ll);
        dayText = (TextView) findViewById(R.id.day_tv);
        dayWealthText = (TextView) findViewById(R.id.daywealth_tv);
        dayDateIcon = (ImageView) findViewById(R.id.daydate_iv);
        dayList = (LinearLayout) findViewById(R.id.day_ll);
        monthNoDataText = (TextView) findViewById(R.id.monthnodata_tv);
        dayNoDataText = (TextView) findViewById(R.id.daynodata_tv);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStaff();
            }
        });

        staffTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });
        benefitTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });

        // Both labels start at today's month and today's date in the year年month月 form built by
        // buildDateText(true, ...), until a picker replaces them.
        monthText.setText(buildDateText(true, true));
        dayText.setText(buildDateText(true, false));

        monthDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the yyyy-MM-dd part of the current time is handed to the picker.
                // benefitType is set once a date is chosen, so a dismissed picker changes nothing.
                String newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                monthPicker.show(newDate.split(" ")[0]);
            }
        });
        dayDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the month icon: the picker opens at today, passed as the text before the
                // first space of the formatted current time.
                String newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                dayPicker.show(newDate.split(" ")[0]);
            }
        });

        // Called after the labels are bound, because the picker listeners write to monthText and
        // dayText.
        initDatePickers();

        Looper looper = Looper.getMainLooper();
        resultHandler = new ResponseHandler(looper);
        // The staff tab is the one shown first, so only the staff list is requested at start;
        // earnings load only after a switch to the benefit tab.
        loadStaffList();
    }

    /**
     * Clears the month container, then adds one inflated row per Incoming entry in list order, so
     * a new reply replaces the old rows instead of adding to them.
     */
    private void showMonthBenefits(List<EasyMoneyBuffer.Incoming> data) {
        monthList.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            View view = createBenefitView(data.get(i));
            monthList.addView(view);
        }
    }

    /**
     * Mirrors showMonthBenefits for the day section; an empty list leaves the container empty, and
     * the handler then shows the no-data text.
     */
    private void showDayBenefits(List<EasyMoneyBuffer.Incoming> data) {
        dayList.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            View view = createBenefitView(data.get(i));
            dayList.addView(view);
        }
    }

    /**
     * Inflates one earnings row and fills in name, level and wealth; the wealth value is followed
     * by a fixed suffix. Appending "" turns the level into a String, so setText treats it as text
     * and not, as it would with an int, as a resource id.
     */
    private View createBenefitView(final EasyMoneyBuffer.Incoming data) {
        View view = LayoutInflater.from(this).inflate(R.layout.storebenefit_item, null);
        TextView nameText = (TextView) view.findViewById(R.id.name_tv);
        TextView levelText = (TextView) view.findViewById(R.id.level_tv);
        TextView wealthText = (TextView) view.findViewById(R.id.cf_tv);

        nameText.setText(data.getName());
        levelText.setText(data.getLevel() + "");
        wealthText.setText(data.getWealth() + "财富");
        return view;
    }

    /**
     * Sends a JoinReq for the current store and routes a non-empty reply as code 4. On success,
     * handler case 4 opens AddStaffCode with the returned mess, so this method does not change the
     * list itself.
     */
    private void addStaff() {
        // When offline only a toast is shown: no dialog opens and no thread starts.
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EasyMoneyBuffer.JoinReq.Builder builder = EasyMoneyBuffer.JoinReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());

                        byte[] pberByteArray = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(
                                getString(R.string.serviceurl) + getString(R.string.inter_addstaff),
                                pberByteArray);
                        Log.e("addStaff", "strResult=====" + strResult);
                        // "".equals(null) is false, so a null reply fails the strResult != null
                        // test and goes to code 9, just like an empty one.
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 4;
                            msg.obj = strResult;
                            resultHandler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("Storemanage", "addStaff 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Sends an EditReq for one staff member, where type 1 means approve and type 2 means delete,
     * as passed from createStaffView through showConfirmDialog. A success reply, code 3, reloads
     * the whole staff list.
     */
    private void editStaff(final int sid, final int type) {
        if (Ap.isNetworkAvailable()) {

            loadingDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EasyMoneyBuffer.EditReq.Builder builder = EasyMoneyBuffer.EditReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());
                        // The parameter sid carries the staff member's id, which goes into stid,
                        // while the store id from UserPreferences goes into sid.
                        builder.setStid(sid);
                        builder.setType(type);

                        byte[] pberByteArray = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(
                                getString(R.string.serviceurl) + getString(R.string.inter_staffedit),
                                pberByteArray);
                        Log.e("staffEdit", "strResult=====" + strResult);
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 3;
                            msg.obj = strResult;
                            resultHandler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("Storemanage", "staffEdit 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * 加载员工列表
     */
    private void loadStaffList() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EasyMoneyBuffer.StaffReq.Builder builder = EasyMoneyBuffer.StaffReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());

                        byte[] pberByteArray = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(
                                getString(R.string.serviceurl) + getString(R.string.inter_staffmanage),
                                pberByteArray);
                        Log.e("staffManage", "strResult=====" + strResult);
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            resultHandler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("Storemanage", "staffManage 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Requests the store's earnings for the current benefitType and selectedTime. For example, the
     * first switch to the benefit tab sends type 0 with an empty time, and handler case 2 then
     * fills both the month and day sections.
     */
    private void loadBenefit() {
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EasyMoneyBuffer.IncomingReq.Builder builder = EasyMoneyBuffer.IncomingReq.newBuilder();
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());
                        // Both fields are read inside run(), so the request carries their values
                        // at the moment the thread runs, not when loadBenefit was called.
                        builder.setType(benefitType);
                        builder.setTime(selectedTime);

                        byte[] pberByteArray = builder.build().toByteArray();
                        String strResult = Ap.httpPostProtobuf(
                                getString(R.string.serviceurl) + getString(R.string.inter_staffbenefit),
                                pberByteArray);
                        Log.e("staffBenefit", "strResult=====" + strResult);
                        if (!"".equals(strResult) && strResult != null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            resultHandler.sendMessage(msg);
                        } else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            resultHandler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("Storemanage", "staffBenefit 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }

    /**
     * Only appends rows and never clears, so it relies on handler case 1 having already emptied
     * staffList.
     */
    private void showStaffList(List<EasyMoneyBuffer.Staff> data) {
        for (int i = 0; i < data.size(); i++) {
            View view = createStaffView(data.get(i));
            staffList.addView(view);
        }
    }

    /**
     * 创建员工条目View
     */
    private View createStaffView(final EasyMoneyBuffer.Staff staff) {
        View view = LayoutInflater.from(this).inflate(R.layout.staffmanage_item, null);
        CircularImage picImg = (CircularImage) view.findViewById(R.id.pic);
        TextView nameText = (TextView) view.findViewById(R.id.tv);
        TextView phoneText = (TextView) view.findViewById(R.id.phone);
        Button operateButton = (Button) view.findViewById(R.id.btn);
        // Compares the row's id with the signed-in user id, so users get no action button for
        // their own entry.
        if(staff.getId() == UserPreferences.getUserId()){
            operateButton.setVisibility(View.GONE);
        }else{
            operateButton.setVisibility(View.VISIBLE);
        }
        // An empty pic string loads the grey avatar drawable directly; otherwise that drawable is
        // the placeholder while the URL loads. Glide is tied to the application context, so the
        // request does not follow the activity's lifecycle.
        if (!"".equals(staff.getPic())) {
            Glide.with(getApplicationContext())
                    .load(staff.getPic())
                    .placeholder(R.drawable.avatar_icongrey)
                    .into(picImg);
        } else {
            Glide.with(getApplicationContext())
                    .load(Integer.valueOf(R.drawable.avatar_icongrey))
                    .into(picImg);
        }
        nameText.setText(staff.getName());
        phoneText.setText(staff.getPhone());

        // For example, a row whose state is 1 shows the delete label and asks to confirm with type
        // 2, while a row with state 0 or any other value shows the approve label and uses type 1.
        if (staff.getState() == 1) {
            operateButton.setText("删除");
            operateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the own-id check at click time and shows a toast instead of the
                    // confirm dialog when the ids match.
                    if(staff.getId() == UserPreferences.getUserId()){
                        ToastUtils.showToast("无法操作用户本人");
                    }else{
                        showConfirmDialog("确定删除此员工？", staff.getId(), 2);
                    }
                }
            });
        } else {
            operateButton.setText("审核通过");
            operateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog("确定通过审核？", staff.getId(), 1);
                }
            });
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

    /**
     * Type 0 highlights the staff tab and shows the manage layout; any other value highlights the
     * benefit tab and shows its scroll view. Every switch sends a new request, even when that tab
     * is already selected.
     */
    private void switchTab(int type) {
        if (type == 0) {
            staffTab.setTextColor(getResources().getColor(R.color.red_general));
            staffTabLine.setBackgroundColor(getResources().getColor(R.color.red_general));
            benefitTab.setTextColor(getResources().getColor(R.color.dark_general));
            benefitTabLine.setBackgroundColor(getResources().getColor(R.color.white));
            manageLayout.setVisibility(View.VISIBLE);
            benefitScroll.setVisibility(View.GONE);
            loadStaffList();
        } else {
            staffTab.setTextColor(getResources().getColor(R.color.dark_general));
            staffTabLine.setBackgroundColor(getResources().getColor(R.color.white));
            benefitTab.setTextColor(getResources().getColor(R.color.red_general));
            benefitTabLine.setBackgroundColor(getResources().getColor(R.color.red_general));
            manageLayout.setVisibility(View.GONE);
            benefitScroll.setVisibility(View.VISIBLE);
            loadBenefit();
        }
    }

    /**
     * 生成当前日期文字
     */
    private String buildDateText(boolean chinese, boolean monthOnly) {
        String rst = "";
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            if (chinese) {
                if (monthOnly) {
                    rst = year + "年" + month + "月";
                } else {
                    rst = year + "年" + month + "月" + dayOfMonth + "日";
                }
            } else {
                if (monthOnly) {
                    rst = year + "-" + month;
                } else {
                    rst = year + "-" + month + "-" + dayOfMonth;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Both pickers share the same range, from a fixed start to the current time. Each listener
     * takes the text before the first space of the chosen value and splits it on '-' into year,
     * month and day.
     */
    private void initDatePickers() {
        String newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        monthPicker = new CustomDatePicker(this, new CustomDatePicker.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                try {
                    // Example: if the day part is Y-M-D, substring up to the last '-' gives Y-M,
                    // which becomes selectedTime, and its two parts build the label Y年M月.
                    String day = date.split(" ")[0];
                    String month = day.substring(0, day.lastIndexOf("-"));
                    String shownDate = month.split("-")[0] + "年" + month.split("-")[1] + "月";
                    monthText.setText(shownDate);
                    // selectedTime is shared by both pickers, so a request carries the last date
                    // picked in either one, paired with that picker's benefitType.
                    benefitType = 1;
                    selectedTime = month;
                    loadBenefit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "1950-01-01 00:00", newDate);
        monthPicker.setShowTime(false);
        monthPicker.setShowDay(true);

        dayPicker = new CustomDatePicker(this, new CustomDatePicker.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                try {
                    String day = date.split(" ")[0];
                    // Splits the day part into three pieces for the label, while selectedTime
                    // keeps the whole year-month-day text.
                    String shownDate = day.split("-")[0] + "年" + day.split("-")[1] + "月" + day.split("-")[2] + "日";
                    dayText.setText(shownDate);
                    benefitType = 2;
                    selectedTime = day;
                    loadBenefit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "1950-01-01 00:00", newDate);
        dayPicker.setShowTime(true);
        dayPicker.setShowDay(true);
    }

    /**
     * show() comes before setContentView because AlertDialog installs its own layout when it is
     * first shown, which would replace a view set earlier. The confirm button dismisses the
     * dialog, then calls editStaff with the captured staff id and type.
     */
    private void showConfirmDialog(String message, final int sid, final int type) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView textView = (TextView) window.findViewById(R.id.content_tv);
        textView.setText(message);

        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button cancelButton = (Button) window.findViewById(R.id.cancle_btn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editStaff(sid, type);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * With isNetworkDialog false, as the handler uses it for server messages, only a confirm
     * button appears and it just dismisses. With true, a cancel button is also shown and confirm
     * opens the network settings through Ap.openNetworkSettings.
     */
    private void showMessageDialog(String message, final boolean isNetworkDialog) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);

        TextView textView = (TextView) window.findViewById(R.id.content_tv);
        textView.setText(message);

        Button confirmButton = (Button) window.findViewById(R.id.confirm_btn);
        Button cancelButton = (Button) window.findViewById(R.id.cancle_btn);

        if (isNetworkDialog) {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setText("设置网络");
        } else {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setText("确认");
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkDialog) {
                    dialog.dismiss();
                    Ap.openNetworkSettings(StoreManage.this);
                } else {
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dispatches worker replies by msg.what. Each case decodes msg.obj from hex and parses its own
     * response type, then splits on stat: Ap.successCode updates the screen, Ap.loginExpiredCode
     * calls Ap.kickToLogin, and any other stat shows a non-empty mess in a one-button dialog.
     */
    class ResponseHandler extends Handler {

        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            // The defaults apply only until a case parses stat and mess. A parse failure jumps to
            // that case's catch block, so no branch runs.
            int data = 0;
            String mess = "";
            switch (msg.what) {

                case 1: // 员工列表

                    String strResultStaff = msg.obj.toString();
                    try {
                        byte[] buffer = Ap.hexToBytes(strResultStaff);
                        data = EasyMoneyBuffer.StaffRes.parseFrom(buffer).getStat();
                        mess = EasyMoneyBuffer.StaffRes.parseFrom(buffer).getMess();

                        Log.e("staffManage", "data======" + data + " // mess======" + mess);

                        // Only a stat equal to Ap.successCode rebuilds the list. The stored list and
                        // the container are cleared first because showStaffList appends. A stat
                        // equal to Ap.loginExpiredCode calls Ap.kickToLogin. Any other stat shows
                        // mess in a one-button dialog when mess is not empty.
                        if (data == Ap.successCode) {
                            staffs.clear();
                            staffList.removeAllViews();
                            // Copies every Staff from the reply into staffs in reply order; an
                            // empty reply list leads to the no-data text below.
                            for (int i = 0; i < EasyMoneyBuffer.StaffRes.parseFrom(buffer).getListList().size(); i++) {
                                staffs.add(EasyMoneyBuffer.StaffRes.parseFrom(buffer).getListList().get(i));
                            }
                            if (staffs.size() > 0) {
                                showStaffList(staffs);
                                staffScroll.setVisibility(View.VISIBLE);
                                noDataText.setVisibility(View.GONE);
                            } else {
                                staffScroll.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }

                        } else if (data == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2: // 店员收益

                    String strResultBenefit = msg.obj.toString();
                    try {
                        byte[] buffer = Ap.hexToBytes(strResultBenefit);
                        data = EasyMoneyBuffer.IncomingRes.parseFrom(buffer).getStat();
                        mess = EasyMoneyBuffer.IncomingRes.parseFrom(buffer).getMess();

                        Log.e("staffBenefit", "data======" + data + " // mess======" + mess);

                        // This branch, where stat equals Ap.successCode, is the one that draws the
                        // figures. The month block updates for type 0 or 1 and the day block for
                        // type 0 or 2. Type 0 fills both, and a later tab switch reloads only the
                        // section that was last picked.
                        if (data == Ap.successCode) {
                            EasyMoneyBuffer.SDetail month = EasyMoneyBuffer.IncomingRes.parseFrom(buffer).getMonth();
                            EasyMoneyBuffer.SDetail day = EasyMoneyBuffer.IncomingRes.parseFrom(buffer).getDate();
                            if(benefitType == 1 || benefitType == 0){
                                // The total sits inside a font tag so that Html.fromHtml colours
                                // only the number. &nbsp; holds the spacing around it.
                                String wealthText = "店铺总效益为&nbsp;<font color='#EE2445'>" + month.getTotal() + "</font>&nbsp;财富";
                                monthWealthText.setText(Html.fromHtml(wealthText));
                                monthList.removeAllViews();
                                if(month.getListList().size() > 0){
                                    showMonthBenefits(month.getListList());
                                    monthList.setVisibility(View.VISIBLE);
                                    monthNoDataText.setVisibility(View.GONE);
                                }else{
                                    monthList.setVisibility(View.GONE);
                                    monthNoDataText.setVisibility(View.VISIBLE);
                                }
                            }
                            if(benefitType == 2 || benefitType == 0){
                                String wealthText = "店铺总效益为&nbsp;<font color='#EE2445'>" + day.getTotal() + "</font>&nbsp;财富";
                                dayWealthText.setText(Html.fromHtml(wealthText));
                                dayList.removeAllViews();
                                if(day.getListList().size() > 0){
                                    showDayBenefits(day.getListList());
                                    dayList.setVisibility(View.VISIBLE);
                                    dayNoDataText.setVisibility(View.GONE);
                                }else{
                                    dayList.setVisibility(View.GONE);
                                    dayNoDataText.setVisibility(View.VISIBLE);
                                }
                            }

                        } else if (data == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Result of an approve or delete. Success only triggers loadStaffList, which shows
                // the loading dialog again and rebuilds the list from the server instead of
                // editing the current rows.
                case 3:

                    String strResultStaffEdit = msg.obj.toString();
                    try {
                        byte[] buffer = Ap.hexToBytes(strResultStaffEdit);
                        data = EasyMoneyBuffer.CommonRes.parseFrom(buffer).getStat();
                        mess = EasyMoneyBuffer.CommonRes.parseFrom(buffer).getMess();

                        Log.e("staffedit", "data======" + data + " // mess======" + mess);

                        if (data == Ap.successCode) {
                            loadStaffList();
                        } else if (data == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Result of an add request. On success a non-empty mess is passed to AddStaffCode
                // under the "qrcode" extra; a success with an empty mess does nothing.
                case 4:
                    String strResultAdd = msg.obj.toString();
                    try {
                        byte[] buffer = Ap.hexToBytes(strResultAdd);
                        data = EasyMoneyBuffer.CommonRes.parseFrom(buffer).getStat();
                        mess = EasyMoneyBuffer.CommonRes.parseFrom(buffer).getMess();

                        Log.e("addstaff", "data======" + data + " // mess======" + mess);

                        if (data == Ap.successCode) {
                            if (mess != null && !"".equals(mess)) {
                                startActivity(new Intent(StoreManage.this, AddStaffCode.class).putExtra("qrcode", mess));
                            }
                        } else if (data == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (mess != null && !"".equals(mess))
                                showMessageDialog(mess, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Any request that got an empty or null reply ends here: a toast is shown and no
                // view changes, so the earlier list or figures stay on screen.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;

            }


        }
    }
}
