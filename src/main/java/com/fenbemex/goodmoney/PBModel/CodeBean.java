package com.fenbemex.goodmoney.PBModel;

/**
 * 短信验证码接口（register_code）的应答：code "0" 为成功，msg 为提示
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
