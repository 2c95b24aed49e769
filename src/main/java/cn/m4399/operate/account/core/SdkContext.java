/*
 * Keeps the one-key module's Options in a static field that init replaces wholesale. Every getter
 * reads that field and falls back when it, or the part it needs, is missing. The Context falls
 * back to the main SDK context's app context, debug falls back to false, and the SDK name falls
 * back to "OneKeyLogin", so the getters work before init. Options cannot change once built, and
 * their Builder keeps only the application Context.
 */
package cn.m4399.operate.account.core;

import android.content.Context;

/**
 * The one-key module's static context. Its Context is the one handed to init, which the SDK takes
 * from the main {@link cn.m4399.operate.net.SdkContext}; before init it is the main one's.
 */
public final class SdkContext {
    private static Options options;

    private SdkContext() {
    }

    public static void init(Options options) {
        SdkContext.options = options;
    }

    public static Context getContext() {
        // Also falls back when init got Options built from a null Context, because the Builder
        // then stores null.
        if (options != null && options.context != null) {
            return options.context;
        }
        return cn.m4399.operate.net.SdkContext.getInstance().getAppContext();
    }

    public static boolean isDebug() {
        return options != null && options.debuggable;
    }

    static String getSdkName() {
        return options != null && options.sdkName != null ? options.sdkName : "OneKeyLogin";
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Only formats the string with the default locale; no Context or resource is involved, unlike
     * the resource-id overload above.
     */
    public static String getString(String format, Object... args) {
        return String.format(format, args);
    }

    public static final class Options {
        final Context context;
        final boolean debuggable;
        final String sdkName;

        private Options(Builder builder) {
            this.context = builder.context;
            this.debuggable = builder.debuggable;
            this.sdkName = builder.sdkName;
        }

        public static final class Builder {
            private final Context context;
            private String appId;
            private boolean debuggable;
            private String sdkName;

            public Builder(Context context) {
                // A null Context is allowed and leaves context null, which getContext then treats
                // as unset.
                this.context = context == null ? null : context.getApplicationContext();
            }

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setDebuggable(boolean debuggable) {
                this.debuggable = debuggable;
                return this;
            }

            public Builder setSdkName(String sdkName) {
                this.sdkName = sdkName;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }
}
