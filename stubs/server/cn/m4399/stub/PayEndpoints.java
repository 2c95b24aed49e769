package cn.m4399.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in's pay endpoints: the pay config (also handed to init as "pay.config"), orders,
 * youbi balances, the youbi exchange and coupons. Billing answers unpaid: every balance is 0 and
 * there are no coupons unless a test's own call (setBalance, addCoupon) says otherwise.
 * The exchange sits at the literal https://pay.shop.example/ the code names: the runs map that host
 * to 127.0.0.1 (jdk.net.hosts.file), and a local HTTPS server on port 443 answers it with a
 * certificate made for that name, which this JVM is told to trust from the first start on (before
 * the SDK opens any TLS connection: the HTTP client keeps its first trust). It starts with the first
 * balance a test sets (no balance, nothing to exchange) and stops with the stand-in; where port 443
 * can't be had, the exchange goes unanswered and fails as the code handles it.
 */
public final class PayEndpoints {
    static final String CONFIG = "pay.config";
    static final String BALANCES = "pay.balances";
    static final String COUPONS = "pay.coupons";
    static final String ORDERS = "pay.orders";
    private static final AtomicLong SEQ = new AtomicLong();
    private static HttpsServer exchangeServer;
    private static SSLContext sslContext;
    private static volatile StubServer current;

    private PayEndpoints() {
    }

    /** A test's own call: the youbi balance of an account. */
    public static void setBalance(StubServer server, String uid, double balance) {
        startExchangeServer();
        balances(server).put(uid, balance);
    }

    public static double balanceOf(StubServer server, String uid) {
        Double b = balances(server).get(uid);
        return b == null ? 0 : b;
    }

    /** A test's own call: gives the accounts a coupon of the game (amount off, from a spend of limit). */
    public static JSONObject addCoupon(StubServer server, String id, String gameKey, int amount, int limit)
            throws Exception {
        JSONObject coupon = new JSONObject().put("coupon_id", id).put("coupon_cid", "cid-" + id)
                .put("game_key", gameKey).put("game_name", "Stand-in Game")
                .put("coupon_amount", amount).put("coupon_limit", limit)
                .put("coupon_took", System.currentTimeMillis() / 1000)
                .put("coupon_expired", System.currentTimeMillis() / 1000 + 86400)
                .put("coupon_locked", false);
        coupons(server).put(id, coupon);
        return coupon;
    }

