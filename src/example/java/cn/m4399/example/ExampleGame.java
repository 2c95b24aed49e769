/*
 * Drives the SDK through a fixed chain that starts when the activity is created. onCreate builds
 * the config and hands it to the shared OperateCenter, then calls init. Each listener moves to the
 * next step only on success: a successful init leads to login, and a successful login leads to a
 * recharge. Every callback goes through print, which writes the answer to standard output and
 * keeps it in lastAnswer so that other code can poll for it.
 */
package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

/**
 * An example game: the host's part of the SDK. It sets the config and calls init; on a successful
 * init it calls login, on a successful login it calls recharge, and it prints each listener's answer.
 */
public class ExampleGame extends Activity {

    /** The game key the server stand-in knows. */
    public static final String GAME_KEY = "115716";

    /** The listener answer printed last. */
    public volatile String lastAnswer;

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
        // The config is set on the shared instance before init is called, so init sees this game
        // key and these display options.
        center.setConfig(config);
        System.out.println("OperateCenter " + OperateCenter.getVersion() + " init...");
        center.init(this, initListener);
    }

    /**
     * The listeners are field initialisers, so they are built when the activity is constructed,
     * before onCreate passes initListener to init.
     */
    final OperateCenter.OnInitGloabListener initListener = new OperateCenter.OnInitGloabListener() {
        @Override
        public void onInitFinished(boolean isSucc, User user) {
            print("onInitFinished(" + isSucc + ", " + user + ")");
            if (isSucc) {
                // loginListener is declared below this listener, but it is read only when this
                // callback runs, after construction, so it is already set.
                OperateCenter.getInstance().login(ExampleGame.this, loginListener);
            }
        }

        // Logout and account-switch answers are only printed; they start no further step.
        @Override
        public void onUserAccountLogout(boolean isSucc) {
            print("onUserAccountLogout(" + isSucc + ")");
        }

        @Override
        public void onSwitchUserAccountFinished(boolean isSucc, User user) {
            print("onSwitchUserAccountFinished(" + isSucc + ", " + user + ")");
        }
    };

    final OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean isSuccess, int code, User user) {
            print("onLoginFinished(" + isSuccess + ", " + code + ", " + user + ")");
            if (isSuccess) {
                // The recharge call passes the literal arguments 10, "S1" and "Hero" along with
                // rechargeListener.
                OperateCenter.getInstance().recharge(ExampleGame.this, 10, "S1", "Hero", rechargeListener);
            }
        }
    };

    final OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean isSuccess, int code, String msg) {
            print("onRechargeFinished(" + isSuccess + ", " + code + ", " + msg + ")");
        }
    };

    private void print(String answer) {
        System.out.println(answer);
        // lastAnswer is volatile, so a thread polling it sees the latest answer written here.
        lastAnswer = answer;
    }
}
