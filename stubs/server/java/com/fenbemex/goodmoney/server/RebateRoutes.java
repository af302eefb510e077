/*
 * Replacement (stubs/server): the rebate-apps route startdownload.do, and the ad service stand-in (AdRoutes).
 * The rebate campaigns (types 6 and 7) are campaigns in the seed, listed by gethuodong.do.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;

class RebateRoutes {

    static void register(final StubServer s) throws IOException {
        AdRoutes.register(s);
        // Records the download the user started; a second report of the same app changes nothing.
        s.proto("startdownload.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                EasyMoneyBuffer.DownloadReq req = EasyMoneyBuffer.DownloadReq.parseFrom(body);
                State.User user = s.user(req.getToken());
                if ("".equals(req.getPack())) {
                    throw new StubServer.Fail(Ap.errorCode, "应用数据错误");
                }
                for (State.Download d : s.state.downloads) {
                    if (d.uid == user.id && d.pack.equals(req.getPack())) {
                        return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "已记录");
                    }
                }
                State.Download d = new State.Download();
                d.uid = user.id;
                d.pack = req.getPack();
                d.name = req.getName();
                d.price = req.getPrice();
                d.cname = req.getCname();
                d.ctype = req.getCtype();
                d.code = req.getCode();
                d.time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                s.state.downloads.add(d);
                return StubServer.ok(EasyMoneyBuffer.CommonRes.newBuilder(), "已记录");
            }
        });
    }
}
