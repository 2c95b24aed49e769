package cn.m4399.operate.model;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.CustomerWindowApi;
import cn.m4399.operate.ui.widget.ContactServiceDialog;
import cn.m4399.operate.ui.widget.WapDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One entry of the floating assistant's menu, from the server's operate_config ("key", and "url"
 * for a web page). Its name and icon are the resources m4399_ope_assist_KEY and
 * m4399_ope_assist_KEY_icon.
 */
public class AssistItem extends IndexItem {

    /**
     * parse() accepts only these keys. Any key without its own branch in open(), "gift" included,
     * opens its url as a web page.
     */
    private static final List<String> KEYS = Arrays.asList("forum", "service", "screenshot", "gift");

    private final String key;
    private final String url;

    private AssistItem(String key, String url) {
        // E.g. key "forum" gives "m4399_ope_assist_forum" and "m4399_ope_assist_forum_icon".
        super("m4399_ope_assist_" + key, "m4399_ope_assist_" + key + "_icon");
        this.key = key;
        this.url = url;
    }

    /** Null for a missing entry, or a key the SDK has no page for. */
    public static AssistItem parse(JSONObject jo) {
        if (jo == null || !KEYS.contains(jo.optString("key"))) {
            return null;
        }
        // The url is "" when the entry has none.
        return new AssistItem(jo.optString("key"), jo.optString("url"));
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    /** Opens the item's page over the game's activity. */
    public void open(final Activity activity) {
        if ("forum".equals(key)) {
            OperateCenter.getInstance().showGameForum(activity);
        } else if ("service".equals(key)) {
            // The dialog appears only once the customer window info arrives, over the activity
            // captured here.
            CustomerWindowApi.fetchCustomerWindow(new CustomerWindowApi.CustomerWindowCallback() {
                @Override
                public void onCustomerWindow(ContactInfo contactInfo) {
                    new ContactServiceDialog(activity, contactInfo).show();
                }
            });
        } else if ("screenshot".equals(key)) {
            // The screenshot goes through AuthActivity, flagged by the "screenshot_request" extra.
            activity.startActivity(new Intent(activity, AuthActivity.class).putExtra("screenshot_request", true));
        } else {
            new WapDialog(activity, url).show();
        }
    }

    @Override
    public String toString() {
        return "AssistItem{key='" + key + "', url='" + url + "'}";
    }
}
