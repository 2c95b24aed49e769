/*
 * Wraps the display name of one button from the label JSON. A missing block leaves the name null,
 * and a block without "name" gives an empty string.
 */
package cn.m4399.operate.nameauth;

import org.json.JSONObject;

/**
 * 标签文本的文字
 */

public class NamedItem {
    private String name;

    public NamedItem parse(JSONObject json) {
        if (json == null) {
            return this;
        }
        name = json.optString("name", "");
        // 无用字段
        json.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }
}
