/*
 * Parcelable quote category built from an EasyMoneyBuffer.Category message. It copies id, name and
 * pic. brandId is not part of that message, so it is set afterwards with setBrandId and then
 * travels in the Parcel with the rest. writeToParcel and the Parcel constructor both use the order
 * id, name, pic, brandId.
 */
package com.fenbemex.goodmoney.PBModel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 报价分类：由 Category 生成，brandId 存品牌 id，随 Parcel 一起传递
 */
public class CategoryEntity implements Parcelable {
    private int id;
    private String name;
    private String pic;
    private int brandId;

    /**
     * brandId stays 0 after this constructor until setBrandId is called.
     */
    public CategoryEntity(EasyMoneyBuffer.Category category) {
        this.id = category.getId();
        this.name = category.getName();
        this.pic = category.getPic();
    }

    protected CategoryEntity(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.pic = in.readString();
        this.brandId = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(pic);
        dest.writeInt(brandId);
    }

    public static final Creator<CategoryEntity> CREATOR = new Creator<CategoryEntity>() {
        @Override
        public CategoryEntity createFromParcel(Parcel source) {
            return new CategoryEntity(source);
        }

        @Override
        public CategoryEntity[] newArray(int size) {
            return new CategoryEntity[size];
        }
    };
}
