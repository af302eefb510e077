/*
 * Base class of the JSON reply beans: subclasses add their own body and inherit code and msg, so a
 * single code check works for every reply type.
 */
package com.fenbemex.goodmoney.PBModel;

/**
 * JSON 接口的通用返回：code 为 "0" 表示成功，msg 为提示
 */
public class CodeBean {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
