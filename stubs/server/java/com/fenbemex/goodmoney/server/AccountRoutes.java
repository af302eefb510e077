/*
 * Replacement (stubs/server): accounts and sign-in routes.
 */
package com.fenbemex.goodmoney.server;

import java.util.Map;
import java.util.Random;

class AccountRoutes {

    private static final Random random = new Random();

    static void register(final StubServer s) {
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
