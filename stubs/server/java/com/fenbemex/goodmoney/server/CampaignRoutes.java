/*
 * Replacement (stubs/server): campaigns, their rewards, sales vouchers and problem reports.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class CampaignRoutes {

    static final int PAGE = 10;
    /** Seconds a training page must be watched to earn its wealth. */
    static final int TRAINING_SECONDS = 10;

    /**
     * The app's Campaign message for a campaign as this user sees it. For a scan campaign (type 1)
     * tstate is the user's part in it: 0 not taken part yet, 1 taken part, 2 taken part as often as
     * its limit allows (limit 0: no limit); for the others it is the campaign's own (the rebate hub's
     * 1: a card to apply for).
     */
    static EasyMoneyBuffer.Campaign toProto(State.Campaign c, State.User user) {
        int times = Collections.frequency(c.done, user.id);
        return EasyMoneyBuffer.Campaign.newBuilder().setId(c.id).setName(c.name).setType(c.type).setPic(c.pic)
                .setLpic(c.lpic).setStime(c.stime).setEtime(c.etime).setCtime(c.ctime).setCount(c.count)
                .setLimit(c.limit).setSupplier(c.supplier).setText(c.text).setWealth(c.wealth).setDesc(c.desc)
                .setPack(c.pack).setTstate(c.type != 1 ? c.tstate : times == 0 ? 0 : c.limit > 0 && times >= c.limit ? 2 : 1).build();
    }

    static void register(final StubServer s) {
        // The campaigns of a list type, ten a page, pages from 0.
        s.proto("gethuodong.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CampaignReq req = EasyMoneyBuffer.CampaignReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                List<Integer> ids = s.state.huodongLists.get(req.getType());
                List<State.Campaign> listed = new ArrayList<State.Campaign>();
                for (State.Campaign c : s.state.campaigns) {
                    if (ids == null ? c.type == req.getType() : ids.contains(c.id)) {
                        listed.add(c);
                    }
                }
                EasyMoneyBuffer.CampaignRes.Builder res = EasyMoneyBuffer.CampaignRes.newBuilder();
                int page = Math.max(0, req.getPage());
                for (int i = page * PAGE; i < Math.min(listed.size(), (page + 1) * PAGE); i++) {
                    res.addList(toProto(listed.get(i), user));
                }
                return StubServer.ok(res, "");
            }
        });
        // Opening a campaign counts one more view.
        s.proto("readhuodong.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CommonCampainReq req = EasyMoneyBuffer.CommonCampainReq.parseFrom(body);
                s.user(req.getToken());
                State.Campaign c = campaign(s, req.getCid());
                c.count++;
                return StubServer.ok(EasyMoneyBuffer.CampaignRes.newBuilder(), "");
            }
        });
        s.proto("getpeixun.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CommonCampainReq req = EasyMoneyBuffer.CommonCampainReq.parseFrom(body);
                s.user(req.getToken());
                State.Campaign c = campaign(s, req.getCid());
                return StubServer.ok(EasyMoneyBuffer.TrainingRes.newBuilder().setId(c.id).setUrl(page(s, c)), "");
            }
        });
        s.proto("getproductresearch.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CommonCampainReq req = EasyMoneyBuffer.CommonCampainReq.parseFrom(body);
                s.user(req.getToken());
                return StubServer.ok(EasyMoneyBuffer.SurveyRes.newBuilder().setUrl(page(s, campaign(s, req.getCid()))), "");
            }
        });
        // A training watched long enough earns its wealth, once per user.
        s.proto("submitpeixuntime.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.TimeReq req = EasyMoneyBuffer.TimeReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Campaign c = campaign(s, req.getCid());
                if (c.done.contains(user.id)) {
                    throw new StubServer.Fail(Ap.errorCode, "您已领取过该培训的奖励");
                }
                if (req.getTime() < TRAINING_SECONDS) {
                    throw new StubServer.Fail(Ap.errorCode, "培训时间不足" + TRAINING_SECONDS + "秒");
                }
                reward(s, c, user, "完成培训：");
                return StubServer.ok(EasyMoneyBuffer.CommonWealthRes.newBuilder().setWealth(c.wealth), "获得" + c.wealth + "点财富");
            }
        });
        s.proto("postdeviceno.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.DeviceReq req = EasyMoneyBuffer.DeviceReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Campaign c = campaign(s, req.getCid());
                take(s, s.state.deviceCodes, c, user, req.getCode(), "设备号");
                reward(s, c, user, "参加活动：");
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "提交成功，获得" + c.wealth + "点财富");
            }
        });
        s.proto("postordercode.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.InstallmentReq req = EasyMoneyBuffer.InstallmentReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Campaign c = campaign(s, req.getCid());
                take(s, s.state.orderCodes, c, user, req.getOid(), "订单码");
                reward(s, c, user, "订单码奖励：");
                return StubServer.ok(EasyMoneyBuffer.CommonWealthRes.newBuilder().setWealth(c.wealth), "");
            }
        });
        // A sales voucher for a scanned product code; the voucher photo is required.
        s.proto("uploadticket.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.ScanReq req = EasyMoneyBuffer.ScanReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if ("".equals(req.getBill())) {
                    throw new StubServer.Fail(Ap.errorCode, "请上传销售凭证照片");
                }
                State.Ticket t = new State.Ticket();
                t.id = s.state.tickets.size() + 1;
                t.uid = user.id;
                t.plat = req.getPlat();
                t.code = req.getCode();
                t.bill = req.getBill();
                for (String pic : new String[]{req.getPic1(), req.getPic2(), req.getPic3(), req.getPic4(),
                        req.getPic5(), req.getPic6(), req.getPic7(), req.getPic8(), req.getPic9()}) {
                    if (!"".equals(pic)) {
                        t.pics.add(pic);
                    }
                }
                t.price = req.getPrice();
                t.device = req.getDevice();
                t.time = now();
                s.state.tickets.add(t);
                return StubServer.ok(EasyMoneyBuffer.CommonWealthRes.newBuilder(), "提交成功");
            }
        });
        s.proto("submitquestion.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.QuestionReq req = EasyMoneyBuffer.QuestionReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if (req.getType() < 1 || req.getType() > 6) {
                    throw new StubServer.Fail(Ap.errorCode, "请选择反馈问题类型");
                }
                if ("".equals(req.getContent().trim())) {
                    throw new StubServer.Fail(Ap.errorCode, "请填写反馈问题描述");
                }
                State.Report r = new State.Report();
                r.id = s.state.reports.size() + 1;
                r.uid = user.id;
                r.type = req.getType();
                r.content = req.getContent();
                r.code = req.getCode();
                r.pic = req.getPic();
                r.time = now();
                s.state.reports.add(r);
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "提交成功");
            }
        });
    }

    static State.Campaign campaign(StubServer s, int cid) throws StubServer.Fail {
        for (State.Campaign c : s.state.campaigns) {
            if (c.id == cid) {
                return c;
            }
        }
        throw new StubServer.Fail(Ap.errorCode, "活动不存在");
    }

    /** Takes a code for this campaign: each code once, each user up to the campaign's limit. */
    private static void take(StubServer s, List<State.Code> taken, State.Campaign c, State.User user, String code, String what)
            throws StubServer.Fail {
        if ("".equals(code.trim())) {
            throw new StubServer.Fail(Ap.errorCode, "请输入" + what);
        }
        for (State.Code t : taken) {
            if (t.code.equals(code)) {
                throw new StubServer.Fail(Ap.errorCode, "该" + what + "已提交过");
            }
        }
        if (c.limit > 0 && Collections.frequency(c.done, user.id) >= c.limit) {
            throw new StubServer.Fail(Ap.errorCode, "已达到任务限额：" + c.limit + "次/人");
        }
        State.Code t = new State.Code();
        t.cid = c.id;
        t.uid = user.id;
        t.code = code;
        t.time = now();
        taken.add(t);
    }

    private static void reward(StubServer s, State.Campaign c, State.User user, String title) {
        c.done.add(user.id);
        s.state.addWealth(user, c.wealth, "活动", title + c.name);
    }

    /** The campaign's page (its desc), kept with the served files; answers its URL. */
    private static String page(StubServer s, State.Campaign c) throws IOException {
        String name = "campaign-" + c.id + ".html";
        Files.write(s.files.resolve(name), ("<html><head><meta charset=\"utf-8\"></head><body>" + c.desc
                + "</body></html>").getBytes("UTF-8"));
        return "http://127.0.0.1:" + StubServer.PORT + "/files/" + name;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
