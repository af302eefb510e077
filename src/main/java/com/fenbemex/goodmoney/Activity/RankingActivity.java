/*
 * Shows a three-tab leaderboard in which the selected tab sets rankType to 4, 5 or 6, and loadRank
 * posts a protobuf request for that type from a background thread. The reply comes back as a
 * Message to RankHandler on the main looper, tagged in arg1 with the type it was requested for.
 * The handler parses the reply into a RankRes, refills rankList, which RankAdapter holds by
 * reference, and updates the header row through showMyRank. The adapter and the header both read
 * rankType when drawing, to choose between a fans or wealth suffix and to decide whether avatar, v
 * icon and level are shown.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends BaseActivity {
    private ListView listView;
    ImageButton backButton;
    RelativeLayout meLayout;
    ImageView rankIcon;
    TextView rankText;
    CircularImage avatar;
    TextView nameText;
    ImageView vIcon;
    TextView levelText;
    TextView wealthText;
    // Ranking type sent to the server: 4 for the first tab, 5 for the second, 6 for the third
    private int rankType=4;
    TextView fansTab;
    View fansIndicator;
    TextView wealthTab;
    View wealthIndicator;
    TextView thirdTab;
    View thirdIndicator;
    RelativeLayout thirdLayout;
    /**
     * Holds the most recent message dialog so that its button listeners can dismiss it; each
     * showMessageDialog call replaces it.
     */
    AlertDialog dialog;
    WaitingDialog loadingDialog;
    RankAdapter adapter;
    /**
     * This single instance is shared with RankAdapter, and the handler clears and refills it in
     * place before notifying the adapter. Assigning a new list here would leave the adapter
     * drawing the old one.
     */
    List<EasyMoneyBuffer.Rank>rankList=new ArrayList<EasyMoneyBuffer.Rank>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking);
        loadingDialog=new WaitingDialog(RankingActivity.this);
        backButton=(ImageButton)findViewById(R.id.im_titlebar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        meLayout=(RelativeLayout)findViewById(R.id.me_rl);
        rankIcon=(ImageView)findViewById(R.id.rank_iv);
        rankText=(TextView)findViewById(R.id.rank_tv);
        avatar=(CircularImage)findViewById(R.id.avatar_iv);
        nameText=(TextView)findViewById(R.id.name_tv);
        vIcon=(ImageView)findViewById(R.id.v);
        levelText=(TextView)findViewById(R.id.level_tv);
        wealthText=(TextView)findViewById(R.id.cf_tv);
        fansTab=(TextView)findViewById(R.id.tv1);
        fansIndicator=findViewById(R.id.line1);
        wealthTab=(TextView)findViewById(R.id.tv2);
        wealthIndicator=findViewById(R.id.line2);
        thirdTab=(TextView)findViewById(R.id.tv3);
        thirdIndicator=findViewById(R.id.line3);
        thirdLayout=(RelativeLayout)findViewById(R.id.rl3);
        // When getType() returns 1 the third tab (rank type 6) cannot be selected, because its
        // whole layout is hidden.
        if(UserPreferences.getType()==1){
            thirdLayout.setVisibility(View.GONE);
        }else{
            thirdLayout.setVisibility(View.VISIBLE);
        }
        fansTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });
        wealthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(2);
            }
        });
        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(3);
            }
        });
        // The adapter starts over the empty list, so no rows appear until the first successful
        // reply fills rankList.
        listView=(ListView)findViewById(R.id.list);
        adapter=new RankAdapter(RankingActivity.this,rankList);
        listView.setAdapter(adapter);
        // The handler has to exist before loadRank starts its thread, because that thread posts
        // its result to this field.
        Looper looper = Looper.getMainLooper();
        handler = new RankHandler(looper);
        // switchTab is not called here, so the first load uses the default rankType of 4 with
        // whatever tab colours the layout defines.
        loadRank();
    }
    /**
     * Fills the viewer's header row. Ranks 1 to 3 show a medal image in place of a number, rank 0
     * shows a blank text, and any other rank shows its number, e.g. rank 7 shows "7". The handler
     * passes rank 0 for a store that is not in the list.
     */
    private void showMyRank(int rank,String pic,String name,int level,int wealth){
        Log.e("kkkkkk","rank======"+rank+" // pic====="+pic+" // name====="+name+" // level====="+level+" // wealth====="+wealth);
        if(rank==1){
            rankIcon.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.GONE);
            rankIcon.setImageResource(R.drawable.ranking);
        }else if(rank==2){
            rankIcon.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.GONE);
            rankIcon.setImageResource(R.drawable.ranking_2);
        }else if(rank==3){
            rankIcon.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.GONE);
            rankIcon.setImageResource(R.drawable.ranking_3);
        }else{
            rankIcon.setVisibility(View.GONE);
            rankText.setVisibility(View.VISIBLE);
            if(rank==0){
                rankText.setText(" ");
            }else{
                rankText.setText(String.valueOf(rank));
            }
        }
        // A pic of "nopic", which the handler passes for type 6, hides avatar, v icon and level.
        // An empty pic keeps the avatar visible but skips the Glide load.
        if("nopic".equals(pic)){
            avatar.setVisibility(View.GONE);
            vIcon.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
        }else{
            avatar.setVisibility(View.VISIBLE);
            if(!"".equals(pic)){
                Glide.with(getApplicationContext()).load(pic).placeholder(R.drawable.avatar_icongrey).into(avatar);
            }
            vIcon.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            levelText.setText(""+level);
        }
        nameText.setText(name);
        // The suffix follows the current rankType, not the data: type 4 gets the fans suffix, and
        // types 5 and 6 get the wealth suffix.
        if(rankType==4){
            wealthText.setText(wealth+"粉丝");
        }else{
            wealthText.setText(wealth+"财富");
        }
    }
    /**
     * Caches a row's child views. getView stores it as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public final class ViewHolder{
        ImageView icon;
        TextView rankText;
        CircularImage avatar;
        TextView nameText;
        ImageView vIcon;
        TextView levelText;
        TextView wealthText;
    }
    /**
     * Draws one row per entry of the list it was given, which is the activity's rankList. It also
     * reads the activity's rankType directly, so a tab change alters how rows look on their next
     * draw.
     */
    public class RankAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<EasyMoneyBuffer.Rank>rankList;
        private Context context;
        public RankAdapter(Context context,List<EasyMoneyBuffer.Rank>rankList) {
            this.context = context;
            this.rankList=rankList;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return rankList.size();
        }
        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Uses the position as the id; rows have no stable identity across reloads.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView==null) {
                holder=new ViewHolder();
                convertView = inflater.inflate(R.layout.ranklist_item, null);
                holder.icon=(ImageView)convertView.findViewById(R.id.rank_iv);
                holder.rankText=(TextView)convertView.findViewById(R.id.rank_tv);
                holder.avatar=(CircularImage)convertView.findViewById(R.id.avatar_iv);
                holder.nameText=(TextView)convertView.findViewById(R.id.name_tv);
                holder.vIcon=(ImageView)convertView.findViewById(R.id.v);
                holder.levelText=(TextView)convertView.findViewById(R.id.level_tv);
                holder.wealthText=(TextView)convertView.findViewById(R.id.cf_tv);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            // The displayed rank is position plus one, e.g. position 0 gets the first medal image
            // and position 4 shows "5". Each branch sets both the icon and the text visibility,
            // because a recycled row keeps the state of the row it last showed.
            if(position+1==1){
                holder.icon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ranking);
            }else if(position+1==2){
                holder.icon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ranking_2);
            }else if(position+1==3){
                holder.icon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ranking_3);
            }else{
                holder.icon.setVisibility(View.GONE);
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankText.setText(String.valueOf(position+1));
            }
            // Type 6 rows hide avatar, v icon and level, the same as the header's "nopic" case;
            // other types load the row's pic only when it is non-empty.
            if(rankType==6){
                holder.avatar.setVisibility(View.GONE);
                holder.vIcon.setVisibility(View.GONE);
                holder.levelText.setVisibility(View.GONE);
            }else{
                holder.avatar.setVisibility(View.VISIBLE);
                if(!"".equals(rankList.get(position).getPic())){
                    Glide.with(getApplicationContext()).load(rankList.get(position).getPic()).placeholder(R.drawable.avatar_icongrey).into(holder.avatar);
                }
                holder.vIcon.setVisibility(View.VISIBLE);
                holder.levelText.setVisibility(View.VISIBLE);
                holder.levelText.setText(""+rankList.get(position).getLevel());
            }
            holder.nameText.setText(rankList.get(position).getName());
            // The same suffix rule as the header: fans only for type 4.
            if(rankType==4){
                holder.wealthText.setText(rankList.get(position).getWealth()+"粉丝");
            }else{
                holder.wealthText.setText(rankList.get(position).getWealth()+"财富");
            }
            return convertView;
        }
    }
    /**
     * Assigned in onCreate and read by loadRank's worker thread when it posts a result.
     */
    private Handler handler;
    /**
     * Runs on the main looper, so it may touch views. Message 1 carries a reply string with the
     * request type in arg1, and message 9 means the reply was null or empty.
     */
    class RankHandler extends Handler{
        public RankHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A reply for a tab that is no longer selected is dropped.
                    if(msg.arg1!=rankType){
                        break;
                    }
                    // obj is the non-empty reply string that loadRank posted.
                    String str = msg.obj.toString();
                    try {
                        // The bytes from Ap.hexToBytes are parsed as a RankRes. Any failure lands
                        // in the catch below, which only prints the trace, so the list and header
                        // keep their previous content.
                        byte[] b = Ap.hexToBytes(str);
                        EasyMoneyBuffer.RankRes data=EasyMoneyBuffer.RankRes.parseFrom(b);
                        int stat=data.getStat();
                        String mess=data.getMess();
                        Log.e("RANK_BACK","data======"+stat+" // mess======"+mess+"  // list.size====="+EasyMoneyBuffer.RankRes.parseFrom(b).getListList().size());
                        // On Ap.successCode the list is rebuilt. On Ap.loginExpiredCode control
                        // goes to Ap.kickToLogin. For any other status, a non-empty mess is shown
                        // in a one-button dialog, and an empty one shows nothing.
                        if (stat==Ap.successCode){
                            // Cleared before adding so that rows from the previously shown tab do
                            // not mix with the new ones.
                            rankList.clear();
                            // For types 4 and 5 the header shows the server-reported rank with the
                            // locally stored profile (no fan count is stored, so 0 fans). The loop
                            // body runs once per returned row, so an empty list leaves the header
                            // unchanged. For type 6 the header is cleared until the store is found.
                            if(rankType==4){
                                for(int i=0;i<EasyMoneyBuffer.RankRes.parseFrom(b).getListList().size();i++){
                                    int rank= EasyMoneyBuffer.RankRes.parseFrom(b).getRank();
                                    showMyRank(rank, UserPreferences.getUserAvatar(),UserPreferences.getUserName(),UserPreferences.getUserLevel(),0);
                                }
                            }else if(rankType==5){
                                for(int i=0;i<EasyMoneyBuffer.RankRes.parseFrom(b).getListList().size();i++){
                                    int rank=EasyMoneyBuffer.RankRes.parseFrom(b).getRank();
                                    showMyRank(rank, UserPreferences.getUserAvatar(),UserPreferences.getUserName(),UserPreferences.getUserLevel(),UserPreferences.getWealth());
                                }
                            }else{
                                showMyRank(EasyMoneyBuffer.RankRes.parseFrom(b).getRank(), "nopic", "", 0, 0);
                            }
                            // Copies the rows in reply order. The adapter's rank number is each
                            // row's index here plus one, so this order is the displayed ranking.
                            for(int i=0;i<EasyMoneyBuffer.RankRes.parseFrom(b).getListList().size();i++){
                                rankList.add(EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i));
                                // For types 4 and 5 the viewer is found by user id, and the rank shown is
                                // the list position plus one. Index 0 becomes rank 1.
                                if(EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getId()==UserPreferences.getUserId()&&rankType!=6){
                                    showMyRank(i+1, EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getPic(),EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getName(),EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getLevel(),EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getWealth());
                                }
                                // For type 6 the match is made against the stored store id rather
                                // than the user id. The header then shows the store's name, level
                                // value and wealth, at rank index plus one and without an avatar.
                                if(EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getId()==UserPreferences.getStoreId()&&rankType==6){
                                    showMyRank(i+1, "nopic",EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getName(),EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getLevel(),EasyMoneyBuffer.RankRes.parseFrom(b).getListList().get(i).getWealth());
                                }
                            }
                            // Called after every row is added and the header is set, so the list
                            // redraws once with the full data.
                            adapter.notifyDataSetChanged();
                        }else if(stat==Ap.loginExpiredCode){
                            Ap.kickToLogin();
                        }else {
                            if(mess!=null&&!"".equals(mess))
                                showMessageDialog(mess,false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Message 9 only shows a toast; rankList and the header keep what they showed
                // before.
                case 9:
                    AppUtils.showToast("暂无数据");
                    break;
            }
        }
    }
    /**
     * Sends nothing when the network check fails and only shows a toast. Otherwise the loading
     * dialog is shown before the worker starts, and the worker dismisses it on each path: a reply,
     * an empty reply or an exception. On an exception no message is posted, so the handler never
     * runs for that request.
     */
    private void loadRank(){
        if (Ap.isNetworkAvailable()) {
            loadingDialog.show();
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final values, while rankType itself can change before the thread runs.
            final int type=rankType;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EasyMoneyBuffer.RankReq.Builder builder = EasyMoneyBuffer.RankReq.newBuilder();
                        // User id, ticket and store id are sent for every type; only the type
                        // field differs between tabs.
                        builder.setId(UserPreferences.getUserId());
                        builder.setToken(UserPreferences.getUserTicket());
                        builder.setSid(UserPreferences.getStoreId());
                        // The tab that was current when the request started decides which ranking
                        // is fetched, and its reply is tagged with it.
                        builder.setType(type);
                        EasyMoneyBuffer.RankReq data=builder.build();
                        byte[]b=data.toByteArray();
                        // A blocking post made on the worker thread to the serviceurl resource
                        // joined with the inter_getrank resource.
                        String strResult = Ap.httpPostProtobuf(getString(R.string.serviceurl) + getString(R.string.inter_getrank),b);
                        Log.e("getRank", "strResult=====" + strResult);
                        // A null or empty result becomes message 9, which has no arg1. A non-empty
                        // result becomes message 1, tagged with the type it was requested for.
                        if (!"".equals(strResult)&&strResult!=null) {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.arg1 = type;
                            msg.obj = strResult;
                            handler.sendMessage(msg);
                        }else {
                            loadingDialog.dismiss();
                            Message msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("RANK", "getRank 异常==" + e.getLocalizedMessage());
                    }
                }
            }).start();
        } else {
            ToastUtils.showToast(getString(R.string.plzchecknet));
        }
    }
    /**
     * Maps index 1 to type 4 and index 2 to type 5; any other index maps to type 6. It colours the
     * chosen tab's text and indicator red, sets the other two to dark text with grey indicators,
     * then reloads. Selecting the tab that is already current still sends a new request.
     */
    private void switchTab(int index){
        if(index==1){
            rankType=4;
            fansTab.setTextColor(getResources().getColor(R.color.red_general));
            fansIndicator.setBackgroundColor(getResources().getColor(R.color.red_general));
            wealthTab.setTextColor(getResources().getColor(R.color.dark_general));
            wealthIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            thirdTab.setTextColor(getResources().getColor(R.color.dark_general));
            thirdIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            loadRank();
        }else if(index==2){
            rankType=5;
            fansTab.setTextColor(getResources().getColor(R.color.dark_general));
            fansIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            wealthTab.setTextColor(getResources().getColor(R.color.red_general));
            wealthIndicator.setBackgroundColor(getResources().getColor(R.color.red_general));
            thirdTab.setTextColor(getResources().getColor(R.color.dark_general));
            thirdIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            loadRank();
        }else{
            rankType=6;
            fansTab.setTextColor(getResources().getColor(R.color.dark_general));
            fansIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            wealthTab.setTextColor(getResources().getColor(R.color.dark_general));
            wealthIndicator.setBackgroundColor(getResources().getColor(R.color.little_grey));
            thirdTab.setTextColor(getResources().getColor(R.color.red_general));
            thirdIndicator.setBackgroundColor(getResources().getColor(R.color.red_general));
            loadRank();
        }
    }
    /**
     * With showNetworkSettings true the dialog has a cancel button, and confirm opens network
     * settings. With false there is a single confirm button that only closes the dialog.
     */
    private void showMessageDialog(String msg,final boolean showNetworkSettings){
        // Kept in the field so that the listeners below can dismiss it.
        dialog = new AlertDialog.Builder(RankingActivity.this).create();
        // show() comes first so that the messagedialog layout set next replaces the window content
        // the AlertDialog installs when shown. The buttons are then looked up from that window.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.messagedialog);
        TextView contentText=(TextView)window.findViewById(R.id.content_tv);
        contentText.setText(msg);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        Button cancleBtn = (Button) window.findViewById(R.id.cancle_btn);
        if(showNetworkSettings){
            cancleBtn.setVisibility(View.VISIBLE);
            confirmBtn.setText("设置网络");
        }else{
            cancleBtn.setVisibility(View.GONE);
            confirmBtn.setText("确认");
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showNetworkSettings){
                    dialog.dismiss();
                    Ap.openNetworkSettings(RankingActivity.this);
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
