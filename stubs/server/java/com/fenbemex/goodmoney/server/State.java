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
    /** Accounts signed in through WeChat (4) or QQ (3): user id by "type:open id". */
    public java.util.Map<String, Integer> thirdAccounts = new java.util.HashMap<String, Integer>();
    /** SMS codes sent, by "phone:verifyType". */
    public java.util.Map<String, String> smsCodes = new java.util.HashMap<String, String>();

    /** Provinces (parent 0), their cities and the cities' districts. */
    public List<Region> regions = new ArrayList<Region>();
    public List<Store> stores = new ArrayList<Store>();

    public static class Region {
        public int id;
        public int parent;
        public String name = "";
    }

    /** A store; state 1 open, 0 under review, 2 refused; owner is the user who registered it. */
    public static class Store {
        public int id;
        public String name = "";
        public int owner;
        public int pid;
        public int cid;
        public int aid;
        public String address = "";
        public int state = 1;
    }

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

    // ---- campaigns and wealth (shared) ----

    public List<Campaign> campaigns = new ArrayList<Campaign>();
    /** The wealth ledger: every change of a user's wealth, newest last. */
    public List<WealthRecord> wealthRecords = new ArrayList<WealthRecord>();

    /** A campaign as the app's Campaign message carries it; done holds the ids of the users who took part. */
    public static class Campaign {
        public int id;
        public String name = "";
        public int type;
        public String pic = "";
        public String lpic = "";
        public String stime = "";
        public String etime = "";
        public String ctime = "";
        public int count;
        public int limit;
        public String supplier = "";
        public String text = "";
        public int wealth;
        public String desc = "";
        public String pack = "";
        /** The campaign's own state where the app reads one (the rebate hub: 1 a card to apply for). */
        public int tstate;
        public List<Integer> done = new ArrayList<Integer>();
    }

    /** amount > 0 income, < 0 withdrawal; kind names its source (e.g. "签到", "活动", "提现"). */
    public static class WealthRecord {
        public int id;
        public int uid;
        public int amount;
        public String kind = "";
        public String title = "";
        public String time = "";
    }

    /** Adds (or with a negative amount takes) wealth and records it in the ledger. */
    public WealthRecord addWealth(User user, int amount, String kind, String title) {
        user.wealth += amount;
        WealthRecord record = new WealthRecord();
        record.id = wealthRecords.size() + 1;
        record.uid = user.id;
        record.amount = amount;
        record.kind = kind;
        record.title = title;
        record.time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        wealthRecords.add(record);
        return record;
    }

    // ---- value-added service wishes (shared) ----

    /** Wishes for value-added services ("我很期待" and value feedback), one per user and service. */
    public List<Wish> wishes = new ArrayList<Wish>();

    public static class Wish {
        public int uid;
        public int iid;
        public String content = "";
    }

    /** How many users wish for this service. */
    public int wishCount(int iid) {
        int count = 0;
        for (Wish wish : wishes) {
            if (wish.iid == iid) {
                count++;
            }
        }
        return count;
    }

    // ---- campaigns, scanning, sales vouchers and problem reports ----

    /** The campaign ids that each inter_gethuodong type lists (1 限时, 2 热品); a type not here lists the campaigns of that Campaign.type. */
    public java.util.Map<Integer, List<Integer>> huodongLists = new java.util.HashMap<Integer, List<Integer>>();
    /** Device codes (inter_postdeviceno) and order codes (inter_postordercode) taken; each code counts once. */
    public List<Code> deviceCodes = new ArrayList<Code>();
    public List<Code> orderCodes = new ArrayList<Code>();
    /** Sales vouchers (inter_uploadticket) and problem reports (submitquestion.do), oldest first. */
    public List<Ticket> tickets = new ArrayList<Ticket>();
    public List<Report> reports = new ArrayList<Report>();

    public static class Code {
        public int cid;
        public int uid;
        public String code = "";
        public String time = "";
    }

    /** A sales voucher as the request carries it: the scanned code, the voucher photo (bill), the other photos given, price in cents. */
    public static class Ticket {
        public int id;
        public int uid;
        public int plat;
        public String code = "";
        public String bill = "";
        public List<String> pics = new ArrayList<String>();
        public int price;
        public String device = "";
        public String time = "";
    }

    /** A problem report: type 1-6 as the screen lists them, the description, the serial code and picture ("" when none). */
    public static class Report {
        public int id;
        public int uid;
        public int type;
        public String content = "";
        public String code = "";
        public String pic = "";
        public String time = "";
    }

    // ---- wealth lists and people ----

    /** Who invited whom: the user uid joined with inviter's code, so uid is one of inviter's fans; oldest first. */
    public List<Invite> invites = new ArrayList<Invite>();

    public static class Invite {
        public int uid;
        public int inviter;
    }

    // ---- messages, sign-in and value-added services ----

    /** Notifications; uid 0 is for every user; delivered holds the users who have received it. */
    public List<Notice> notices = new ArrayList<Notice>();
    /** Sign-ins, one per user and day. */
    public List<SignDay> signIns = new ArrayList<SignDay>();
    /** Sign-in chests opened, one per user, month and day count. */
    public List<Chest> chests = new ArrayList<Chest>();
    /** The wealth of one sign-in, and of each chest by its day count ("7", "14", "21", "28"). */
    public int signWealth;
    public java.util.Map<String, Integer> chestWealth = new java.util.LinkedHashMap<String, Integer>();
    /** Value-added services; count is how often their page was viewed. */
    public List<Increment> increments = new ArrayList<Increment>();

    /** type 1 wealth, 2 campaign. */
    public static class Notice {
        public int id;
        public int uid;
        public int type;
        public String title = "";
        public String desc = "";
        public String pic = "";
        public String time = "";
        public List<Integer> delivered = new ArrayList<Integer>();
    }

    /** day "yyyy-MM-dd". */
    public static class SignDay {
        public int uid;
        public String day = "";
    }

    /** month "yyyy-MM"; days the chest's day count. */
    public static class Chest {
        public int uid;
        public String month = "";
        public int days;
    }

    public static class Increment {
        public int id;
        public String sname = "";
        public String fname = "";
        public String pic = "";
        public String desc = "";
        public int count;
    }

    // ---- profile, feedback and withdrawal ----

    /** Feedback sent from the feedback screen, newest last. */
    public List<Feedback> feedbacks = new ArrayList<Feedback>();
    /** Payout accounts, at most one per user. */
    public List<PayoutAccount> payoutAccounts = new ArrayList<PayoutAccount>();

    public static class Feedback {
        public int uid;
        public String content = "";
        public String device = "";
        public String time = "";
    }

    /** astate: -1 refused, 2 under review, -2 locked, 3 approved (1, none bound, has no record). */
    public static class PayoutAccount {
        public int uid;
        public String name = "";
        public String alipay = "";
        public String fpic = "";
        public String bpic = "";
        public String idno = "";
        public int astate = 2;
    }

    public PayoutAccount payoutAccount(int uid) {
        for (PayoutAccount account : payoutAccounts) {
            if (account.uid == uid) {
                return account;
            }
        }
        return null;
    }

    // ---- stores ----

    /*
     * Store registrations and join requests. A user's store is the open one they own, or the open
     * one where they are staff in state 1. User.state (the app's getUserState) is 2 while a join
     * request waits and 4 once refused.
     */
    public List<Staff> staff = new ArrayList<Staff>();
    /** Card applications (ApplyCard), newest last. */
    public List<Card> cards = new ArrayList<Card>();

    /** A join request or membership: state 0 waiting, 1 staff, 2 refused. */
    public static class Staff {
        public int uid;
        public int sid;
        public int state;
    }

    /** A store registered in the app, with its licence and door pictures. */
    public static class RegisteredStore extends Store {
        public String licence = "";
        public String door = "";
    }

    public static class Card {
        public int uid;
        public int cid;
        public String name = "";
        public String phone = "";
    }

    // ---- rebate apps ----

    /** The ad service's clients: app id to secret; a request's apiToken is md5(id + secret + timestamp). */
    public java.util.Map<String, String> adClients = new java.util.HashMap<String, String>();
    /** The ad service's apps, in its order. */
    public List<AdApp> adApps = new ArrayList<AdApp>();
    /** What the app reported to the links in the ad service's replies. */
    public List<AdReport> adReports = new ArrayList<AdReport>();
    /** Downloads the app recorded (startdownload.do), one per user and package. */
    public List<Download> downloads = new ArrayList<Download>();

    /** type "app" or "game"; price what the service pays for a download; apk false: no package to download. */
    public static class AdApp {
        public String pack = "";
        public String title = "";
        public String type = "app";
        public String category = "";
        public double price;
        public boolean apk = true;
    }

    /** event: impr (shown), start (download started), finish (downloaded), install (installed). */
    public static class AdReport {
        public String event = "";
        public String pack = "";
        public String pos = "";
    }

    public static class Download {
        public int uid;
        public String pack = "";
        public String name = "";
        public String price = "";
        public String cname = "";
        public int ctype;
        public String code = "";
        public String time = "";
    }

    // ---- price quotes ----

    /** The brands (one tab each) with their categories; pic is the category picture's URL. */
    public List<Brand> brands = new ArrayList<Brand>();
    /** The quoted models; each belongs to a brand and a category. */
    public List<PriceModel> priceModels = new ArrayList<PriceModel>();
    /** The suppliers who quote; province is a region id (parent 0). */
    public List<Supplier> suppliers = new ArrayList<Supplier>();

    public static class Brand {
        public int id;
        public String name = "";
        public List<Category> categories = new ArrayList<Category>();
    }

    public static class Category {
        public int id;
        public String name = "";
        public String pic = "";
    }

    public static class PriceModel {
        public int id;
        public int brand;
        public int category;
        public String name = "";
        public List<Quote> quotes = new ArrayList<Quote>();
    }

    /** One supplier's price (yuan) for a memory and colour of a model. */
    public static class Quote {
        public String memory = "";
        public String color = "";
        public int supplier;
        public int price;
    }

    public static class Supplier {
        public int id;
        public String name = "";
        public int province;
        public String place = "";
        public String contact = "";
        public String wechat = "";
        public String licence = "";
        public List<Contact> contacts = new ArrayList<Contact>();
    }

    public static class Contact {
        public String name = "";
        public String mobile = "";
    }
}
