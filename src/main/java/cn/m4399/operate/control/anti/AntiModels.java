/*
 * Parses the server's anti-addiction answer into plain holders that their constructors fill once:
 * Rules splits one response into the first popup, a map of follow-up popups by key, the play-time
 * rule with its reminder bubbles, and the time-up dialog. Fields are read with JSONObject's opt
 * methods, so a missing key inside a present object yields an empty string, false, 0 or an empty
 * collection rather than an exception.
 */
package cn.m4399.operate.control.anti;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The anti-addiction rules the server hands out: popups, the time-up dialog, the play-time rule and
 * its reminder bubbles.
 */
final class AntiModels {

    /**
     * Only a namespace for the nested holders; never instantiated.
     */
    private AntiModels() {
    }

    static class BubbleInfo {
        private final String message;

        BubbleInfo(String message) {
            this.message = message;
        }

        String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "BubbleInfo{" + message + "}";
        }
    }

    /** A button and the action key it runs (see {@link PopupAction#fromKey(String)}). */
    static class ButtonInfo {
        final String name;
        final String action;
        /** For the new_popups action: the key of the popup to show next. */
        final String target;

        /**
         * An absent name, action or target key gives an empty string, which then matches no popup
         * key.
         */
        ButtonInfo(JSONObject jo) {
            name = jo.optString("name");
            action = jo.optString("action");
            target = jo.optString("target");
        }
    }

    static class DialogInfo {
        final String title;
        final String content;
        final List<ButtonInfo> buttons = new ArrayList<>();
        private final boolean firstInstallOnly;

        DialogInfo(JSONObject jo) {
            title = jo.optString("title");
            content = jo.optString("content");
            firstInstallOnly = jo.optBoolean("first_install_only");
            JSONArray array = jo.optJSONArray("buttons");
            // A missing buttons array leaves the list empty, because the array != null test in the
            // loop condition stops it before the first pass.
            for (int i = 0; array != null && i < array.length(); i++) {
                buttons.add(new ButtonInfo(array.optJSONObject(i)));
            }
        }

        boolean isFirstInstallOnly() {
            return firstInstallOnly;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + title + "}";
        }
    }

    /**
     * Same fields as DialogInfo; the separate type lets DefaultPopupView's NEW_POPUPS branch tell
     * a popup from other map values with instanceof.
     */
    static class PopupInfo extends DialogInfo {
        PopupInfo(JSONObject jo) {
            super(jo);
        }

        /** The popups a new_popups button may open, by key. */
        static Map<String, Object> parseAll(JSONObject jo) {
            Map<String, Object> popups = new HashMap<>();
            // A missing popups object gives an empty map, so lookups by target just return null.
            if (jo != null) {
                for (java.util.Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values are typed Object, but this method stores only PopupInfo.
                    popups.put(key, new PopupInfo(jo.optJSONObject(key)));
                }
            }
            return popups;
        }
    }

    /** The day's play-time limit in seconds and the bubbles shown when that many seconds remain. */
    static class DialogRule {
        final int limit;
        private final int[] times;
        private final Map<Integer, BubbleInfo> bubbles = new HashMap<>();

        /**
         * times keeps the reminder seconds in server order and bubbles maps each to its message;
         * two reminders with the same time stay twice in times, but only the later message
         * survives in the map.
         */
        DialogRule(JSONObject jo) {
            limit = jo.optInt("limit");
            JSONArray array = jo.optJSONArray("reminders");
            // An absent reminders array gives a zero-length times array, so the rule has a limit
            // but no bubbles.
            times = new int[array == null ? 0 : array.length()];
            for (int i = 0; i < times.length; i++) {
                JSONObject reminder = array.optJSONObject(i);
                times[i] = reminder.optInt("time");
                bubbles.put(times[i], new BubbleInfo(reminder.optString("message")));
            }
        }

        int[] times() {
            return times;
        }

        /**
         * Returns null for a time that no reminder names.
         */
        BubbleInfo bubbleAt(int time) {
            return bubbles.get(time);
        }
    }

    /** One answer of the rules endpoint. */
    static class Rules {
        final int interval;
        final PopupInfo popup;
        final Map<String, Object> popups;
        final DialogRule rule;
        final DialogInfo dialog;

        Rules(JSONObject jo) {
            // Defaults to 60 seconds and is floored at 5: an answer of 2, 0 or a negative number
            // gives 5, and an absent key gives 60.
            interval = Math.max(jo.optInt("interval", 60), 5);
            // popup, rule and dialog stay null when their key is absent; AntiTimer tests each for
            // null before use.
            popup = jo.has("popup") ? new PopupInfo(jo.optJSONObject("popup")) : null;
            popups = PopupInfo.parseAll(jo.optJSONObject("popups"));
            rule = jo.has("rule") ? new DialogRule(jo.optJSONObject("rule")) : null;
            dialog = jo.has("dialog") ? new DialogInfo(jo.optJSONObject("dialog")) : null;
        }
    }
}