    /** The coupon as the server holds it now, or null once it was used. */
    public static JSONObject couponOf(StubServer server, String id) {
        return coupons(server).get(id);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Double> balances(StubServer server) {
        return (Map<String, Double>) server.state.get(BALANCES);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> coupons(StubServer server) {
        return (Map<String, JSONObject>) server.state.get(COUPONS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> orders(StubServer server) {
        return (Map<String, JSONObject>) server.state.get(ORDERS);
    }

    static void register(final StubServer server) {
        try {
            server.state.put(CONFIG, config());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.state.put(BALANCES, new LinkedHashMap<String, Double>());
        server.state.put(COUPONS, new LinkedHashMap<String, JSONObject>());
        server.state.put(ORDERS, new LinkedHashMap<String, JSONObject>());

        server.on("/openapiv2/recharge-config.html", r ->
                StubServer.answer(200, "ok", new JSONObject().put("pay_config", server.state.get(CONFIG))));
        server.on("/openapiv2/youbi-balance.html", r -> {
            if (empty(r.param("uid")) || empty(r.param("token"))) {
                return StubServer.answer(403, "not signed in", null);
            }
            return StubServer.answer(200, "ok", new JSONObject()
                    .put("balance", String.format("%.2f", balanceOf(server, r.param("uid")))));
        });
        server.on("/openapiv2/pay-order.html", r -> {
            JSONObject order = newOrder(server, r);
            ChannelEndpoints.fill(server, order);
            return StubServer.answer(200, "ok", new JSONObject(order.toString()));
        });
        server.on("/openapiv2/coupon-query.html", r -> {
            if (empty(r.param("state"))) {
                return StubServer.answer(403, "not signed in", null);
            }
            JSONArray list = new JSONArray();
            for (JSONObject c : coupons(server).values()) {
                list.put(c);
            }
            JSONObject result = new JSONObject().put("coupon_url", server.baseUrl() + "coupon/help.html")
                    .put("coupon_list", list);
            return list.length() == 0 ? StubServer.answer(10701, "no coupon", result)
                    : StubServer.answer(200, "ok", result);
        });
        server.on("/openapiv2/coupon-lock.html", r -> {
            JSONObject c = coupons(server).get(r.param("coupon_id"));
            if (c == null || c.optBoolean("coupon_locked") || empty(r.param("sign"))) {
                return StubServer.answer(3002, "coupon unavailable", null);
            }
            c.put("coupon_locked", true).put("pay_mark", r.param("pay_mark"));
            return StubServer.answer(200, "ok", null);
        });
        server.on("/openapiv2/coupon-unlock.html", r -> {
            JSONObject c = coupons(server).get(r.param("coupon_id"));
            if (c == null || !c.optBoolean("coupon_locked")) {
                return StubServer.answer(3003, "coupon not locked", null);
            }
            if ("0".equals(r.param("pay_state"))) {
                coupons(server).remove(r.param("coupon_id"));
            } else {
                c.put("coupon_locked", false);
            }
            return StubServer.answer(200, "ok", null);
        });
        current = server;
        try {
            // The trust is set before the SDK's first TLS use: Android's HTTP client keeps the first one.
            ssl();
        } catch (Exception e) {
            System.out.println("pay stand-in: no certificate for pay.shop.example (" + e + ")");
        }
    }

    private static JSONObject newOrder(StubServer server, StubServer.Request r) throws Exception {
        String id = String.format("%08d%012d", System.currentTimeMillis() / 86400000L, SEQ.incrementAndGet());
        JSONObject order = new JSONObject().put("order", id).put("ordernum", id)
                .put("pay_type", r.param("pay_type")).put("uid", r.param("uid"))
                .put("money", r.param("pay_money")).put("order_stat", "0").put("stat", "unpaid");
        orders(server).put(id, order);
        return order;
    }

    /** Pays an order from the account's youbi balance when it covers the amount. */
    private static JSONObject exchange(StubServer server, StubServer.Request r) throws Exception {
        if (!"exchange".equals(r.param("ac")) || empty(r.param("uid"))) {
            return StubServer.answer(400, "bad request", null);
        }
        JSONObject order = newOrder(server, r);
        double money = Double.parseDouble(r.param("pay_money"));
        synchronized (server.state) {
            double balance = balanceOf(server, r.param("uid"));
            if (money > 0 && balance >= money) {
                setBalance(server, r.param("uid"), balance - money);
                order.put("order_stat", "1").put("stat", "success");
            } else {
                order.put("stat", "failed").put("msg", "youbi balance " + balance + " < " + money);
            }
        }
        return StubServer.answer(200, "ok", new JSONObject(order.toString()));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject config() throws Exception {
        JSONObject channels = new JSONObject()
                .put("0", channel("游币", 1, "1-5000", "1-5000"))
                .put("77", channel("支付宝", 2, "10,50,100-2000", "1-2000"))
                .put("39", channel("QQ钱包", 3, "1-500", "1-500"))
                .put("160", channel("骏网一卡通", 4, "10,20,30,50,100", "10-100"));
        return new JSONObject().put("currency_name", "元宝").put("currency_rate", 10)
                .put("pay_order_lifetime", 48).put("version", "1").put("pay_channels", channels);
    }

    private static JSONObject channel(String name, int rank, String allow, String range) throws Exception {
        return new JSONObject().put("name", name).put("sdk_name", name).put("sdk_rank", rank)
                .put("sdk_pay_type", 1).put("sdk_allow_money", allow).put("amount_range", range)
                .put("state", 1).put("ico_url", "");
    }

    /** Stops the exchange server with the stand-in it answers for, so port 443 is free again. */
    static synchronized void release(StubServer server) {
        if (exchangeServer != null && current == server) {
            exchangeServer.stop(0);
            exchangeServer = null;
        }
    }

    /** The HTTPS server on 127.0.0.1:443; it answers for the latest stand-in. */
    private static synchronized void startExchangeServer() {
        if (exchangeServer != null) {
            return;
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            https.createContext("/", ex -> {
                byte[] out;
                int status = 200;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    ex.getRequestBody().transferTo(body);
                    StubServer.Request r = new StubServer.Request(ex.getRequestMethod(),
                            ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body.toByteArray());
                    out = String.valueOf(exchange(current, r)).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 500;
                    out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                ex.sendResponseHeaders(status, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            });
            https.start();
            exchangeServer = https;
        } catch (Exception e) {
            System.out.println("pay stand-in: no exchange server on pay.shop.example:443 (" + e + ")");
        }
    }

    /**
     * Made once per JVM: a key and certificate for pay.shop.example (keytool), which the JVM's
     * default trust store is then set to.
     */
    private static synchronized SSLContext ssl() throws Exception {
        if (sslContext != null) {
            return sslContext;
        }
        File dir = Files.createTempDirectory("pay-stand-in").toFile();
        File store = new File(dir, "pay.p12");
        char[] pass = "stand-in".toCharArray();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "pay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=pay.shop.example", "-ext", "SAN=dns:pay.shop.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyStore trust = KeyStore.getInstance("JKS", "SUN");
        trust.load(null, pass);
        trust.setCertificateEntry("pay", ks.getCertificate("pay"));
        File trustFile = new File(dir, "trust.jks");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        sslContext = ctx;
        return ctx;
    }
}
