/*
 * Holds the labels, placeholders and button texts of the real-name verification screen, filled
 * from the result object of the label endpoint. parse reads plain strings with optString, so
 * missing keys become empty strings, and it passes nested blocks to TipsText and NamedItem. parse
 * returns this, letting NameAuthLoader create and fill an instance in one expression.
 */
package cn.m4399.operate.nameauth;

import org.json.JSONObject;

/**
 * 名称验证界面标签文本
 */

public class NameAuthText {
    private String title;
    private String lawContent;
    private String labelName;
    private String labelIdcard;
    private TipsText demoTips;
    private TipsText inputNamePlaceholder;
    private TipsText inputIdcardPlaceholder;
    private NamedItem btnOk;
    private NamedItem btnCancel;

    /**
     * json must not be null. If a nested block is missing, its TipsText or NamedItem object still
     * exists but its fields stay null.
     */
    public NameAuthText parse(JSONObject json) {
        title = json.optString("title");
        lawContent = json.optString("law_content");
        labelName = json.optString("label_name");
        labelIdcard = json.optString("label_idcard");
        demoTips = new TipsText().parse(json.optJSONObject("demo_tips"));
        inputNamePlaceholder = new TipsText().parse(json.optJSONObject("input_name_placeholder"));
        inputIdcardPlaceholder = new TipsText().parse(json.optJSONObject("input_idcard_placeholder"));
        btnCancel = new NamedItem().parse(json.optJSONObject("btn_cancel"));
        btnOk = new NamedItem().parse(json.optJSONObject("btn_ok"));
        return this;
    }

    public NamedItem getBtnOk() {
        return btnOk;
    }

    public TipsText getDemoTips() {
        return demoTips;
    }

    public TipsText getInputIdcardPlaceholder() {
        return inputIdcardPlaceholder;
    }

    public TipsText getInputNamePlaceholder() {
        return inputNamePlaceholder;
    }

    public String getLabelIdcard() {
        return labelIdcard;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getLawContent() {
        return lawContent;
    }

    public String getTitle() {
        return title;
    }

    public NamedItem getBtnCancel() {
        return btnCancel;
    }

    /**
     * Text for one input or hint area, read from a nested block of the same screen JSON.
     */
    public static class TipsText {
        private String add;
        private String update;
        private String demoRealname;
        private String demoIdcard;

        public TipsText parse(JSONObject json) {
            // A missing block returns a new empty TipsText instead of this, so all four getters
            // return null for it.
            if (json == null) {
                return new TipsText();
            }
            add = json.optString("add");
            update = json.optString("update");
            demoRealname = json.optString("demo_realname");
            demoIdcard = json.optString("demo_idcard");
            return this;
        }

        public String getDemoIdcard() {
            return demoIdcard;
        }

        public String getDemoRealname() {
            return demoRealname;
        }

        public String getUpdate() {
            return update;
        }

        public String getAdd() {
            return add;
        }

    }
}
