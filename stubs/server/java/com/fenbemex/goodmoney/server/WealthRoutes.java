/*
 * Replacement (stubs/server): the wealth ledger route.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class WealthRoutes {

    static final int PAGE = 10;

    static void register(final StubServer s) {
        s.proto("getwealth.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.WealthReq req = EasyMoneyBuffer.WealthReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                EasyMoneyBuffer.WealthRes.Builder res = EasyMoneyBuffer.WealthRes.newBuilder();
                List<State.WealthRecord> matching = new ArrayList<State.WealthRecord>();
                for (int i = s.state.wealthRecords.size() - 1; i >= 0; i--) {
                    State.WealthRecord r = s.state.wealthRecords.get(i);
                    if (r.uid != user.id || !r.time.startsWith(req.getMonth())) {
                        continue;
                    }
                    if (r.amount >= 0) {
                        res.setWealth(res.getWealth() + r.amount);
                    } else {
                        res.setCash(res.getCash() - r.amount);
                    }
                    if (req.getType() == 0 || (req.getType() == 1) == (r.amount < 0)) {
                        matching.add(r);
                    }
                }
                int page = Math.max(1, req.getPage());
                for (int i = (page - 1) * PAGE; i < Math.min(matching.size(), page * PAGE); i++) {
                    State.WealthRecord r = matching.get(i);
                    res.addList(EasyMoneyBuffer.Detail.newBuilder().setId(r.id).setDesc(r.title).setTime(r.time)
                            .setType(r.amount < 0 ? 1 : 0).setWealth(Math.abs(r.amount)));
                }
                int total = totalIncome(s.state, user.id);
                int lower = 0;
                for (State.User other : s.state.users) {
                    if (totalIncome(s.state, other.id) < total) {
                        lower++;
                    }
                }
                res.setTotal(total).setBeat(lower * 100 / s.state.users.size());
                return StubServer.ok(res, "");
            }
        });
    }

    static int totalIncome(State state, int uid) {
        int total = 0;
        for (State.WealthRecord r : state.wealthRecords) {
            if (r.uid == uid && r.amount > 0) {
                total += r.amount;
            }
        }
        return total;
    }
}
