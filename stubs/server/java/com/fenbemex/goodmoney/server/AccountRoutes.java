/*
 * Replacement (stubs/server): accounts and sign-in routes.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class AccountRoutes {

    private static final Random random = new Random();

    /** The app's User message for an account, token included. */
    static EasyMoneyBuffer.User toProto(State.User u) {
        return EasyMoneyBuffer.User.newBuilder().setId(u.id).setPhone(u.phone).setToken(u.token).setName(u.name)
                .setGender(u.gender).setPic(u.pic).setState(u.state).setPname(u.pname).setPid(u.pid)
                .setCname(u.cname).setCid(u.cid).setAname(u.aname).setAid(u.aid).setSname(u.sname).setSid(u.sid)
                .setWealth(u.wealth).setRole(u.role).setLevel(u.level).setExp(u.exp).setIcode(u.icode)
                .setTcode(u.tcode).setPwd(u.pwd).setRtime(u.rtime).build();
    }

    /** The profile body of the JSON login and register replies. */
    static Map<String, Object> profile(State.User u) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("phone", u.phone);
        body.put("token", u.token);
        body.put("userId", u.id);
        body.put("name", u.name);
        body.put("gender", u.gender);
        body.put("pic", u.pic);
        body.put("state", u.state);
        body.put("pname", u.pname);
        body.put("pid", u.pid);
        body.put("cname", u.cname);
        body.put("cid", u.cid);
        body.put("aid", u.aid);
        body.put("sname", u.sname);
        body.put("sid", u.sid);
        body.put("wealth", u.wealth);
        body.put("role", u.role);
        body.put("level", u.level);
        body.put("icode", u.icode);
        body.put("tcode", u.tcode);
        return body;
    }

    /**
     * A new session for the user: the old token stops working, and the notifications the device kept
     * (its storage is cleared at logout) are delivered again.
     */
    static State.User signIn(StubServer s, State.User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        for (State.Notice notice : s.state.notices) {
            notice.delivered.remove(Integer.valueOf(u.id));
        }
        return u;
    }

    /** Takes the SMS code sent to this phone for this purpose; a wrong or missing code fails. */
    static boolean takeCode(StubServer s, String phone, String type, String code) {
        String key = phone + ":" + type;
        if (code == null || !code.equals(s.state.smsCodes.get(key))) {
            return false;
        }
        s.state.smsCodes.remove(key);
        return true;
    }

    /** A new account; its invite code and account number follow from its id. */
    static State.User newUser(StubServer s, String phone, String pwd, String name) {
        State.User u = new State.User();
        for (State.User other : s.state.users) {
            u.id = Math.max(u.id, other.id + 1);
        }
        u.phone = phone;
        u.pwd = pwd;
        u.name = name;
        u.state = 1;
        u.level = 1;
        u.role = 1;
        u.icode = String.valueOf(100000 + u.id);
        u.tcode = "gm" + u.id;
        u.rtime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        s.state.users.add(u);
        return signIn(s, u);
    }

    static void register(final StubServer s) {
        s.json("login", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                State.User user = s.findUser(data.get("mobile"));
                if (user == null || !user.pwd.equals(data.get("password"))) {
                    throw new StubServer.RouteError("1", "手机号或密码错误");
                }
                return profile(signIn(s, user));
            }
        });
        s.json("register", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                String phone = data.get("mobile");
                if (s.findUser(phone) != null) {
                    throw new StubServer.RouteError("2", "该手机号已注册");
                }
                State.User inviter = null;
                for (State.User u : s.state.users) {
                    if (!"".equals(u.icode) && u.icode.equals(data.get("icode"))) {
                        inviter = u;
                    }
                }
                if (inviter == null && data.get("icode") != null && !"".equals(data.get("icode"))) {
                    throw new StubServer.RouteError("4", "邀请码不存在");
                }
                if (!takeCode(s, phone, "0", data.get("verifyCode"))) {
                    throw new StubServer.RouteError("3", "验证码错误");
                }
                State.User user = newUser(s, phone, data.get("password"), "");
                if (inviter != null) {
                    State.Invite invite = new State.Invite();
                    invite.uid = user.id;
                    invite.inviter = inviter.id;
                    s.state.invites.add(invite);
                }
                return profile(user);
            }
        });
        s.json("resetpass", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                State.User user = s.findUser(data.get("mobile"));
                if (user == null) {
                    throw new StubServer.RouteError("3", "该手机号未注册");
                }
                if (!takeCode(s, user.phone, "1", data.get("verifyCode"))) {
                    throw new StubServer.RouteError("3", "验证码错误");
                }
                user.pwd = data.get("password");
                user.token = "";
                Map<String, Object> body = new LinkedHashMap<String, Object>();
                body.put("mobile", user.phone);
                return body;
            }
        });
        // WeChat (type 4) or QQ (type 3): the account of that open id, made on its first sign-in.
        s.proto("thirdlogin.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.ThirdLoginReq req = EasyMoneyBuffer.ThirdLoginReq.parseFrom(body);
                if ("".equals(req.getTid())) {
                    throw new StubServer.Fail(Ap.errorCode, "授权信息不完整");
                }
                String key = req.getType() + ":" + req.getTid();
                State.User user = null;
                for (State.User u : s.state.users) {
                    if (Integer.valueOf(u.id).equals(s.state.thirdAccounts.get(key))) {
                        user = u;
                    }
                }
                if (user == null) {
                    user = newUser(s, "", "", req.getName());
                    user.pic = req.getPic();
                    user.gender = "女".equals(req.getGender()) ? 2 : 1;
                    s.state.thirdAccounts.put(key, user.id);
                }
                return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder().setUser(toProto(signIn(s, user))), "登录成功");
            }
        });
        // The account whose invite code was typed.
        s.proto("codelogin.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                String code = String.valueOf(EasyMoneyBuffer.CodeLoginReq.parseFrom(body).getCode());
                for (State.User u : s.state.users) {
                    if (u.icode.equals(code)) {
                        return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder().setUser(toProto(signIn(s, u))), "登录成功");
                    }
                }
                throw new StubServer.Fail(Ap.errorCode, "邀请码不存在");
            }
        });
        // Registration with profile: phone, SMS code, name and password.
        s.proto("regist.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.RegReq req = EasyMoneyBuffer.RegReq.parseFrom(body);
                if (s.findUser(req.getPhone()) != null) {
                    throw new StubServer.Fail(Ap.errorCode, "该手机号已注册");
                }
                if (!takeCode(s, req.getPhone(), "0", req.getCode())) {
                    throw new StubServer.Fail(Ap.errorCode, "验证码错误");
                }
                State.User user = newUser(s, req.getPhone(), req.getPwd(), req.getName());
                return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder().setUser(toProto(user)), "注册成功");
            }
        });
        // The wheels' data: provinces, the cities of a province, the districts of a city, the stores of a district.
        s.proto("getinputdata.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.GetBeanReq req = EasyMoneyBuffer.GetBeanReq.parseFrom(body);
                EasyMoneyBuffer.GetBeanRes.Builder res = EasyMoneyBuffer.GetBeanRes.newBuilder();
                if (req.getType() == 4) {
                    for (State.Store store : s.state.stores) {
                        if (store.aid == req.getId() && store.state == 1) {
                            res.addList(EasyMoneyBuffer.Bean.newBuilder().setId(store.id).setName(store.name));
                        }
                    }
                } else {
                    int parent = req.getType() == 1 ? 0 : req.getId();
                    for (State.Region region : s.state.regions) {
                        if (region.parent == parent) {
                            res.addList(EasyMoneyBuffer.Bean.newBuilder().setId(region.id).setName(region.name));
                        }
                    }
                }
                return StubServer.ok(res, "");
            }
        });
        // A wish for a value-added service, with or without words; each user counts once per service.
        s.proto("submitvaluefeedback.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CFeedbackReq req = EasyMoneyBuffer.CFeedbackReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Wish wish = null;
                for (State.Wish w : s.state.wishes) {
                    if (w.uid == user.id && w.iid == req.getIid()) {
                        wish = w;
                    }
                }
                if (wish == null) {
                    wish = new State.Wish();
                    wish.uid = user.id;
                    wish.iid = req.getIid();
                    s.state.wishes.add(wish);
                }
                if (!"".equals(req.getContent())) {
                    wish.content = req.getContent();
                }
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "感谢您的反馈，已有" + s.state.wishCount(wish.iid) + "人期待");
            }
        });
        // The logged-in user's profile as the server holds it now.
        s.proto("refreshuserinfo.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder().setUser(toProto(user)), "");
            }
        });
        // SMS code: verifyType 0 register, 1 reset password, 2 bind phone. The code is kept per phone and type.
        s.json("register_code", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                String phone = data.get("mobile");
                String type = data.get("verifyType");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    throw new StubServer.RouteError("1", "手机号格式不正确");
                }
                boolean known = s.findUser(phone) != null;
                if (known && ("0".equals(type) || "2".equals(type))) {
                    throw new StubServer.RouteError("2", "该手机号已注册");
                }
                if (!known && "1".equals(type)) {
                    throw new StubServer.RouteError("3", "该手机号未注册");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                s.state.smsCodes.put(phone + ":" + type, code);
                return data;
            }
        });
    }
}
