/*
 * Replacement (stubs/server): store routes — registration, joining, store info, staff, benefit, cards.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class StoreRoutes {

    static State.Store store(StubServer s, int id) {
        for (State.Store store : s.state.stores) {
            if (store.id == id) {
                return store;
            }
        }
        return null;
    }

    static State.User userById(StubServer s, int id) {
        for (State.User u : s.state.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** The user's join request or membership (one at most), or null. */
    static State.Staff staffOf(StubServer s, int uid) {
        for (State.Staff m : s.state.staff) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }

    /** The open store the user owns, else the open store the user is staff of, else null. */
    static State.Store storeOf(StubServer s, State.User user) {
        for (State.Store store : s.state.stores) {
            if (store.owner == user.id && store.state == 1) {
                return store;
            }
        }
        State.Staff m = staffOf(s, user.id);
        State.Store store = m == null || m.state != 1 ? null : store(s, m.sid);
        return store != null && store.state == 1 ? store : null;
    }

    /** The store's people: the owner (as staff in state 1) first, then its staff and waiting requests. */
    static List<State.Staff> people(StubServer s, State.Store store) {
        List<State.Staff> list = new ArrayList<State.Staff>();
        State.Staff owner = new State.Staff();
        owner.uid = store.owner;
        owner.sid = store.id;
        owner.state = 1;
        list.add(owner);
        for (State.Staff m : s.state.staff) {
            if (m.sid == store.id && m.state != 2) {
                list.add(m);
            }
        }
        return list;
    }

    /** The income (positive ledger records) of the store's staff whose time starts with period. */
    static EasyMoneyBuffer.SDetail income(StubServer s, State.Store store, String period) {
        EasyMoneyBuffer.SDetail.Builder detail = EasyMoneyBuffer.SDetail.newBuilder();
        int total = 0;
        for (State.Staff m : people(s, store)) {
            State.User u = userById(s, m.uid);
            if (u == null || m.state != 1) {
                continue;
            }
            int sum = 0;
            for (State.WealthRecord record : s.state.wealthRecords) {
                if (record.uid == u.id && record.amount > 0 && record.time.startsWith(period)) {
                    sum += record.amount;
                }
            }
            total += sum;
            detail.addList(EasyMoneyBuffer.Incoming.newBuilder().setName(u.name).setLevel(u.level).setWealth(sum));
        }
        return detail.setTotal(total).build();
    }

    static void register(final StubServer s) {
        // Staff operations: the store's people for a member; else the state of the user's own store.
        s.proto("staffmanage.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.StaffReq.parseFrom(body).getToken());
                State.Store store = storeOf(s, user);
                if (store == null) {
                    for (State.Store own : s.state.stores) {
                        if (own.owner == user.id && own.state == 0) {
                            throw new StubServer.Fail(20202, "店铺审核中");
                        } else if (own.owner == user.id && own.state == 2) {
                            throw new StubServer.Fail(20203, "店铺审核未通过");
                        }
                    }
                    throw new StubServer.Fail(20201, "未入驻店铺");
                }
                EasyMoneyBuffer.StaffRes.Builder res = EasyMoneyBuffer.StaffRes.newBuilder();
                for (State.Staff m : people(s, store)) {
                    State.User u = userById(s, m.uid);
                    if (u != null) {
                        res.addList(EasyMoneyBuffer.Staff.newBuilder().setId(u.id).setPic(u.pic).setName(u.name)
                                .setPhone(u.phone).setState(m.state));
                    }
                }
                return StubServer.ok(res, "");
            }
        });
        // Store info: the user's store; else the state of the user's join request.
        s.proto("getstoreinfo.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.JoinReq.parseFrom(body).getToken());
                State.Store store = storeOf(s, user);
                if (store == null) {
                    State.Staff m = staffOf(s, user.id);
                    if (m != null && m.state == 0) {
                        throw new StubServer.Fail(20502, "加入店铺审核中");
                    } else if (m != null && m.state == 2) {
                        throw new StubServer.Fail(20503, "加入店铺未通过审核");
                    }
                    throw new StubServer.Fail(20701, "您还没有加入店铺");
                }
                State.User owner = userById(s, store.owner);
                return StubServer.ok(EasyMoneyBuffer.InfoRes.newBuilder().setOwner(owner == null ? "" : owner.name)
                        .setName(store.name).setAddr(store.address), "");
            }
        });
        // A new store, under review; a refused one of the user's is replaced.
        s.proto("registstore.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.RegStoreReq req = EasyMoneyBuffer.RegStoreReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                int id = 0;
                for (Iterator<State.Store> it = s.state.stores.iterator(); it.hasNext(); ) {
                    State.Store store = it.next();
                    id = Math.max(id, store.id);
                    if (store.owner == user.id && store.state == 2) {
                        it.remove();
                    } else if (store.owner == user.id) {
                        throw new StubServer.Fail(Ap.errorCode, "您已注册过店铺");
                    }
                }
                State.RegisteredStore store = new State.RegisteredStore();
                store.id = id + 1;
                store.name = req.getSname();
                store.owner = user.id;
                store.pid = req.getPid();
                store.cid = req.getCid();
                store.address = req.getPname() + req.getCname();
                store.state = 0;
                store.licence = req.getLicence();
                store.door = req.getNumber();
                s.state.stores.add(store);
                return StubServer.ok(EasyMoneyBuffer.UserRes.newBuilder(), "提交成功，请等待审核");
            }
        });
        // A join request to an open store; a refused request of the user's is replaced.
        s.proto("applyjoinstore.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.JoinReq req = EasyMoneyBuffer.JoinReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Store store = store(s, req.getSid());
                if (store == null || store.state != 1) {
                    throw new StubServer.Fail(Ap.noDataCode, "店铺ID不存在");
                }
                State.Staff m = staffOf(s, user.id);
                if (m != null && m.state != 2 || store.owner == user.id) {
                    throw new StubServer.Fail(Ap.errorCode, "您已加入或申请过店铺");
                }
                if (m == null) {
                    m = new State.Staff();
                    m.uid = user.id;
                    s.state.staff.add(m);
                }
                m.sid = store.id;
                m.state = 0;
                user.state = 2;
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "申请已提交，请等待审核");
            }
        });
        // The owner approves (type 1) or deletes (type 2) a staff member or request.
        s.proto("staffedit.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.EditReq req = EasyMoneyBuffer.EditReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Store store = storeOf(s, user);
                if (store == null || store.owner != user.id) {
                    throw new StubServer.Fail(Ap.errorCode, "只有店主可以管理员工");
                }
                State.Staff m = staffOf(s, req.getStid());
                State.User member = userById(s, req.getStid());
                if (m == null || m.sid != store.id || m.state == 2 || member == null) {
                    throw new StubServer.Fail(Ap.noDataCode, "该员工不存在");
                }
                if (req.getType() == 1) {
                    m.state = 1;
                    member.state = 1;
                    member.sid = store.id;
                    member.sname = store.name;
                } else if (req.getType() == 2) {
                    s.state.staff.remove(m);
                    if (member.sid == store.id) {
                        member.sid = 0;
                        member.sname = "";
                    }
                }
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "操作成功");
            }
        });
        // The invite a new staff member scans: the store's name and id, to type into ApplyJoin.
        s.proto("addstaff.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.JoinReq.parseFrom(body).getToken());
                State.Store store = storeOf(s, user);
                if (store == null) {
                    throw new StubServer.Fail(20201, "未入驻店铺");
                }
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(),
                        "邀请您加入店铺「" + store.name + "」，店铺ID：" + store.id);
            }
        });
        // The staff's income in a month ("yyyy-MM", this month if none) and on a day (today if none).
        s.proto("staffbenefit.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.IncomingReq req = EasyMoneyBuffer.IncomingReq.parseFrom(body);
                State.Store store = storeOf(s, s.user(req.getToken()));
                if (store == null) {
                    throw new StubServer.Fail(20201, "未入驻店铺");
                }
                String time = req.getTime();
                String month = time.length() >= 7 ? time.substring(0, 7) : new SimpleDateFormat("yyyy-MM").format(new Date());
                String day = time.length() >= 10 ? time : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                return StubServer.ok(EasyMoneyBuffer.IncomingRes.newBuilder().setMonth(income(s, store, month))
                        .setDate(income(s, store, day)), "");
            }
        });
        // An application for a campaign's card, kept with the applicant's name and phone.
        s.proto("postapplycard.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CardReq req = EasyMoneyBuffer.CardReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                State.Campaign campaign = null;
                for (State.Campaign c : s.state.campaigns) {
                    if (c.id == req.getCid()) {
                        campaign = c;
                    }
                }
                if (campaign == null) {
                    throw new StubServer.Fail(Ap.noDataCode, "该活动不存在");
                }
                State.Card card = new State.Card();
                card.uid = user.id;
                card.cid = campaign.id;
                card.name = req.getName();
                card.phone = req.getPhone();
                s.state.cards.add(card);
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "提交成功");
            }
        });
    }
}
