/*
 * Shows a monthly sign-in screen. On creation it posts a protobuf sign-in request on a worker
 * thread, and MessageHandler, which runs on the main looper, decodes the reply to fill a calendar
 * grid, a progress image and four reward chests. Tapping today's cell sets signType to 2 and
 * resends the same request. Tapping an enabled chest posts a bonus request, and its reply runs
 * updateChests again. Worker threads reach the UI only through handler messages 1, 2 and 9, and
 * CalendarAdapter reads the activity's signedDays list and the day text in dayTv to mark signed
 * days and today.
 */
package com.fenbemex.goodmoney.Activity.sign;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.BaseActivity;
import com.fenbemex.goodmoney.Activity.WebViewActivity;
import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.application.Ap;
import com.fenbemex.goodmoney.application.CenterToast;
import com.fenbemex.goodmoney.application.ToastUtils;
import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.dialog.WaitingDialog;
import com.fenbemex.goodmoney.util.AppUtils;
import com.fenbemex.goodmoney.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Activity that owns the state shared by the request threads, the handler and the calendar
 * adapter: signType, signedDays, the adapter and the header text views.
 */
public class SignIn extends BaseActivity {

    ImageView closeIv, progressIv, chest1Iv, chest2Iv, chest3Iv, chest4Iv;
    TextView dayTv, monthTv, roleTv;
    RelativeLayout guideLayout;
    LinearLayout clickLayout;
    AlertDialog messageDialog;
    WaitingDialog loading;

    private Handler handler;

    private int year;
    private int month;
    /**
     * Starts as an empty six-by-seven grid and is replaced by the matrix from
     * CalendarUtils.getCalendarMatrix when initGrid runs.
     */
    private int[][] calendarDays = new int[6][7];
    /**
     * Sent as the request type by requestSignIn. It is 1 for the load from onCreate and becomes 2
     * once today's cell is tapped, and the handler uses it to choose between building the grid and
     * refreshing it.
     */
    private int signType = 1;

    private GridView recordGridView;
    private CalendarAdapter adapter;
    /**
     * Day numbers kept as strings, matched against each cell's number in getView. Every successful
     * sign-in reply appends its whole list, so a day can appear more than once, which only marks
     * the same cell again.
     */
    private List<String> signedDays = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = d.getWidth();
        p.height = d.getHeight() - 50;

        loading = new WaitingDialog(this);

