/*
 * PLACEHOLDER (dropped at merge; the campaigns area's gethuodong.do replaces it): campaigns of the asked
 * type, ten a page from page 0, tstate 1 for a campaign the asking user took part in.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.google.protobuf.Message;

import java.io.IOException;

class HuodongPlaceholder {

    static void register(final StubServer s) {
        s.proto("gethuodong.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.CampaignReq req = EasyMoneyBuffer.CampaignReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                EasyMoneyBuffer.CampaignRes.Builder res = EasyMoneyBuffer.CampaignRes.newBuilder();
                int index = 0;
                for (State.Campaign c : s.state.campaigns) {
                    if (c.type == req.getType() && index++ / 10 == req.getPage()) {
                        res.addList(EasyMoneyBuffer.Campaign.newBuilder().setId(c.id).setName(c.name).setType(c.type)
                                .setPic(c.pic).setCount(c.count).setWealth(c.wealth).setDesc(c.desc).setPack(c.pack)
                                .setTstate(c.done.contains(user.id) ? 1 : 0));
                    }
                }
                return StubServer.ok(res, "");
            }
        });
    }
}
