package cn.m4399.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's side of the pay channels other than youbi: each order the pay-order endpoint
 * creates gets the fields its channel reads (Alipay's order string and sign, the QQ wallet link,
 * the SMS number and text, HPay's merchant ids, the web pay page); the order-state endpoint
 * reports an order's state and the web pay page sends the browser to its callback URL. Orders stay
 * unpaid unless a test's own call (setPaid) says the outside payer paid that channel's orders.
 */
public final class ChannelEndpoints {
    static final String PAID = "channel.paid";

    private ChannelEndpoints() {
    }

    /** A test's own call: the orders of this pay type count as paid from now on. */
    @SuppressWarnings("unchecked")
    public static void setPaid(StubServer server, int payType) {
        ((Set<String>) server.state.get(PAID)).add(String.valueOf(payType));
    }

    /** Offers every channel the SDK can pay with in the pay config (beside PayEndpoints' four). */
    public static void offerAllChannels(StubServer server) throws Exception {
        JSONObject channels = ((JSONObject) server.state.get(PayEndpoints.CONFIG)).getJSONObject("pay_channels");
        String[][] offered = {{"79", "短信支付"}, {"116", "HPay话费"}, {"117", "HPay话费"}, {"118", "HPay话费"},
                {"126", "信用卡支付"}, {"136", "银联支付"}, {"149", "手机号支付"}, {"54", "微信支付"},
                {"161", "神州行卡"}, {"162", "联通卡"}, {"163", "电信卡"}, {"222", "盛大卡"}};
        int rank = 10;
        for (String[] c : offered) {
            channels.put(c[0], new JSONObject().put("name", c[1]).put("sdk_name", c[1]).put("sdk_rank", rank++)
                    .put("sdk_pay_type", 1).put("sdk_allow_money", "1-2000").put("amount_range", "1-2000")
                    .put("state", 1).put("ico_url", "").put("service_phone", "4008-000-000")
                    .put("sms_hint", "话费支付结果以运营商短信为准"));
        }
    }

    static void register(final StubServer server) {
        server.state.put(PAID, ConcurrentHashMap.newKeySet());
        server.on("/openapiv2/pay-orderState.html", r -> {
            JSONObject order = state(server, r.param("order"));
            return order == null ? StubServer.answer(404, "no such order", null)
                    : StubServer.answer(200, "ok", order);
        });
        server.on("/pay/web.html", r -> {
            JSONObject order = state(server, r.param("order"));
            if (order == null) {
                return "<html><body>no such order</body></html>";
            }
            String callback = server.baseUrl() + "pay/callback.html?ac=display&order=" + r.param("order")
                    + ("1".equals(order.optString("order_stat")) ? ""
                    : "&msg=" + URLEncoder.encode(order.optString("msg"), "UTF-8"));
            return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + callback
                    + "\"></head><body>" + order.optString("money") + "</body></html>";
        });
        server.on("/pay/callback.html", r -> "<html><body>" + r.param("order") + "</body></html>");
    }

    /** Adds the fields the order's channel reads (called by the pay-order endpoint). */
    static void fill(StubServer server, JSONObject order) throws Exception {
        String id = order.getString("order");
        String type = order.optString("pay_type");
        switch (type) {
            case "77":
                String params = "partner=\"stand-in\"&out_trade_no=\"" + id + "\"&total_fee=\""
                        + order.optString("money") + "\"";
                order.put("params", params).put("sign", md5(params));
                break;
            case "39":
                order.put("url", "mqqapi://forward/url?src_type=web&order=" + id);
                break;
            case "79":
            case "80":
            case "-79":
                order.put("phone_num", "1065800" + type.replace("-", "")).put("order_msg", "PAY" + id);
                break;
            case "116":
            case "117":
            case "118":
                order.put("merid", "stand-in-mer").put("appid", "stand-in-app")
                        .put("payid", type + "-" + order.optString("money")).put("codeType", "0");
                break;
            default:
                order.put("url", server.baseUrl() + "pay/web.html?order=" + id);
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject state(StubServer server, String id) throws Exception {
        JSONObject order = ((java.util.Map<String, JSONObject>) server.state.get(PayEndpoints.ORDERS)).get(id);
        if (order == null) {
            return null;
        }
        if (((Set<String>) server.state.get(PAID)).contains(order.optString("pay_type"))) {
            order.put("order_stat", "1").put("stat", "success").remove("msg");
        } else if (!"1".equals(order.optString("order_stat")) && !order.has("msg")) {
            order.put("msg", "订单未支付");
        }
        return new JSONObject(order.toString());
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
