/*
 * Holds the under-age notice text: a title, a body and two buttons. Every field starts at "" or an
 * empty NamedItem, so the getters return usable values even when the server sends no text.
 */
package cn.m4399.operate.nameauth;

import org.json.JSONObject;

/**
 * 未成年人提示文本：标签结果中该标签键下的标题、内容和两个按钮
 */
public class UnderAgeText {
    private String title = "";
    private String content = "";
    private NamedItem cancelButton = new NamedItem();
    private NamedItem confirmButton = new NamedItem();

    /**
     * json must not be null, because optJSONObject is called on it directly.
     */
    public UnderAgeText parse(JSONObject json, String key) {
        JSONObject texts = json.optJSONObject(key);
        if (texts == null) {
            // A missing key leaves the current values in place and still returns this, so callers
            // can chain.
            return this;
        }
        // When the key is present, all four fields are replaced; a missing title or content
        // becomes "".
        title = texts.optString("title");
        content = texts.optString("content");
        cancelButton = new NamedItem().parse(texts.optJSONObject("btn_cancel"));
        confirmButton = new NamedItem().parse(texts.optJSONObject("btn_ok"));
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NamedItem getCancelButton() {
        return cancelButton;
    }

    public NamedItem getConfirmButton() {
        return confirmButton;
    }
}
