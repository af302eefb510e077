/*
 * Holds one mutable ipname string, set by the constructor and replaceable through setIpname.
 */
package com.fenbemex.goodmoney.Activity.baojia.bean;

public class GroupBean {
    private String ipname;

    public GroupBean(String ipname) {
        this.ipname = ipname;
    }

    public String getIpname() {
        return ipname;
    }

    public void setIpname(String ipname) {
        this.ipname = ipname;
    }
}
