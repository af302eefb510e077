/*
 * Registration reply whose BodyBean inherits every field of LoginBean.BodyBean, so both replies
 * parse into the same user profile shape.
 */
package com.fenbemex.goodmoney.PBModel;

/**
 * 注册返回：与登录返回相同的用户资料
 */
public class RegisterBean extends CodeBean {

    private BodyBean body;

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean extends LoginBean.BodyBean {
    }
}
