/*
 * Stand-in (stubs/): the sign-in platforms of the sign-in/share SDK.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only two of the SDK's many platforms exist here.
     */
    WEIXIN, QQ
}
