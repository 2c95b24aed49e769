package cn.m4399.recharge.utils.common;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: lenient number parsing, emptiness, amount lists, regex extraction, MD5 and spans.
 */
public class SpanFormatter {

    /**
     * Surrounding spaces are ignored. Null, empty, non-numeric or out-of-range text gives the
     * default, e.g. " 42 " is 42, but "3000000000" gives the default.
     */
    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOr(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int toInt(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(String s, long defaultValue) {
        return parseLong(s, defaultValue);
    }

    /**
     * Also accepts forms such as "1e3", "NaN" and "Infinity".
     */
    public static double parseDoubleOr(String s, double defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Unlike isEmpty, whitespace-only text such as " " counts here.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /**
     * True when the money equals one value of the comma-separated list or lies inside one of its
     * inclusive "low-high" ranges, e.g. "10,50-200" holds 10 and 50 to 200.
     */
    public static boolean matchesAmount(String money, String list) {
        // NaN marks an unparsable amount, so an amount like "abc" never matches.
        double amount = parseDoubleOr(money, Double.NaN);
        if (Double.isNaN(amount) || isBlank(list)) {
            return false;
        }
        for (String item : list.split(",")) {
            // An unparsable bound becomes NaN, and comparisons with NaN are false, so that item
            // never matches. A negative value like "-5" splits into an empty first bound and is
            // skipped. A trailing dash as in "10-" leaves a single value, 10.
            String[] bounds = item.split("-");
            double low = parseDoubleOr(bounds[0], Double.NaN);
            // A single value is a range of one point.
            double high = bounds.length > 1 ? parseDoubleOr(bounds[1], Double.NaN) : low;
            if (amount >= low && amount <= high) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text between the first match of startRegex and the next match of endRegex after it, or
     * null when either is missing.
     */
    public static String extract(String src, String startRegex, String endRegex) {
        if (src == null) {
            return null;
        }
        // Both markers are regexes, so characters like "." or "(" must be escaped.
        Matcher start = Pattern.compile(startRegex).matcher(src);
        if (!start.find()) {
            return null;
        }
        Matcher end = Pattern.compile(endRegex).matcher(src);
        // The end is searched from where the start match ends, so the two can't overlap. The
        // result may be empty.
        if (!end.find(start.end())) {
            return null;
        }
        return src.substring(start.end(), end.start());
    }

    /**
     * MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String digest(String s) {
        try {
            // A null text is hashed as "null".
            byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff maps the signed byte into 0 to 255, e.g. -1 becomes 255 and prints ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this isn't expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String s) {
        return digest(s);
    }

    public static CharSequence toHtml(String s) {
        // A null text becomes "null".
        return Html.fromHtml(String.valueOf(s));
    }

    /**
     * Applies the styles to the text between the first two placeholders and drops both; text
     * without such a pair is styled whole.
     */
    public static SpannableStringBuilder format(String template, String placeholder, CharacterStyle... styles) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(String.valueOf(template));
        int start = ssb.toString().indexOf(placeholder);
        // The second placeholder is searched after the first ends, so overlapping copies don't
        // count.
        int end = start < 0 ? -1 : ssb.toString().indexOf(placeholder, start + placeholder.length());
        if (end < 0) {
            start = 0;
            end = ssb.length();
        } else {
            // The later placeholder is removed first so start stays valid, and end then shifts
            // left by one placeholder length. E.g. "a#b#c" with "#" has start 1 and end 3, leaving
            // "abc" with the span 1 to 2 over "b".
            ssb.delete(end, end + placeholder.length());
            ssb.delete(start, start + placeholder.length());
            end -= placeholder.length();
        }
        for (CharacterStyle style : styles) {
            // wrap gives each span its own wrapper, so the same style object can be applied
            // several times.
            ssb.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    public static boolean matches(String regex, String s) {
        // Matches the whole string, not a part of it. Null gives false.
        return s != null && Pattern.compile(regex).matcher(s).matches();
    }

    public static String removeMatches(String regex, String s) {
        // Null gives "", unlike matches, which gives false.
        return s == null ? "" : s.replaceAll(regex, "");
    }

    /**
     * Length with each character outside ASCII counted twice, e.g. a Chinese name of 15
     * characters counts 30.
     */
    public static int getCharLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // A character outside the Basic Multilingual Plane is two chars in Java and so counts
            // 4.
            length += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }
}
