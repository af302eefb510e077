/*
 * Nested JSON reply for a quote detail. body.modelList holds models, each model's detailList holds
 * its memory and colour variants, and each variant's priceList holds individual supplier quotes.
 * Only the innermost PriceListBean is Parcelable, so a single quote can be passed through an
 * Intent or Bundle. Its writeToParcel writes price then supplierId, and the Parcel constructor
 * reads them in the same order. The two must stay matched whenever a field is added.
 */
package com.fenbemex.goodmoney.PBModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 报价详情（baojia_detail 的应答）：型号 → 内存/颜色 → 各供应商的报价
 */
public class BaoDetailBean extends CodeBean {
    private BodyBean body;

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        private List<ModelListBean> modelList;

        public List<ModelListBean> getModelList() {
            return modelList;
        }

        public static class ModelListBean {
            private String modelName;
            private List<DetailListBean> detailList;

            public String getModelName() {
                return modelName;
            }

            public List<DetailListBean> getDetailList() {
                return detailList;
            }

            public static class DetailListBean {
                private String modelMemory;
                private String modelColor;
                private List<PriceListBean> priceList;

                public String getModelMemory() {
                    return modelMemory;
                }

                public String getModelColor() {
                    return modelColor;
                }

                public List<PriceListBean> getPriceList() {
                    return priceList;
                }

                /** 一条报价：价格和报价的供应商 */
                public static class PriceListBean implements Parcelable {
                    /**
                     * Both price and supplier id are kept as strings exactly as received, not as
                     * numbers.
                     */
                    private String price;
                    private String supplierId;

                    /**
                     * Reads the fields in the exact order writeToParcel writes them. A mismatch
                     * would assign values to the wrong fields.
                     */
                    protected PriceListBean(Parcel in) {
                        price = in.readString();
                        supplierId = in.readString();
                    }

                    public String getPrice() {
                        return price;
                    }

                    public String getSupplierId() {
                        return supplierId;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeString(price);
                        dest.writeString(supplierId);
                    }

                    /**
                     * Android uses CREATOR to rebuild single quotes and arrays of quotes from a
                     * Parcel. It must stay public static final and named CREATOR.
                     */
                    public static final Creator<PriceListBean> CREATOR = new Creator<PriceListBean>() {
                        @Override
                        public PriceListBean createFromParcel(Parcel source) {
                            return new PriceListBean(source);
                        }

                        @Override
                        public PriceListBean[] newArray(int size) {
                            return new PriceListBean[size];
                        }
                    };
                }
            }
        }
    }
}
