/*
 * Replacement (stubs/server): profile, password, phone binding, feedback, payout account and withdrawal routes.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;

class ProfileRoutes {

    static void register(final StubServer s) {
        // Profile save: nickname, gender and avatar path; the reply carries the profile as now held.
        s.proto("improveinfo.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.DetailReq req = EasyMoneyBuffer.DetailReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                user.name = req.getName();
                user.gender = req.getGender();
                user.pic = req.getPic();
                return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder().setUser(AccountRoutes.toProto(user)), "信息保存成功");
            }
        });
        // Password change: the old md5 must match the stored one.
        s.proto("changepass.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.PwdReq req = EasyMoneyBuffer.PwdReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if (!user.pwd.equals(req.getOpwd())) {
                    throw new StubServer.Fail(Ap.errorCode, "原密码错误");
                }
                user.pwd = req.getNpwd();
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "密码修改成功");
            }
        });
        // Bind a phone: the code sent for it with verifyType 2 must match; it is used up.
        s.proto("bindphoneno.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.PhoneReq req = EasyMoneyBuffer.PhoneReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                String key = req.getPhone() + ":2";
                if (!req.getCode().equals(s.state.smsCodes.get(key))) {
                    throw new StubServer.Fail(Ap.errorCode, "验证码错误");
                }
                if (s.findUser(req.getPhone()) != null) {
                    throw new StubServer.Fail(Ap.errorCode, "该手机号已注册");
                }
                s.state.smsCodes.remove(key);
                user.phone = req.getPhone();
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "绑定成功");
            }
        });
        s.proto("submitfeedback.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.FeedbackReq req = EasyMoneyBuffer.FeedbackReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if (req.getContent().isEmpty()) {
                    throw new StubServer.Fail(Ap.errorCode, "请填写内容");
                }
                State.Feedback feedback = new State.Feedback();
                feedback.uid = user.id;
                feedback.content = req.getContent();
                feedback.device = req.getDevice();
                feedback.time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                s.state.feedbacks.add(feedback);
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "感谢您的反馈");
            }
        });
        // The user's payout account and its review state (1 when none is bound).
        s.proto("user/ali_info.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                State.PayoutAccount account = s.state.payoutAccount(user.id);
                EasyMoneyBuffer.AliInfoRes.Builder res = EasyMoneyBuffer.AliInfoRes.newBuilder().setAstate(1);
                if (account != null) {
                    res.setAlipay(account.alipay).setAstate(account.astate);
                }
                return StubServer.ok(res, "");
            }
        });
        // Bind (or change) the payout account; it goes under review. A locked account stays as it is.
        s.proto("bindaliacc.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.AiDetailReq req = EasyMoneyBuffer.AiDetailReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if (req.getName().isEmpty() || req.getAlipay().isEmpty() || req.getFpic().isEmpty() || req.getBpic().isEmpty()) {
                    throw new StubServer.Fail(Ap.errorCode, "请填写姓名、账号并上传身份证照片");
                }
                State.PayoutAccount account = s.state.payoutAccount(user.id);
                if (account != null && account.astate == -2) {
                    throw new StubServer.Fail(Ap.errorCode, "账户已锁定，请联系客服");
                }
                if (account == null) {
                    account = new State.PayoutAccount();
                    account.uid = user.id;
                    s.state.payoutAccounts.add(account);
                }
                account.name = req.getName();
                account.alipay = req.getAlipay();
                account.fpic = req.getFpic();
                account.bpic = req.getBpic();
                account.idno = req.getIdno();
                account.astate = 2;
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "已提交，请等待审核");
            }
        });
        // Withdraw to the approved payout account: the amount leaves the wealth through the ledger.
        s.proto("tixian.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.ExchangeReq req = EasyMoneyBuffer.ExchangeReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.PayoutAccount account = s.state.payoutAccount(user.id);
                if (account == null || account.astate != 3) {
                    throw new StubServer.Fail(Ap.errorCode, "收款账户尚未通过审核");
                }
                if (req.getWealth() <= 0) {
                    throw new StubServer.Fail(Ap.errorCode, "提现金额必须大于0元！");
                }
                if (req.getWealth() > user.wealth) {
                    throw new StubServer.Fail(Ap.errorCode, "提现金额不能超过账户当前余额！");
                }
                s.state.addWealth(user, -req.getWealth(), "提现", "提现到" + account.alipay);
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "提现申请已提交，余额" + user.wealth + "财富");
            }
        });
    }
}
