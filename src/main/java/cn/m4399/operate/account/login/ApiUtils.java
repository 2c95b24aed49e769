package cn.m4399.operate.account.login;

import android.text.TextUtils;

import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.recharge.utils.common.SpanFormatter;

public final class ApiUtils {
    private ApiUtils() {
    }

    /**
     * The server's base address without its trailing "/", as the paths appended to it start
     * with one.
     */
    public static String getBaseUrl() {
        String base = ApiUrls.BASE_URL;
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String getAppPackage() {
        return SdkContext.getContext().getPackageName();
    }

    /**
     * MD5 (lowercase hex) of the values joined in the order given; a null value counts as "".
     */
    public static String sign(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // Values are joined with no separator, so sign("ab", "c") equals sign("a", "bc").
            sb.append(TextUtils.isEmpty(value) ? "" : value);
        }
        return SpanFormatter.md5(sb.toString());
    }
}
