/*
 * Replacement (stubs/server): fans, rankings and sales vouchers.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class PeopleRoutes {

    /** The wealth ranking takes users whose total income reaches this (WealthActivity: "尚不足1000，无法进入排行榜"). */
    static final int RANKED = 1000;

    static void register(final StubServer s) {
        // The users this user invited, newest first.
        s.proto("getfans.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                EasyMoneyBuffer.SonRes.Builder res = EasyMoneyBuffer.SonRes.newBuilder();
                for (int i = s.state.invites.size() - 1; i >= 0; i--) {
                    State.Invite invite = s.state.invites.get(i);
                    for (State.User fan : s.state.users) {
                        if (invite.inviter == user.id && fan.id == invite.uid) {
                            res.addList(EasyMoneyBuffer.Son.newBuilder().setPic(fan.pic).setName(fan.name)
                                    .setTime(fan.rtime).setWealth(fan.wealth));
                        }
                    }
                }
                return StubServer.ok(res, "");
            }
        });
        // Type 4: users by number of fans; 5: users by total income (from RANKED on); 6: open stores by
        // their members' total income. Highest first; rank is the asker's (or their store's) place.
        s.proto("getrank.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.RankReq req = EasyMoneyBuffer.RankReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                List<EasyMoneyBuffer.Rank> rows = new ArrayList<EasyMoneyBuffer.Rank>();
                if (req.getType() == 6) {
                    for (State.Store store : s.state.stores) {
                        int total = 0;
                        for (State.User member : s.state.users) {
                            if (member.sid == store.id) {
                                total += WealthRoutes.totalIncome(s.state, member.id);
                            }
                        }
                        if (store.state == 1) {
                            rows.add(EasyMoneyBuffer.Rank.newBuilder().setId(store.id).setName(store.name).setWealth(total).build());
                        }
                    }
                } else {
                    for (State.User u : s.state.users) {
                        int value = req.getType() == 4 ? fans(s.state, u.id) : WealthRoutes.totalIncome(s.state, u.id);
                        if (req.getType() == 4 || value >= RANKED) {
                            rows.add(EasyMoneyBuffer.Rank.newBuilder().setId(u.id).setPic(u.pic).setName(u.name)
                                    .setLevel(u.level).setWealth(value).build());
                        }
                    }
                }
                Collections.sort(rows, new Comparator<EasyMoneyBuffer.Rank>() {
                    @Override
                    public int compare(EasyMoneyBuffer.Rank a, EasyMoneyBuffer.Rank b) {
                        return a.getWealth() != b.getWealth() ? b.getWealth() - a.getWealth() : a.getId() - b.getId();
                    }
                });
                EasyMoneyBuffer.RankRes.Builder res = EasyMoneyBuffer.RankRes.newBuilder().addAllList(rows);
                int own = req.getType() == 6 ? user.sid : user.id;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getId() == own) {
                        res.setRank(i + 1);
                    }
                }
                return StubServer.ok(res, "");
            }
        });
        // The sales vouchers this user submitted, newest first.
        s.proto("getsales.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                State.User user = s.user(EasyMoneyBuffer.CommonReq.parseFrom(body).getToken());
                EasyMoneyBuffer.SaleRes.Builder res = EasyMoneyBuffer.SaleRes.newBuilder();
                for (int i = s.state.tickets.size() - 1; i >= 0; i--) {
                    State.Ticket sale = s.state.tickets.get(i);
                    if (sale.uid == user.id) {
                        res.addList(EasyMoneyBuffer.Sale.newBuilder().setCode(sale.code)
                                .setPrice(sale.price).setTime(sale.time));
                    }
                }
                return StubServer.ok(res, "");
            }
        });
    }

    /** How many users this user invited. */
    static int fans(State state, int uid) {
        int count = 0;
        for (State.Invite invite : state.invites) {
            if (invite.inviter == uid) {
                count++;
            }
        }
        return count;
    }
}
