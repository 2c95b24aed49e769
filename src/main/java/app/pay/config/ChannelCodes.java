/*
 * Holds fixed sets of integer channel ids, filled once by the static initializer when the class
 * loads. codeSet is private and is read only through isKnownCode; smsChannelIds, payCodes and
 * confirmCodes are public, mutable and start out filled.
 */
package app.pay.config;

import java.util.HashSet;

public final class ChannelCodes {
    public static int selectedCode = -1;
    public static HashSet<Integer> smsChannelIds = new HashSet<Integer>();

    /**
     * Holds the same three values as payCodes, but as an array.
     */
    public static int[] retryCodes = new int[]{161, 162, 163};

    /**
     * Ids are stored as decimal text, so isKnownCode matches only exact text: "79" matches, but
     * "079" or " 79" do not.
     */
    private static final HashSet<String> codeSet = new HashSet<String>();
    public static HashSet<Integer> payCodes = new HashSet<Integer>();
    public static HashSet<Integer> confirmCodes = new HashSet<Integer>();

    static {
        codeSet.add("0");
        codeSet.add("39");
        codeSet.add("54");

        codeSet.add("160");
        codeSet.add("161");
        codeSet.add("162");
        codeSet.add("163");
        codeSet.add("77");

        codeSet.add("79");
        codeSet.add("149");

        codeSet.add("116");
        codeSet.add("117");
        codeSet.add("118");

        codeSet.add("126");
        codeSet.add("136");
        codeSet.add("222");

        smsChannelIds.add(79);
        smsChannelIds.add(80);
        smsChannelIds.add(149);

        smsChannelIds.add(116);
        smsChannelIds.add(118);
        smsChannelIds.add(117);

        payCodes.add(161);
        payCodes.add(162);
        payCodes.add(163);

        confirmCodes.add(161);
        confirmCodes.add(162);
        confirmCodes.add(163);
        confirmCodes.add(160);
        confirmCodes.add(222);
    }

    public static boolean isKnownCode(String sdkTag) {
        return codeSet.contains(sdkTag);
    }
}
