/*
 * Stand-in for the app's licence server (the fixed address in ServerConfig cannot be reached here).
 * It speaks the protocol LicenseManager uses, keeps real state per device (orders, ad nonces, ads
 * settled today) and ALWAYS REFUSES: no status is active, no order is ever confirmed paid, no settled
 * ad grants a day. Times are epoch milliseconds; errors are non-2xx {"code":int,"message":"…"}.
 *   GET  /api/license/status?device=ID        status (active=false, vip_until=0, lifetime=false)
 *   POST /api/order/create  {device,plan_id}   {order_no,plan_id,price_fen,days}
 *   POST /api/order/confirm {device,order_no}  402 code 4020 未收到支付 (404 4041 unknown order)
 *   POST /api/ad/start      {device}           {nonce,min_seconds} (429 4290 once ads_per_day are used)
 *   POST /api/ad/settle     {device,nonce}     counts the ad, then 403 4030 奖励未发放 (404 4042 / 409 4091)
 * Start: java stubs/licensestub/LicenseStubServer.java <port>   (binds 127.0.0.1; 0 = any free port)
 * In-process: LicenseStubServer s = LicenseStubServer.start(0); s.port(); s.stop();
 */
package licensestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseStubServer {
    static final int ADS_PER_DAY = 3;
    static final int AD_MIN_SECONDS = 15;
    /** id, name, price in fen, days (null = lifetime). */
    static final Object[][] PLANS = {
        {"month", "月卡", 100, 30}, {"year", "年卡", 1000, 365}, {"lifetime", "终身买断", 1990, null}};

    record Order(String no, String device, String planId) {}
    record Ad(String device, boolean settled) {}

    private final HttpServer server;
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Ad> ads = new HashMap<>();
    private final Map<String, Integer> settledToday = new HashMap<>();   // device|date → ads settled
    private int orderSeq = 0;

    private LicenseStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LicenseStubServer start(int port) throws IOException { return new LicenseStubServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        LicenseStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence stub (always refuses) on http://127.0.0.1:" + s.port());
    }

    private static final class Fail extends Exception {
        final int http, code;
        Fail(int http, int code, String message) { super(message); this.http = http; this.code = code; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int http = 200;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> in = post
                ? parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : parseQuery(ex.getRequestURI().getRawQuery());
            if (!post && !"GET".equals(ex.getRequestMethod())) throw new Fail(405, 4050, "不支持的请求方法");
            String device = in.get("device");
            if (path.equals("/api/license/status") && !post) out = status(need(device));
            else if (!post) throw new Fail(404, 4040, "接口不存在");
            else out = switch (path) {
                case "/api/order/create" -> createOrder(need(device), in.get("plan_id"));
                case "/api/order/confirm" -> confirm(need(device), in.get("order_no"));
                case "/api/ad/start" -> startAd(need(device));
                case "/api/ad/settle" -> settleAd(need(device), in.get("nonce"));
                default -> throw new Fail(404, 4040, "接口不存在");
            };
        } catch (Fail f) {
            http = f.http;
            out = "{\"code\":" + f.code + ",\"message\":" + q(f.getMessage()) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static String need(String device) throws Fail {
        if (device == null || device.isBlank()) throw new Fail(400, 4000, "缺少设备标识");
        return device;
    }

    private int adsToday(String device) { return settledToday.getOrDefault(device + "|" + LocalDate.now(), 0); }

    private String status(String device) {
        StringBuilder plans = new StringBuilder();
        for (Object[] p : PLANS) {
            if (plans.length() > 0) plans.append(',');
            plans.append("{\"id\":").append(q((String) p[0])).append(",\"name\":").append(q((String) p[1]))
                .append(",\"price_fen\":").append(p[2]).append(",\"days\":").append(p[3]).append('}');
        }
        return "{\"active\":false,\"lifetime\":false,\"vip_until\":0,\"server_time\":" + System.currentTimeMillis()
            + ",\"ads_today\":" + adsToday(device) + ",\"ads_per_day\":" + ADS_PER_DAY
            + ",\"ad_min_seconds\":" + AD_MIN_SECONDS + ",\"pay_mode\":\"mock\",\"plans\":[" + plans + "]}";
    }

    private String createOrder(String device, String planId) throws Fail {
        for (Object[] p : PLANS) {
            if (p[0].equals(planId)) {
                String no = String.format("PR%s%05d", LocalDate.now().toString().replace("-", ""), ++orderSeq);
                orders.put(no, new Order(no, device, planId));
                return "{\"order_no\":" + q(no) + ",\"plan_id\":" + q(planId) + ",\"price_fen\":" + p[2]
                    + ",\"days\":" + p[3] + "}";
            }
        }
        throw new Fail(400, 4001, "未知套餐");
    }

    private String confirm(String device, String orderNo) throws Fail {
        Order o = orders.get(orderNo);
        if (o == null || !o.device().equals(device)) throw new Fail(404, 4041, "订单不存在");
        throw new Fail(402, 4020, "未收到支付，订单 " + o.no() + " 未开通");
    }

    private String startAd(String device) throws Fail {
        if (adsToday(device) >= ADS_PER_DAY) throw new Fail(429, 4290, "今日广告次数已用完");
        String nonce = UUID.randomUUID().toString();
        ads.put(nonce, new Ad(device, false));
        return "{\"nonce\":" + q(nonce) + ",\"min_seconds\":" + AD_MIN_SECONDS + "}";
    }

    private String settleAd(String device, String nonce) throws Fail {
        Ad ad = nonce == null ? null : ads.get(nonce);
        if (ad == null || !ad.device().equals(device)) throw new Fail(404, 4042, "广告凭证无效");
        if (ad.settled()) throw new Fail(409, 4091, "广告已结算");
        ads.put(nonce, new Ad(device, true));
        settledToday.merge(device + "|" + LocalDate.now(), 1, Integer::sum);
        throw new Fail(403, 4030, "广告奖励未发放（今日已看 " + adsToday(device) + " 个）");
    }

    private static final Pattern PAIR =
        Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");

    /** Flat JSON object of string/number values (all the protocol sends). */
    static Map<String, String> parseJson(String s) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = PAIR.matcher(s);
        while (mt.find()) {
            m.put(mt.group(1), mt.group(2) != null
                ? mt.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : mt.group(3));
        }
        return m;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
