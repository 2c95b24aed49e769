/*
 * Stand-in for the China Telecom one-key login SDK's page settings (the real SDK can't be had):
 * the login page's layout and the views the SDK binds in it.
 */
package cn.com.chinatelecom.account.sdk;

import android.view.View;

public class AuthPageConfig {
    final int layoutId;
    final int[] viewIds;

    private AuthPageConfig(Builder builder) {
        layoutId = builder.layoutId;
        viewIds = builder.viewIds;
    }

    public static class Builder {
        private int layoutId;
        private int[] viewIds = new int[0];

        public Builder setAuthActivityLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /** Return, phone, brand, login button, loading, login text, other way, checkbox, privacy. */
        public Builder setAuthActivityViewIds(int... viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int back, int progress, int webView) {
            return this;
        }

        public Builder setExtendView1(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setExtendView2(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setExtendView3(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
