/*
 * JSON reply listing the provinces goods can ship from: the CodeBean code and msg plus
 * body.provinceList of id and name pairs. There are no setters, so values come only from parsing.
 */
package com.fenbemex.goodmoney.Model;

import com.fenbemex.goodmoney.PBModel.CodeBean;

import java.util.List;

/**
 * 发货地省份（baojia_ProvinceList 的应答）
 */
public class PrinceBean extends CodeBean {
    private BodyBean body;

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        private List<ProvinceListBean> provinceList;

        public List<ProvinceListBean> getProvinceList() {
            return provinceList;
        }

        public static class ProvinceListBean {
            private int provinceId;
            private String provinceName;

            public int getProvinceId() {
                return provinceId;
            }

            public String getProvinceName() {
                return provinceName;
            }
        }
    }
}