        monthTv = (TextView) findViewById(R.id.month_tv);
        dayTv = (TextView) findViewById(R.id.day_tv);
        roleTv = (TextView) findViewById(R.id.roletv);
        progressIv = (ImageView) findViewById(R.id.progress_iv);
        chest1Iv = (ImageView) findViewById(R.id.chest1_iv);
        chest2Iv = (ImageView) findViewById(R.id.chest2_iv);
        chest3Iv = (ImageView) findViewById(R.id.chest3_iv);
        chest4Iv = (ImageView) findViewById(R.id.chest4_iv);
        closeIv = (ImageView) findViewById(R.id.close_iv);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignIn.this.finish();
            }
        });
        roleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignIn.this, WebViewActivity.class).putExtra("title", "签到规则"));
            }
        });

        guideLayout = (RelativeLayout) findViewById(R.id.guide_rl);
        clickLayout = (LinearLayout) findViewById(R.id.click_ll);
        clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideLayout.setVisibility(View.GONE);
            }
        });
        // The guide overlay appears only on the first visit for the "signin" key. The flag is
        // saved straight away, so later visits skip it, and tapping click_ll hides it.
        if (!UserPreferences.isWeakGuide("signin")) {
            guideLayout.setVisibility(View.VISIBLE);
            UserPreferences.setWeakGuide("signin", true);
        } else {
            guideLayout.setVisibility(View.GONE);
        }

        // Calendar.MONTH is zero-based, hence the +1. The day text written here is what
        // CalendarAdapter later compares against cell numbers to find today.
        try {
            Calendar ca = Calendar.getInstance();
            monthTv.setText((ca.get(Calendar.MONTH) + 1) + "月");
            dayTv.setText(ca.get(Calendar.DAY_OF_MONTH) + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bound to the main looper so handleMessage runs on the UI thread. It must exist before
        // requestSignIn starts a worker thread that sends to it.
        Looper looper = Looper.getMainLooper();
        handler = new MessageHandler(looper);

        requestSignIn();
    }

    /**
     * Picks the progress image from the largest number found in either list. For example, type
     * ["7"] and done ["14","7"] give typeMax 7 and doneMax 14, so max is 14 and progress_2 is
     * shown. Only 7, 14, 21 or 28 pick a filled image; any other maximum, or two empty lists,
     * shows progress_0.
     */
    public void updateProgress(List<String> type, List<String> done) {
        if (type.size() == 0 && done.size() == 0) {
            progressIv.setImageResource(R.drawable.progress_0);
        } else {
            try {
                // An empty list leaves its maximum at 0, so the other list alone decides the
                // result.
                int typeMax = 0;
                if (type.size() > 0) {
                    List<Integer> typeData = new ArrayList();
                    for (int i = 0; i < type.size(); i++) {
                        typeData.add(Integer.parseInt(type.get(i)));
                    }
                    typeMax = Collections.max(typeData);
                }
                int doneMax = 0;
                if (done.size() > 0) {
                    List<Integer> doneData = new ArrayList();
                    for (int i = 0; i < done.size(); i++) {
                        doneData.add(Integer.parseInt(done.get(i)));
                    }
                    doneMax = Collections.max(doneData);
                }
                int max = typeMax > doneMax ? typeMax : doneMax;
                if (max == 7) {
                    progressIv.setImageResource(R.drawable.progress_1);
                } else if (max == 14) {
                    progressIv.setImageResource(R.drawable.progress_2);
                } else if (max == 21) {
                    progressIv.setImageResource(R.drawable.progress_3);
                } else if (max == 28) {
                    progressIv.setImageResource(R.drawable.progress_4);
                } else {
                    progressIv.setImageResource(R.drawable.progress_0);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each chest matches one threshold (7, 14, 21, 28). A threshold found in type makes its chest
     * opaque, enabled and clickable to request that bonus. A missing threshold dims it to half
     * alpha and disables it, so its earlier listener does not fire.
     */
    private void updateChests(List<String> type, List<String> done) {
        if (type.contains("7")) {
            chest1Iv.setAlpha(1f);
            chest1Iv.setEnabled(true);
            chest1Iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestBonus(7);
                }
            });
        } else {
            chest1Iv.setAlpha(0.5f);
            chest1Iv.setEnabled(false);
        }
        if (type.contains("14")) {
            chest2Iv.setAlpha(1f);
            chest2Iv.setEnabled(true);
            chest2Iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestBonus(14);
                }
            });
        } else {
            chest2Iv.setAlpha(0.5f);
            chest2Iv.setEnabled(false);
        }
        if (type.contains("21")) {
            chest3Iv.setAlpha(1f);
            chest3Iv.setEnabled(true);
            chest3Iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestBonus(21);
                }
            });
        } else {
            chest3Iv.setAlpha(0.5f);
            chest3Iv.setEnabled(false);
        }
        if (type.contains("28")) {
            chest4Iv.setAlpha(1f);
            chest4Iv.setEnabled(true);
            chest4Iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestBonus(28);
                }
            });
        } else {
            chest4Iv.setAlpha(0.5f);
            chest4Iv.setEnabled(false);
        }

        // These checks run after the type checks, so a chest whose threshold is in done shows its
        // open image and stays disabled even when type also lists it.
        if (done.contains("7")) {
            chest1Iv.setImageResource(R.drawable.chestone_open);
            chest1Iv.setEnabled(false);
        }
        if (done.contains("14")) {
            chest2Iv.setImageResource(R.drawable.chesttwo_open);
            chest2Iv.setEnabled(false);
        }
        if (done.contains("21")) {
            chest3Iv.setImageResource(R.drawable.chestthree_open);
            chest3Iv.setEnabled(false);
        }
        if (done.contains("28")) {
            chest4Iv.setImageResource(R.drawable.chestfour_open);
            chest4Iv.setEnabled(false);
        }
    }

    /**
     * Without a network only a toast is shown. Otherwise it sends the same SignReq message as the
     * sign-in, with the chest threshold as its type, to the bonus endpoint on a worker thread, and
     * hands the reply to the handler as message 2.
     */
    private void requestBonus(final int type) {
        if (!Ap.isNetworkAvailable()) {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        } else {
            loading.show();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.SignReq.Builder req = EasyMoneyBuffer.SignReq
                                .newBuilder();
                        req.setId(UserPreferences.getUserId());
                        req.setToken(UserPreferences.getUserTicket());
                        req.setType(type);

                        byte[] buffer = req.build().toByteArray();

                        String url = getString(R.string.serviceurl)
                                + getString(R.string.inter_getbonus);
                        String strResult = Ap.httpPostProtobuf(url,
                                buffer);
                        Log.e("getBonus", "strResult=====" + strResult);

                        // A null or empty reply becomes message 9. Any other text goes to the
                        // handler unparsed, and decoding happens on the UI thread.
                        if ("".equals(strResult) || strResult == null) {
                            loading.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        } else {
                            loading.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // On any exception no message is sent, so the only visible effect is the
                        // loading dialog closing.
                        e.printStackTrace();
                        loading.dismiss();
                        Log.e("SIGNIN", "getBonus 异常=="
                                + e.getLocalizedMessage());
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Posts the sign-in request with whatever signType currently holds. The reply arrives as
     * message 1, or as message 9 when it is empty, and the handler decides from signType whether
     * to build or refresh the grid.
     */
    private void requestSignIn() {
        if (!Ap.isNetworkAvailable()) {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        } else {
            loading.show();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.SignReq.Builder req = EasyMoneyBuffer.SignReq
                                .newBuilder();
                        req.setId(UserPreferences.getUserId());
                        req.setToken(UserPreferences.getUserTicket());
                        req.setType(signType);

                        byte[] buffer = req.build().toByteArray();

                        String url = getString(R.string.serviceurl)
                                + getString(R.string.inter_signin);
                        String strResult = Ap.httpPostProtobuf(url, buffer);
                        Log.e("getSigns", "strResult=====" + strResult);

                        if ("".equals(strResult) || strResult == null) {
                            loading.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        } else {
                            loading.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // On any exception no message is sent, so the only visible effect is the
                        // loading dialog closing.
                        e.printStackTrace();
                        loading.dismiss();
                        Log.e("SIGNIN", "getSigns 异常=="
                                + e.getLocalizedMessage());
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Must run before initGrid, which builds the matrix from year and month.
     */
    private void initDate() {
        year = CalendarUtils.getYear();
        month = CalendarUtils.getMonth();
    }

    /**
     * Builds the adapter only once, on the first successful load. Later replies refresh it through
     * notifyDataSetChanged, and cell taps are handled by the listener each cell sets in getView
     * rather than by the grid.
     */
    private void initGrid() {
        recordGridView = (GridView) findViewById(R.id.record_gridView);

        calendarDays = CalendarUtils.getCalendarMatrix(year, month);

        adapter = new CalendarAdapter(this, calendarDays, year, month);
        recordGridView.setAdapter(adapter);
        // GridView.setVerticalSpacing takes pixels.
        recordGridView.setVerticalSpacing(40);
        recordGridView.setEnabled(false);
    }

    /**
     * Handles worker results on the UI thread. What 1 is the sign-in reply, 2 is the bonus reply
     * and 9 is an empty reply; any other value is ignored.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();
                    try {
                        // The reply arrives as hex text and is turned back into bytes before
                        // protobuf parsing. A parse failure is caught below and leaves the screen
                        // unchanged.
                        byte[] bytes = Ap.hexToBytes(result);
                        int stat = EasyMoneyBuffer.SignRes
                                .parseFrom(bytes).getStat();
                        String mess = EasyMoneyBuffer.SignRes
                                .parseFrom(bytes).getMess();
                        Log.e("getSigns_BACK", "data======" + stat + " // mess======" + mess);

                        // Only a stat equal to Ap.successCode reads the day, bonus and done lists.
                        // Ap.loginExpiredCode sends the user to login, and any other stat shows
                        // the server message when it is not empty.
                        if (stat == Ap.successCode) {
                            List<String> list = EasyMoneyBuffer.SignRes.parseFrom(bytes).getListList();
                            List<String> type = EasyMoneyBuffer.SignRes.parseFrom(bytes).getBonusList();
                            List<String> done = EasyMoneyBuffer.SignRes.parseFrom(bytes).getDonesList();
                            Log.e("getSigns_BACK", "count======" + EasyMoneyBuffer.SignRes.parseFrom(bytes).getCount()
                                    + " // list.size======" + list.size()
                                    + " // wealth=====" + EasyMoneyBuffer.SignRes.parseFrom(bytes).getWealth()
                                    + " // bonus======" + type.size()
                                    + " // dones=====" + done.size());

                            // New days are appended before the grid is built or refreshed, so
                            // getView sees them on the next draw.
                            for (int i = 0; i < list.size(); i++) {
                                signedDays.add(list.get(i));
                            }
                            // signType 1 is the first load from onCreate, which builds the grid.
                            // Any later response comes from tapping today, reuses the adapter and
                            // shows the wealth this sign-in gave, as the response carries it.
                            if (signType == 1) {
                                initDate();
                                initGrid();
                            } else {
                                CenterToast.showCenterToast("签到成功！获得财富值" + EasyMoneyBuffer.SignRes.parseFrom(bytes).getWealth());
                                adapter.notifyDataSetChanged();
                            }

                            // Progress is updated only from sign-in replies; bonus replies update
                            // the chests alone.
                            updateProgress(type, done);
                            updateChests(type, done);

                        } else if (stat == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            if (null != mess && !"".equals(mess)) {
                                showMessageDialog(mess, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Bonus reply: on success it toasts the wealth gained when it is above zero,
                // otherwise a generic success text, and then redraws the chests from the lists the
                // reply carries.
                case 2:
                    String messCode = msg.obj.toString();
                    try {
                        byte[] data = Ap.hexToBytes(messCode);
                        int code = EasyMoneyBuffer.BonusRes.parseFrom(data).getStat();
                        String mess = EasyMoneyBuffer.BonusRes.parseFrom(data).getMess();
                        Log.e("getbonus_BACK", "data======" + code + " // mess======" + mess);
                        if (code == Ap.successCode) {
                            if (EasyMoneyBuffer.BonusRes.parseFrom(data).getWealth() > 0) {
                                CenterToast.showCenterToast("恭喜！获得财富值" + EasyMoneyBuffer.BonusRes.parseFrom(data).getWealth());
                            } else {
                                CenterToast.showCenterToast("恭喜！成功领取礼包");
                            }
                            // The bonus reply carries fresh bonus and done lists, so a chest just
                            // claimed switches to its open image and is disabled.
                            updateChests(EasyMoneyBuffer.BonusRes.parseFrom(data).getBonusList(), EasyMoneyBuffer.BonusRes.parseFrom(data).getDonesList());
                        } else if (code == Ap.errorCode) {
                            // this status shows nothing
                        } else if (code == Ap.loginExpiredCode) {
                            Ap.kickToLogin();
                        } else {
                            // Server text is shown in a dialog only when it is non-empty;
                            // otherwise the reply is dropped silently.
                            if (null != mess && !"".equals(mess)) {
                                showMessageDialog(mess, false);
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                // An empty reply from either request shows a short toast.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a custom message dialog. The isFinishing guard skips it when the activity is closing,
     * since showing a dialog for a finishing activity can fail.
     */
    private void showMessageDialog(String mess, final boolean isNetwork) {
        if (isFinishing()) {
            return;
        }
        messageDialog = new AlertDialog.Builder(this).create();
        // The custom layout is set after show(), so it replaces the content the dialog installs
        // when it is shown.
        messageDialog.show();
        Window window = messageDialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView content = (TextView) window.findViewById(R.id.content_tv);
        content.setText(mess);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);
        // The network variant shows a cancel button and a confirm button that opens network
        // settings; the plain variant shows a single confirm button that only closes the dialog.
        if (isNetwork) {
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        } else {
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isNetwork) {
                    messageDialog.dismiss();
                    Ap.openNetworkSettings(SignIn.this);
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        cancleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }


    /**
     * Adapter over a flat array of day numbers for one month view. It greys out spill-over days,
     * marks today from dayTv and marks signed days from the activity's signedDays.
     */
    public class CalendarAdapter extends BaseAdapter {
        private int[] days;
        private Context context;
        private int month;
        private int year;

        public CalendarAdapter(Context context, int[][] days, int year, int month) {
            // Fixed at 35 cells, five weeks of seven days.
            this.days = new int[35];
            this.context = context;
            // flatten the week rows into one list of days
            int k = 0;
            // Copies row by row, so grid position k equals row * 7 + column. For example, row 1,
            // column 3 lands at position 10.
            for (int i = 0; i < days.length; i++) {
                for (int j = 0; j < days[i].length; j++) {
                    this.days[k] = days[i][j];
                    k++;
                }
            }
            this.year = year;
            this.month = month;
        }

        @Override
        public int getCount() {
            // Always 35, whatever the month.
            return days.length;
        }

        @Override
        public Object getItem(int position) {
            return days[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DateViewHolder holder;
            // Reuses a recycled cell's holder when one is given, and inflates and tags a new one
            // only the first time.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.date_item, null);
                holder = new DateViewHolder();
                holder.dateTv = (TextView) convertView.findViewById(R.id.date_item);
                holder.signIv = (ImageView) convertView.findViewById(R.id.sign_iv);
                holder.todayTv = (TextView) convertView.findViewById(R.id.today_tv);
                convertView.setTag(holder);
            } else {
                holder = (DateViewHolder) convertView.getTag();
            }
            // days of the previous or next month are greyed out
            if (position < 7 && days[position] > 20) {
                // First-row cells above 20 belong to the previous month. For example, position 0
                // holding 29 is greyed.
                holder.dateTv.setTextColor(getResources().getColor(R.color.deep_grey));
            } else if (position > 20 && days[position] < 15) {
                // Cells at positions 21 to 34, the last two rows, below 15 belong to the next
                // month. For example, position 32 holding 3 is greyed.
                holder.dateTv.setTextColor(getResources().getColor(R.color.deep_grey));
            } else {
                // Only current-month cells reach this branch, so today's number is not matched
                // against a spill-over day with the same number.
                if (dayTv.getText().toString().equals(String.valueOf(days[position]))) {
                    holder.todayTv.setVisibility(View.VISIBLE);
                    holder.dateTv.setTextColor(getResources().getColor(R.color.white));
                }
                // A signed day shows the sign mark and hides the today label, even when that day
                // is today.
                for (int i = 0; i < signedDays.size(); i++) {
                    if (signedDays.get(i).equals(String.valueOf(days[position]))) {
                        holder.signIv.setVisibility(View.VISIBLE);
                        holder.todayTv.setVisibility(View.INVISIBLE);
                        holder.dateTv.setTextColor(getResources().getColor(R.color.dark_general));
                    }
                }
            }
            holder.dateTv.setText(days[position] + "");
            // Only the cell whose number equals today's day reacts to a tap. It switches signType
            // to 2 so the reply refreshes the existing adapter instead of building a new one.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dayTv.getText().toString().equals(String.valueOf(days[position]))) {
                        signType = 2;
                        requestSignIn();
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches a cell's three child views in its tag so recycled cells skip findViewById.
         */
        class DateViewHolder {
            TextView dateTv;
            ImageView signIv;
            TextView todayTv;
        }
    }

}
