/*
 * Copies a string map into request parameters and adds a Unix-seconds "time" value and a "sign"
 * value. The signature is an MD5 over the URL's last path segment, the time, a per-URL key from
 * ApiUrls.SIGN_KEYS and the original parameters sorted by key, cut to ten characters.
 */
package cn.m4399.operate.net;

import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SpanFormatter;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Set network request signature
 */
public class RequestSigner {

    public static RequestParams buildParams(Map<String, String> params, String url) {
        RequestParams reqParams = new RequestParams();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            reqParams.put(key, params.get(key));
        }

        String time = String.valueOf(new Date().getTime() / 1000);
        reqParams.put("time", time);
        reqParams.put("sign", sign(time, params, url));
        return reqParams;
    }


    private static String sign(String time, Map<String, String> params, String url) {
        Map<String, String> sortedParams = sortParams(params);

        String paramStr = "";
        Iterator<String> iterator = sortedParams.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            paramStr += key + "=" + sortedParams.get(key) + "&";
        }
        // Drops the trailing '&', so {b=2, a=1} becomes "a=1&b=2".
        paramStr = paramStr.substring(0, paramStr.length() - 1);

        // Keeps the last '/' and what follows it, so ".../api/Stat" gives "/stat" after
        // lowercasing.
        String path = url.substring(url.lastIndexOf("/"), url.length());
        String srcKey = path.toLowerCase() + "&" + time + "&" + ApiUrls.SIGN_KEYS.get(url) + "&" + paramStr;
        // Characters 10 through 19 of the digest string form the signature.
        return SpanFormatter.md5(srcKey).substring(10, 20);
    }

    public static Map<String, String> sortParams(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            // The comparator gives plain String order, the same order a TreeMap uses without one.
            TreeMap<String, String> sortParaMap = new TreeMap<>(new KeyComparator());
            sortParaMap.putAll(params);
            return sortParaMap;
        } else {
            return null;
        }
    }

    static class KeyComparator implements Comparator<String> {
        @Override
        public int compare(String key1, String key2) {
            return key1.compareTo(key2);
        }
    }
}
