package cn.m4399.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in server's endpoints for this area (see StubServer): the assistant's menu (the
 * "ui.assist_list" the init config hands out, and the gift page it links to) and the SMS image
 * captcha. A captcha image draws a new random code for the asking device and keeps it in the
 * state ("ui.captcha." + device); a verify checks the code sent against it and uses it up.
 */
final class UiEndpoints {
    static final String CAPTCHA_IMAGE = "/openapiv2/captcha-image.html";
    static final String CAPTCHA_VERIFY = "/openapiv2/captcha-verify.html";
    static final String GIFT_PAGE = "/openapiv2/assist-gift.html";

    /** Lit segments (a b c d e f g) of each digit on a seven-segment display. */
    private static final String[] SEGMENTS = {
            "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private UiEndpoints() {
    }

    static void register(final StubServer server) {
        try {
            server.state.put("ui.assist_list", new JSONArray()
                    .put(new JSONObject().put("key", "gift").put("url", server.baseUrl() + GIFT_PAGE.substring(1)))
                    .put(new JSONObject().put("key", "forum"))
                    .put(new JSONObject().put("key", "service"))
                    .put(new JSONObject().put("key", "screenshot")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        server.on(GIFT_PAGE, request -> {
            @SuppressWarnings("unchecked")
            Map<String, String> games = (Map<String, String>) server.state.get("init.games");
            StringBuilder html = new StringBuilder("<html><body><h3>Gifts</h3><ul>");
            if (games != null) {
                for (String name : games.values()) {
                    html.append("<li>").append(name).append(" starter pack</li>");
                }
            }
            return html.append("</ul></body></html>").toString();
        });

        server.on(CAPTCHA_IMAGE, request -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                code.append(RANDOM.nextInt(10));
            }
            server.state.put("ui.captcha." + request.param("device"), code.toString());
            return draw(code.toString());
        });

        server.on(CAPTCHA_VERIFY, request -> {
            Object expected = server.state.remove("ui.captcha." + request.param("device"));
            if (expected == null) {
                return StubServer.answer(404, "no captcha was asked", null);
            }
            if (!expected.equals(request.param("captcha"))) {
                return StubServer.answer(403, "wrong captcha", null);
            }
            return StubServer.answer(200, "ok", null);
        });
    }

    /** The code as seven-segment digits, dark on light, as a PNG. */
    private static byte[] draw(String code) throws Exception {
        int w = 12, h = 24, t = 3, gap = 8;
        BufferedImage image = new BufferedImage(gap + code.length() * (w + gap), h + 2 * gap, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF0F0E0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x203060));
        for (int i = 0; i < code.length(); i++) {
            int x = gap + i * (w + gap);
            int y = gap;
            String lit = SEGMENTS[code.charAt(i) - '0'];
            int half = h / 2;
            int[][] rects = {
                    {x, y, w, t}, {x + w - t, y, t, half}, {x + w - t, y + half, t, half},
                    {x, y + h - t, w, t}, {x, y + half, t, half}, {x, y, t, half}, {x, y + half - t / 2, w, t}};
            for (int s = 0; s < 7; s++) {
                if (lit.indexOf('a' + s) >= 0) {
                    g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
