/*
 * JSON reply listing the models in a quote category: the CodeBean code and msg plus body.modelList
 * of id and name pairs. There are no setters, so values are only what parsing filled in.
 */
package com.fenbemex.goodmoney.Model;

import com.fenbemex.goodmoney.PBModel.CodeBean;

import java.util.List;

/**
 * 分类下的型号（baojia_iphone 的应答）
 */
public class PhoneBean extends CodeBean {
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
            private int modelId;
            private String modelName;

            public int getModelId() {
                return modelId;
            }

            public String getModelName() {
                return modelName;
            }
        }
    }
}
