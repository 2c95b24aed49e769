package cn.m4399.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the example and the tests do alike as the device, the game and the player under
 * Robolectric: waiting on the main looper, the signed package, the config and init against the
 * server stand-in, and the web login as a user the stand-in knows. Not part of the SDK.
 */
public final class Host {
    /**
     * Must stay equal to ExampleGame.GAME_KEY.
     */
    private static final String GAME_KEY = "115716";

    private Host() {
    }

    /** Runs the main looper until the supplier gives a value (true for Booleans), at most 10 s. */
    public static <T> T await(Callable<T> until) throws Exception {
        // The 10 s deadline is measured by the wall clock, not by looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the callbacks posted to the main looper, so the check below sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            T value = until.call();
            // Null and Boolean.FALSE both mean no answer yet, so a Boolean supplier waits for
            // true; any other non-null value returns at once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // The pause gives background threads time to post their results.
            Thread.sleep(10);
        }
        throw new AssertionError("no answer within 10 s");
    }

    /** Installs the app's package signed, as on a device (the login's package check needs it). */
    public static void signPackage(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
    }

    /** Sets the SDK's config for the game key the stand-in knows. */
    public static void configure(Context context) {
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(context).setGameKey(GAME_KEY).build());
    }

    /** Configures and inits the SDK, and waits for a successful init. */
    public static void initAndAwait(Activity game) throws Exception {
        initAndAwait(game, null);
    }

    /** Configures and inits the SDK with the listener (may be null), and waits for a successful init. */
    public static void initAndAwait(Activity game, final OperateCenter.OnInitGloabListener listener) throws Exception {
        // A one-element array lets the anonymous listener write the result. It stays null until
        // init answers; a false answer also keeps await waiting, so a failed init ends in the 10 s
        // AssertionError.
        final Boolean[] succeeded = new Boolean[1];
        configure(game);
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isSucc, User user) {
                // Recorded before the caller's listener runs.
                succeeded[0] = isSucc;
                if (listener != null) {
                    listener.onInitFinished(isSucc, user);
                }
            }

            @Override
            public void onUserAccountLogout(boolean isSucc) {
                if (listener != null) {
                    listener.onUserAccountLogout(isSucc);
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isSucc, User user) {
                if (listener != null) {
                    listener.onSwitchUserAccountFinished(isSucc, user);
                }
            }
        });
        await(() -> succeeded[0]);
    }

    /** Posts the form to the URL and returns the answer's body. */
    public static String post(String url, String form) throws Exception {
        // The form is written as given, with no encoding, so its values must not hold '&' or '='.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for a status of 400 or more instead of
        // returning the body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The session the stand-in's login page gives the user. */
    public static String sessionOf(StubServer server, String username, String password) throws Exception {
        // The callback URL is encoded because it travels as a query value inside another URL.
        String back = URLEncoder.encode(server.baseUrl() + "oauth2/callback.html", "UTF-8");
        String body = post(server.baseUrl() + "oauth2/authorize.do?redirect_uri=" + back,
                "username=" + username + "&password=" + password);
        // Only the first "state=" counts, and it ends at the first non-word character.
        Matcher m = Pattern.compile("state=(\\w+)").matcher(body);
        if (!m.find()) {
            throw new AssertionError(body);
        }
        return m.group(1);
    }

    /** The URL the web page dialog's browser loaded last. */
    public static String loadedUrl(Dialog dialog) {
        // The id is looked up by name. An unknown name gives 0, and then no view is found.
        WebView web = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("webview_browser", "id", dialog.getContext().getPackageName()));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** An id number with the birth date and a valid check digit. */
    public static String idNumber(LocalDate birth) {
        // Six digits, the birth date as yyyyMMdd and "123" make 17 digits, which needs a
        // four-digit year.
        String body = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted sum mod 11 picks the check character. For 2000-01-01 the sum is 65, 65 % 11
        // = 10, and the result is "110101200001011232".
        return body + "10X98765432".charAt(sum % 11);
    }

    /** Opens the web login page that the intent starts. */
    public static LoginActivity openLoginPage(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Signs in on the web login page as the player would: the form goes to its login_url, and the
     * page's web view follows the link of the answer. Null if the sign-in was refused (the answer is
     * printed), else whether the page took the link.
     */
    public static Boolean signInOnPage(Activity page, String username, String password) throws Exception {
        // The form goes to the login_url the intent carries.
        String body = post(page.getIntent().getStringExtra("login_url"), "username=" + username + "&password=" + password);
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(body);
        if (!m.find()) {
            System.out.println("sign-in refused: " + body);
            return null;
        }
        // The web view is taken to be the first child of the page's content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Returns the client's answer for the link: true when the page handled it itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
    }
}
