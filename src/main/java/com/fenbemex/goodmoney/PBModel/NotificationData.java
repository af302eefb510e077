/*
 * Local notification built once from an EasyMoneyBuffer.Mess, copying type, title, desc, pic and
 * time. There are no setters, so later changes to the Mess are not reflected here.
 */
package com.fenbemex.goodmoney.PBModel;

/**
 * 本地保存的一条通知（由服务器的 Mess 生成）；type 1 财富，2 活动
 */
public class NotificationData {

    private int type;
    private String title;
    private String desc;
    private String pic;
    private String time;

    public NotificationData(EasyMoneyBuffer.Mess mess) {
        type = mess.getType();
        title = mess.getTitle();
        desc = mess.getDesc();
        pic = mess.getPic();
        time = mess.getTime();
    }

    public int getType() { return type; }
    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getPic() { return pic; }
    public String getTime() { return time; }
}
