/*
 * Wraps a protobuf Bid message and copies its id, name, memory, color, did and price into plain
 * fields, so a bid can be passed between Android components as a Parcelable. The wrapped message
 * is kept beside the copies, and both toBid and getBid return it. writeToParcel writes the message
 * as a Serializable and then the copied fields. The Parcel constructor reads them back in that
 * same order.
 */
package com.fenbemex.goodmoney.Activity.baojia.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;

public class BidBean implements Parcelable {
    private final EasyMoneyBuffer.Bid bid;
    private int id;
    private String name;
    private String memory;
    private String color;
    private int did;
    private int price;


    /**
     * Every field is copied once, here. A null bid throws a NullPointerException at the first
     * getter, before any field is assigned.
     */
    public BidBean(EasyMoneyBuffer.Bid bid) {
        this.id = bid.getId();
        this.name = bid.getName();
        this.memory = bid.getMemory();
        this.color = bid.getColor();
        this.did = bid.getDid();
        this.price = bid.getPrice();
        this.bid = bid;
    }

    public EasyMoneyBuffer.Bid toBid() {
        return bid;
    }
    public EasyMoneyBuffer.Bid getBid() {
        return bid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMemory() {
        return memory;
    }

    public String getColor() {
        return color;
    }

    public int getDid() {
        return did;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "BidBean{" +
                "bid=" + bid +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", memory='" + memory + '\'' +
                ", color='" + color + '\'' +
                ", did=" + did +
                ", price=" + price +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in BidBean(Parcel). If one side is reordered,
        // values land in the wrong fields, and a String read where an int was written can fail
        // outright.
        dest.writeSerializable(this.bid);
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.memory);
        dest.writeString(this.color);
        dest.writeInt(this.did);
        dest.writeInt(this.price);
    }

    protected BidBean(Parcel in) {
        this.bid = (EasyMoneyBuffer.Bid) in.readSerializable();
        this.id = in.readInt();
        this.name = in.readString();
        this.memory = in.readString();
        this.color = in.readString();
        this.did = in.readInt();
        this.price = in.readInt();
    }

    /**
     * Android rebuilds Parcelables through a public static field named exactly CREATOR. This one
     * hands each Parcel to the protected constructor and makes plain arrays for newArray.
     */
    public static final Parcelable.Creator<BidBean> CREATOR = new Parcelable.Creator<BidBean>() {
        @Override
        public BidBean createFromParcel(Parcel source) {
            return new BidBean(source);
        }

        @Override
        public BidBean[] newArray(int size) {
            return new BidBean[size];
        }
    };
}
