/*
 * Replacement (stubs/server): the price-quote routes: brands and categories (protobuf, price/main.do),
 * and the JSON routes baojia_detail, baojia_ProvinceList, baojia_iphone and baojia_provider.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PriceRoutes {

    static void register(final StubServer s) throws IOException {
        // The category and licence pictures that the seed names are served under /files/.
        try (DirectoryStream<Path> pictures = Files.newDirectoryStream(Paths.get("stubs/server/files"))) {
            for (Path picture : pictures) {
                Files.copy(picture, s.files.resolve(picture.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        s.proto("price/main.do", new StubServer.ProtoRoute() {
            @Override
            public Message handle(byte[] body) throws StubServer.Fail, IOException {
                s.user(EasyMoneyBuffer.PriceMainReq.parseFrom(body).getToken());
                EasyMoneyBuffer.PriceMainRes.Builder res = EasyMoneyBuffer.PriceMainRes.newBuilder();
                for (State.Brand b : s.state.brands) {
                    EasyMoneyBuffer.Brand.Builder brand = EasyMoneyBuffer.Brand.newBuilder().setId(b.id).setName(b.name);
                    for (State.Category c : b.categories) {
                        brand.addCategories(EasyMoneyBuffer.Category.newBuilder().setId(c.id).setName(c.name).setPic(c.pic));
                    }
                    res.addBrands(brand);
                }
                return StubServer.ok(res, "");
            }
        });
        s.json("baojia_iphone", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) {
                List<Map<String, Object>> models = new ArrayList<Map<String, Object>>();
                for (State.PriceModel m : models(s.state, data.get("brandsId"), data.get("categoryId"), "")) {
                    models.add(map("modelId", m.id, "modelName", m.name));
                }
                return map("modelList", models);
            }
        });
        s.json("baojia_ProvinceList", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                user(s, data.get("token"));
                List<Map<String, Object>> provinces = new ArrayList<Map<String, Object>>();
                for (State.Region r : s.state.regions) {
                    if (r.parent == 0) {
                        provinces.add(map("provinceId", r.id, "provinceName", r.name));
                    }
                }
                return map("provinceList", provinces);
            }
        });
        s.json("baojia_detail", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) {
                int province = id(data.get("provinceId"));
                List<Map<String, Object>> models = new ArrayList<Map<String, Object>>();
                for (State.PriceModel m : models(s.state, data.get("brandsId"), data.get("categoryId"), data.get("modleId"))) {
                    // One row per memory and colour, with the prices of the suppliers in the province asked.
                    Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
                    for (State.Quote q : m.quotes) {
                        State.Supplier supplier = supplier(s.state, q.supplier);
                        if (supplier == null || (province != 0 && supplier.province != province)) {
                            continue;
                        }
                        String key = q.memory + "/" + q.color;
                        if (!rows.containsKey(key)) {
                            rows.put(key, map("modelMemory", q.memory, "modelColor", q.color, "priceList", new ArrayList<Object>()));
                        }
                        ((List<Object>) rows.get(key).get("priceList")).add(map("price", "¥" + q.price, "supplierId", String.valueOf(q.supplier)));
                    }
                    if (!rows.isEmpty()) {
                        models.add(map("modelName", m.name, "detailList", new ArrayList<Object>(rows.values())));
                    }
                }
                return map("modelList", models);
            }
        });
        s.json("baojia_provider", new StubServer.JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws StubServer.RouteError {
                user(s, data.get("token"));
                State.Supplier p = supplier(s.state, id(data.get("supplierId")));
                if (p == null) {
                    throw new StubServer.RouteError("1", "没有该供应商");
                }
                List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
                for (State.Contact c : p.contacts) {
                    contacts.add(map("contactName", c.name, "contactMobile", c.mobile));
                }
                return map("dealerName", p.name, "placedelivery", p.place, "businessContact", p.contact,
                        "dealerWechat", p.wechat, "businessLicense", p.licence,
                        "contactList", contacts);
            }
        });
    }

    /** The models of a brand and category; model "" (or 0) for all of them. */
    static List<State.PriceModel> models(State state, String brand, String category, String model) {
        List<State.PriceModel> found = new ArrayList<State.PriceModel>();
        for (State.PriceModel m : state.priceModels) {
            if (m.brand == id(brand) && m.category == id(category) && (id(model) == 0 || m.id == id(model))) {
                found.add(m);
            }
        }
        return found;
    }

    static State.Supplier supplier(State state, int id) {
        for (State.Supplier p : state.suppliers) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    static void user(StubServer s, String token) throws StubServer.RouteError {
        try {
            s.user(token);
        } catch (StubServer.Fail e) {
            throw new StubServer.RouteError(String.valueOf(Ap.loginExpiredCode), e.getMessage());
        }
    }

    static int id(String text) {
        return text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
