/*
 * Stand-in for the China Telecom one-key login SDK's view settings (the real SDK can't be had).
 * This stand-in shows no page of its own, so it keeps none of them.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthViewConfig {

    public static class Builder {
        public Builder setLogoView(int viewId, int drawable, int width, int height, boolean hidden, int offsetY) {
            return this;
        }

        public Builder setPrivacyTextView(int viewId, String text, int color, int sizeSp) {
            return this;
        }

        public Builder setCtAccountPrivacyProtocolLink(int start, int end, int color) {
            return this;
        }

        public Builder setDialogView(int viewId, int background, int color, int sizeSp) {
            return this;
        }

        public Builder setDialogPrivacyText(int viewId, String text, int color, int sizeSp) {
            return this;
        }

        public Builder setDialogCtAccountPrivacyProtocolLink(int start, int end, int color) {
            return this;
        }

        public Builder setDialogCustomPrivacyProtocolLink(int start, int end, int color, String url, String title) {
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig();
        }
    }
}
