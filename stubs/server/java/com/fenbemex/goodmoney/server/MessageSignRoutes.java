/*
 * Replacement (stubs/server): notifications, daily sign-in with its chests, and value-added services.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessageSignRoutes {

    static void register(final StubServer s) {
        // The user's notifications not yet delivered to them; each is delivered once.
        s.proto("getmsg.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                EasyMoneyBuffer.MessRes.Builder res = EasyMoneyBuffer.MessRes.newBuilder();
                for (State.Notice n : s.state.notices) {
                    if ((n.uid == 0 || n.uid == user.id) && !n.delivered.contains(user.id)) {
                        n.delivered.add(user.id);
                        res.addList(EasyMoneyBuffer.Mess.newBuilder().setType(n.type).setTitle(n.title)
                                .setDesc(n.desc).setPic(n.pic).setTime(n.time));
                    }
                }
                if (res.getListCount() == 0) {
                    throw new StubServer.Fail(Ap.noDataCode, "暂无新消息");
                }
                return StubServer.ok(res, "");
            }
        });
        // type 1 reads this month's sign-ins, type 2 signs today (once a day) and adds its wealth.
        s.proto("signin.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.SignReq req = EasyMoneyBuffer.SignReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int gained = 0;
                if (req.getType() == 2) {
                    if (signedDays(s.state, user.id, today).size() > 0) {
                        throw new StubServer.Fail(Ap.errorCode, "今天已经签到过了，明天再来吧");
                    }
                    State.SignDay day = new State.SignDay();
                    day.uid = user.id;
                    day.day = today;
                    s.state.signIns.add(day);
                    gained = s.state.signWealth;
                    s.state.addWealth(user, gained, "签到", "每日签到");
                } else if (req.getType() != 1) {
                    throw new StubServer.Fail(Ap.errorCode, "签到类型有误");
                }
                String month = today.substring(0, 7);
                List<String> days = signedDays(s.state, user.id, month);
                EasyMoneyBuffer.SignRes.Builder res = EasyMoneyBuffer.SignRes.newBuilder().addAllList(days)
                        .addAllBonus(reached(s.state, days.size())).addAllDones(opened(s.state, user.id, month))
                        .setCount(days.size()).setWealth(gained);
                return StubServer.ok(res, gained > 0 ? "签到成功" : "");
            }
        });
        // A chest (type = its day count) opens once a month, when that many days of the month are signed.
        s.proto("getbonus.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.SignReq req = EasyMoneyBuffer.SignReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                String month = new SimpleDateFormat("yyyy-MM").format(new Date());
                String key = String.valueOf(req.getType());
                Integer wealth = s.state.chestWealth.get(key);
                if (wealth == null) {
                    throw new StubServer.Fail(Ap.errorCode, "没有这个宝箱");
                }
                if (signedDays(s.state, user.id, month).size() < req.getType()) {
                    throw new StubServer.Fail(Ap.errorCode, "本月签到满" + key + "天才能打开这个宝箱");
                }
                if (opened(s.state, user.id, month).contains(key)) {
                    throw new StubServer.Fail(Ap.errorCode, "这个宝箱本月已经打开过了");
                }
                State.Chest chest = new State.Chest();
                chest.uid = user.id;
                chest.month = month;
                chest.days = req.getType();
                s.state.chests.add(chest);
                s.state.addWealth(user, wealth, "签到", "签到满" + key + "天宝箱");
                EasyMoneyBuffer.BonusRes.Builder res = EasyMoneyBuffer.BonusRes.newBuilder().setWealth(wealth)
                        .addAllBonus(reached(s.state, signedDays(s.state, user.id, month).size()))
                        .addAllDones(opened(s.state, user.id, month));
                return StubServer.ok(res, "");
            }
        });
        // The value-added services, each with its views and the number of users who look forward to it.
        s.proto("getvalueservices.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                EasyMoneyBuffer.IncrementRes.Builder res = EasyMoneyBuffer.IncrementRes.newBuilder();
                for (State.Increment i : s.state.increments) {
                    res.addList(EasyMoneyBuffer.Increment.newBuilder().setId(i.id).setSname(i.sname).setFname(i.fname)
                            .setPic(i.pic).setDesc(i.desc).setCount(i.count).setExpect(s.state.wishCount(i.id)));
                }
                return StubServer.ok(res, "");
            }
        });
        // One view of a value-added service's page.
        s.proto("readvalue.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CommonCampainReq req = EasyMoneyBuffer.CommonCampainReq.parseFrom(body);
                s.user(req.getToken());
                for (State.Increment i : s.state.increments) {
                    if (i.id == req.getCid()) {
                        i.count++;
                        return StubServer.ok(EasyMoneyBuffer.CampaignRes.newBuilder(), "");
                    }
                }
                throw new StubServer.Fail(Ap.errorCode, "该服务不存在");
            }
        });
    }

    /** The days ("5") the user signed whose date starts with prefix (a month "yyyy-MM" or a day). */
    static List<String> signedDays(State state, int uid, String prefix) {
        List<String> days = new ArrayList<String>();
        for (State.SignDay d : state.signIns) {
            if (d.uid == uid && d.day.startsWith(prefix)) {
                days.add(String.valueOf(Integer.parseInt(d.day.substring(8))));
            }
        }
        return days;
    }

    /** The chests' day counts reached with this many days signed. */
    static List<String> reached(State state, int count) {
        List<String> keys = new ArrayList<String>();
        for (String key : state.chestWealth.keySet()) {
            if (Integer.parseInt(key) <= count) {
                keys.add(key);
            }
        }
        return keys;
    }

    static List<String> opened(State state, int uid, String month) {
        List<String> keys = new ArrayList<String>();
        for (State.Chest c : state.chests) {
            if (c.uid == uid && c.month.equals(month)) {
                keys.add(String.valueOf(c.days));
            }
        }
        return keys;
    }
}
