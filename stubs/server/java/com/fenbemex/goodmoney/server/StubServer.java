/*
 * Replacement (stubs/server): the app's back end, one small HTTP server on this machine.
 * /json/<route>  JSON API: form field "data" holds a JSON object; reply {code, msg, body}.
 * /api/<route>   protobuf API: the body is the request message, the reply the response message;
 *                every response carries stat = 1 and mess = 2, so a failure is a CommonRes.
 * State starts from the seed file (stubs/server/seed.json) and changes with each request.
 */
package com.fenbemex.goodmoney.server;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.application.Ap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {

    public static final int PORT = 18080;
    public static final String SEED = "stubs/server/seed.json";

    /** A JSON route: the "data" object in, the reply's body out; a RouteError gives code and msg. */
    interface JsonRoute {
        Object handle(Map<String, String> data) throws RouteError;
    }

    static class RouteError extends Exception {
        final String code;

        RouteError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A protobuf route: the request body in, the response message out; a Fail gives stat and mess. */
    interface ProtoRoute {
        Message handle(byte[] body) throws Fail, IOException;
    }

    static class Fail extends Exception {
        final int stat;

        Fail(int stat, String mess) {
            super(mess);
            this.stat = stat;
        }
    }

    static final Gson gson = new GsonBuilder().serializeNulls().create();

    public volatile State state;
    private final String seedPath;
    final HttpServer http;
    private final Map<String, JsonRoute> jsonRoutes = new HashMap<String, JsonRoute>();
    private final Map<String, ProtoRoute> protoRoutes = new HashMap<String, ProtoRoute>();

    public StubServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        json("getCurrentPackage.do", new JsonRoute() {
            @Override
            public Object handle(Map<String, String> data) throws RouteError {
                return currentPackage(data);
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/json/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleJson(exchange);
            }
        });
        http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleProto(exchange);
            }
        });
        files = Files.createTempDirectory("stub-files");
        http.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path file = files.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "no file".getBytes("UTF-8"));
                }
            }
        });
        AccountRoutes.register(this);
        WealthRoutes.register(this);
        CampaignRoutes.register(this);

        PeopleRoutes.register(this);

        MessageSignRoutes.register(this);

        ProfileRoutes.register(this);

        StoreRoutes.register(this);

        RebateRoutes.register(this);

        PriceRoutes.register(this);
    }

    /** Where uploaded files are kept; they are served back under /files/. */
    final Path files;

    /** Starts again from the seed file. */
    public void reset() throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(seedPath)), "UTF-8")) {
            state = gson.fromJson(in, State.class);
        }
    }

    void json(String route, JsonRoute handler) {
        jsonRoutes.put(route, handler);
    }

    void proto(String route, ProtoRoute handler) {
        protoRoutes.put(route, handler);
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        StubServer server = new StubServer(port, seedPath);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? args[1] : SEED);
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
    }

    // ---- JSON API ----

    private void handleJson(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/json/".length());
        JsonRoute handler = jsonRoutes.get(route);
        if (handler == null) {
            send(exchange, 404, "text/plain", ("no route " + route).getBytes("UTF-8"));
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        try {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            String data = form.get("data");
            Map<String, String> fields = data == null ? new HashMap<String, String>()
                    : gson.<Map<String, String>>fromJson(data, new TypeToken<Map<String, String>>() {}.getType());
            Object body;
            synchronized (this) {
                body = handler.handle(fields);
            }
            reply.put("code", "0");
            reply.put("msg", "成功");
            reply.put("body", body);
        } catch (RouteError e) {
            reply.put("code", e.code);
            reply.put("msg", e.getMessage());
            reply.put("body", null);
        }
        send(exchange, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes("UTF-8"));
    }

    // ---- protobuf API ----

    private void handleProto(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/api/".length());
        ProtoRoute handler = protoRoutes.get(route);
        if (handler == null && !route.equals("uploadpic.do")) {
            send(exchange, 404, "text/plain", ("no route " + route).getBytes("UTF-8"));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (route.equals("uploadpic.do")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            byte[] reply;
            synchronized (this) {
                reply = gson.toJson(upload(body, type.substring(type.indexOf("boundary=") + 9), host)).getBytes("UTF-8");
            }
            send(exchange, 200, "application/json;charset=utf-8", reply);
            return;
        }
        Message reply;
        try {
            synchronized (this) {
                reply = handler.handle(body);
            }
        } catch (Fail e) {
            reply = EasyMoneyBuffer.CommonRes.newBuilder().setStat(e.stat).setMess(e.getMessage()).build();
        }
        send(exchange, 200, "application/x-protobuf", reply.toByteArray());
    }

    /** The upload route (uploadpic.do): keeps the multipart file and answers {stat, filePath, mess} as JSON. */
    private Map<String, String> upload(byte[] body, String boundary, String host) throws IOException {
        String text = new String(body, "ISO-8859-1");
        int head = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", head) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        Map<String, String> reply = new LinkedHashMap<String, String>();
        if (head < 0 || end < start) {
            reply.put("stat", String.valueOf(Ap.errorCode));
            reply.put("mess", "上传失败，请重试。");
            return reply;
        }
        String name = text.substring(head + 10, text.indexOf('"', head + 10));
        String stored = (++uploads) + name.substring(Math.max(0, name.lastIndexOf('.')));
        Files.write(files.resolve(stored), Arrays.copyOfRange(body, start, end));
        reply.put("stat", String.valueOf(Ap.successCode));
        reply.put("filePath", host + "/files/" + stored);
        reply.put("mess", "上传成功");
        return reply;
    }

    private int uploads;

    /** Sets the stat and mess that every response message carries, and builds it. */
    static Message ok(Message.Builder builder, String mess) {
        Descriptors.Descriptor type = builder.getDescriptorForType();
        builder.setField(type.findFieldByName("stat"), Ap.successCode);
        builder.setField(type.findFieldByName("mess"), mess);
        return builder.build();
    }

    /** The user this token belongs to; an unknown token asks the app to log in again. */
    State.User user(String token) throws Fail {
        for (State.User u : state.users) {
            if (u.token != null && u.token.equals(token)) {
                return u;
            }
        }
        throw new Fail(Ap.loginExpiredCode, "登录信息已失效，请重新登录");
    }

    public State.User findUser(String phone) {
        for (State.User u : state.users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private Object currentPackage(Map<String, String> data) throws RouteError {
        for (State.Package p : state.packages) {
            if (p.type.equals(data.get("type"))) {
                return p;
            }
        }
        throw new RouteError("1", "没有该类型的安装包");
    }

    // ---- plumbing ----

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
