/*
 * Replacement (stubs/server): a plain stand-in for the ad service that touch/Yichujifa and touch/AppList call
 * (R.string.adserviceurl = /ads/v1/). It answers from the seed list of apps (state.adApps), checks the
 * caller's apiToken = md5(id + secret + timestamp) against state.adClients ("err ..." otherwise, as the app
 * expects), serves each app's package file and icon under /ads/files/ (made at start), and records the
 * reports (impression, download start and finish, install) sent to the links its replies carry.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.application.Ap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AdRoutes {

    /** Every app's icon: an 8 x 8 blue square. */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAH0lEQVR42mOwqr7KgA8jc/6jYRQF/3Fgeiog6EicGAAZJYJhk9IGdQAAAABJRU5ErkJggg==";

    static void register(final StubServer s) throws IOException {
        final Path files = Files.createTempDirectory("ad-files");
        for (State.AdApp app : s.state.adApps) {
            Files.write(files.resolve(app.pack + ".png"), Base64.getDecoder().decode(ICON));
            if (app.apk) {
                ByteArrayOutputStream apk = new ByteArrayOutputStream();
                for (int i = 0; i < 2000; i++) {
                    apk.write(("package " + app.pack + " " + i + "\n").getBytes("UTF-8"));
                }
                Files.write(files.resolve(app.pack + ".apk"), apk.toByteArray());
            }
        }
        s.http.createContext("/ads/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                Map<String, String> q = StubServer.parseForm(query == null ? "" : query);
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                Path file = files.resolve(Paths.get(path).getFileName().toString());
                String reply;
                if (path.startsWith("/ads/files/") && Files.isRegularFile(file)) {
                    StubServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                    return;
                } else if (path.equals("/ads/v1/report")) {
                    State.AdReport report = new State.AdReport();
                    report.event = q.get("event");
                    report.pack = q.get("pack");
                    report.pos = q.get("pos");
                    s.state.adReports.add(report);
                    reply = "ok";
                } else if (!path.equals("/ads/v1/adsCpc") && !path.equals("/ads/v1/adsApp")) {
                    StubServer.send(exchange, 404, "text/plain", "no such page".getBytes("UTF-8"));
                    return;
                } else if (!signed(s.state, q)) {
                    reply = "err: invalid apiToken";
                } else if (path.endsWith("adsCpc")) {
                    reply = StubServer.gson.toJson(list(s.state, q));
                } else {
                    reply = StubServer.gson.toJson(details(s.state, q, host));
                }
                StubServer.send(exchange, 200, "text/plain;charset=utf-8", reply.getBytes("UTF-8"));
            }
        });
    }

    private static boolean signed(State state, Map<String, String> q) {
        String secret = state.adClients.get(q.get("id"));
        return secret != null && Ap.md5(q.get("id") + secret + q.get("timestamp")).equals(q.get("apiToken"));
    }

    /** adsCpc: the apps of one type (adstype), count of them from startNum: package name and price. */
    private static List<Map<String, Object>> list(State state, Map<String, String> q) {
        List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
        int start = Integer.parseInt(q.get("startNum"));
        int count = Integer.parseInt(q.get("count"));
        int index = 0;
        for (State.AdApp app : state.adApps) {
            if (app.type.equals(q.get("adstype")) && index++ >= start && reply.size() < count) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("packageName", app.pack);
                item.put("price", app.price);
                reply.add(item);
            }
        }
        return reply;
    }

    /** adsApp: details of the apps named in packageNames, with the links to report to and to download from. */
    private static List<Map<String, Object>> details(State state, Map<String, String> q, String host) {
        List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
        List<String> packs = Arrays.asList(q.get("packageNames").split(","));
        for (State.AdApp app : state.adApps) {
            if (!packs.contains(app.pack)) {
                continue;
            }
            String report = host + "/ads/v1/report?pack=" + app.pack + "&pos=" + q.get("pos") + "&event=";
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("packageName", app.pack);
            item.put("title", app.title);
            item.put("imprUrl", report + "impr");
            item.put("downloadStartUrl", report + "start");
            item.put("downloadFinishUrl", report + "finish");
            item.put("installFinishUrl", report + "install");
            item.put("icons", Collections.singletonMap("px256", host + "/ads/files/" + app.pack + ".png"));
            item.put("apks", app.apk ? Collections.singletonList(Collections.singletonMap("downloadUrl",
                    Collections.singletonMap("url", host + "/ads/files/" + app.pack + ".apk"))) : Collections.emptyList());
            item.put("categories", Collections.singletonList(Collections.singletonMap("name", app.category)));
            reply.add(item);
        }
        return reply;
    }
}
