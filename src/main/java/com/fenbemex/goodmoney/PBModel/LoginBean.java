/*
 * Login reply: the CodeBean code and msg plus a body with the user's profile and token.
 * RegisterBean.BodyBean extends this BodyBean, so any field added here also appears in the
 * registration reply. There are no setters, so nothing in this code changes the values after
 * parsing.
 */
package com.fenbemex.goodmoney.PBModel;

/**
 * 登录返回：{code, msg, body: 用户资料和令牌}
 */
public class LoginBean extends CodeBean {

    private BodyBean body;

    public BodyBean getBody() {
        return body;
    }

    public static class BodyBean {
        private String phone;
        private String token;
        private int userId;
        private String name;
        private int gender;
        private String pic;
        private int state;
        private String pname;
        private int pid;
        private String cname;
        private int cid;
        private int aid;
        private String sname;
        private int sid;
        private int wealth;
        private int role;
        private int level;
        private String icode;
        private String tcode;

        /**
         * Read-only accessors. Each returns the parsed value unchanged; the int fields read 0 and
         * the strings null when the reply omitted them.
         */
        public String getPhone() { return phone; }
        public String getToken() { return token; }
        public int getUserId() { return userId; }
        public String getName() { return name; }
        public int getGender() { return gender; }
        public String getPic() { return pic; }
        public int getState() { return state; }
        public String getPname() { return pname; }
        public int getPid() { return pid; }
        public String getCname() { return cname; }
        public int getCid() { return cid; }
        public int getAid() { return aid; }
        public String getSname() { return sname; }
        public int getSid() { return sid; }
        public int getWealth() { return wealth; }
        public int getRole() { return role; }
        public int getLevel() { return level; }
        public String getIcode() { return icode; }
        public String getTcode() { return tcode; }
    }
}
