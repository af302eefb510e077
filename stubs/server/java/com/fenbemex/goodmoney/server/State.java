/*
 * Replacement (stubs/server): the back end's state, read from the seed file and changed by requests.
 */
package com.fenbemex.goodmoney.server;

import java.util.ArrayList;
import java.util.List;

public class State {

    /** The installable app packages, one per type ("1" = Android). */
    public List<Package> packages = new ArrayList<Package>();
    public List<User> users = new ArrayList<User>();

    public static class Package {
        public String type;
        public String version;
        public String packagePath;
    }

    /** An account; pwd is the md5 the app sends, token the session of its last login. */
    public static class User {
        public int id;
        public String phone = "";
        public String pwd = "";
        public String token = "";
        public String name = "";
        public int gender;
        public String pic = "";
        public int state;
        public int pid;
        public String pname = "";
        public int cid;
        public String cname = "";
        public int aid;
        public String aname = "";
        public int sid;
        public String sname = "";
        public int wealth;
        public int role;
        public int level;
        public int exp;
        public String icode = "";
        public String tcode = "";
        public String rtime = "";
    }
}
