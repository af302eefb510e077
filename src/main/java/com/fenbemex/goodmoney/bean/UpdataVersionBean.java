/*
 * Models only the body of the version-check reply, as public fields; code and msg are not kept.
 */
package com.fenbemex.goodmoney.bean;

/**
 * 版本检测的返回：{code, msg, body: {version, packagePath}}
 */
public class UpdataVersionBean {

    public ContentBody body;

    public static class ContentBody {
        public String version;
        public String packagePath;
    }
}
