/*
 * Holds the game's SDK settings in one object that only the nested Builder can create, since the
 * constructor is private. Each Builder setter writes straight into the single instance the Builder
 * owns and returns the Builder for chaining. build hands back that same instance, not a copy, so
 * calling a setter after build still changes the config already returned. Any field left unset
 * keeps its default: logo style one, window on the left, and false, zero or null for the rest.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The game's settings for the SDK, built once and handed to OperateCenter.setConfig.
 */
public class OperateCenterConfig {

    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    private Context appContext;
    private String gameKey;
    private boolean debugEnabled;
    private int orientation;
    private boolean supportExcess;
    /**
     * These defaults apply when the matching Builder setter is never called.
     */
    private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
    private boolean smEnabled;

    private OperateCenterConfig() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    /** The login screens follow the game's orientation. */
    public int getLoginOrientation() {
        return orientation;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public PopLogoStyle getPopLogoStyle() {
        return popLogoStyle;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isSMEnabled() {
        return smEnabled;
    }

    public static class Builder {
        /**
         * This is the one config that every setter writes into, and build returns it as is.
         */
        private final OperateCenterConfig config = new OperateCenterConfig();

        public Builder(Context context) {
            // Only the application Context is kept, not the Context passed in. That Context must
            // be non-null, because getApplicationContext is called on it here.
            config.appContext = context.getApplicationContext();
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debug) {
            config.debugEnabled = debug;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            config.supportExcess = supportExcess;
            return this;
        }

        /**
         * A null style is stored as given and replaces the POPLOGOSTYLE_ONE default.
         */
        public Builder setPopLogoStyle(PopLogoStyle style) {
            config.popLogoStyle = style;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            config.popWinPosition = position;
            return this;
        }

        public Builder setSMEnable(boolean enable) {
            config.smEnabled = enable;
            return this;
        }

        public OperateCenterConfig build() {
            return config;
        }
    }
}
