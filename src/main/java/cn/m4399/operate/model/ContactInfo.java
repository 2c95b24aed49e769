/*
 * Turns one customer-service JSON config into read-only fields: a title and tips text, label texts
 * and contact numbers with normal and vip variants, a telephone label and number, and two buttons.
 * Top-level string keys that are missing become empty strings. Each nested object key is handed to
 * its own small holder class, which copes with a missing object by itself.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class ContactInfo {
    // Prompt information of customer service.
    private String title;
    private String tips;

    // Customer service
    private CustomerLabel labelQq;
    private CustomerQq customerQq;
    private String labelTel;
    private String customerTel;

    // Buttons
    private ServiceButton copyButton;
    private ServiceButton callButton;

    /**
     * cfg must not be null, because its methods are called directly. optJSONObject yields null for
     * a missing or non-object key, and that null is what the nested constructors check for.
     */
    public ContactInfo(JSONObject cfg) {
        title = cfg.optString("title", "");
        tips = cfg.optString("tips", "");

        labelQq = new CustomerLabel(cfg.optJSONObject("label_customer_qq"));
        labelTel = cfg.optString("label_customer_tel", "");
        
        customerQq = new CustomerQq(cfg.optJSONObject("customer_qq"));
        customerTel = cfg.optString("customer_tel", "");

        copyButton = new ServiceButton(cfg.optJSONObject("btn_copy"));
        callButton = new ServiceButton(cfg.optJSONObject("btn_call"));
    }

    public ServiceButton getCallButton() {
        return callButton;
    }

    public ServiceButton getCopyButton() {
        return copyButton;
    }

    public CustomerQq getCustomerQq() {
        return customerQq;
    }

    public String getCustomerTel() {
        return customerTel;
    }

    public CustomerLabel getLabelQq() {
        return labelQq;
    }

    public String getLabelTel() {
        return labelTel;
    }

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

    public static class CustomerLabel {
        private String normalTxt;
        private String vipTxt;

        /**
         * With a null object both texts stay null instead of empty, so the getters can return
         * null. A present object with a missing key yields an empty string instead.
         */
        CustomerLabel(JSONObject object) {
            if (object == null) {
                return;
            }

            normalTxt = object.optString("normal_txt", "");
            vipTxt = object.optString("vip_txt", "");
        }

        public String getNormalTxt() {
            return normalTxt;
        }

        public String getVipTxt() {
            return vipTxt;
        }
    }

    public static class CustomerQq {
        private String normalQq;
        private String vipQq;

        /**
         * Same handling as CustomerLabel: both fields stay null when the object is absent, and
         * missing keys inside a present object become empty strings.
         */
        CustomerQq(JSONObject object) {
            if (object == null) {
                return;
            }
            
            normalQq = object.optString("normal_qq", "");
            vipQq = object.optString("vip_qq", "");
        }

        public String getNormalQq() {
            return normalQq;
        }

        public String getVipQq() {
            return vipQq;
        }
    }

    public static class ServiceButton {
        private String name;

        ServiceButton(JSONObject object) {
            if (object == null) {
                return;
            }

            name = object.optString("name", "");
            object.optString("func", "");
        }

        public String getName() {
            return name;
        }
    }
}
