package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

/**
 * An example game: the host's part of the SDK. It sets the config, calls init and prints what each
 * of the SDK's init listeners gets.
 */
public class ExampleGame extends Activity {

    /** The game key the server stand-in knows. */
    public static final String GAME_KEY = "115716";

    /** Set once onInitFinished has been called. */
    public volatile Boolean initResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateCenterConfig config = new OperateCenterConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setDebugEnabled(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setSupportExcess(true)
                .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
                .build();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(config);
        System.out.println("OperateCenter " + OperateCenter.getVersion() + " init...");
        center.init(this, listener);
    }

    /** What the game does with the SDK's init answers: prints them. */
    final OperateCenter.OnInitGloabListener listener = new OperateCenter.OnInitGloabListener() {
        @Override
        public void onInitFinished(boolean isSucc, User user) {
            System.out.println("onInitFinished(" + isSucc + ", " + user + ")");
            initResult = isSucc;
        }

        @Override
        public void onUserAccountLogout(boolean isSucc) {
            System.out.println("onUserAccountLogout(" + isSucc + ")");
        }

        @Override
        public void onSwitchUserAccountFinished(boolean isSucc, User user) {
            System.out.println("onSwitchUserAccountFinished(" + isSucc + ", " + user + ")");
        }
    };
}
