/*
 * Replacement (stubs/server): accounts and sign-in routes.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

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

    static void register(final StubServer s) {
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
