package cn.m4399.example;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the server stand-in; the game prints each
 * listener's answer. The player's part is the least the calls need: signing in on the web login
 * page and closing the recharge screen. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            // Set before the game is built, because the game calls init in its onCreate.
            ApiUrls.setBaseUrl(server.baseUrl());
            // The game's package is installed signed, as on a device (the login checks it).
            Host.signPackage(RuntimeEnvironment.getApplication());
            final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();

            // getNextStartedActivity is null until the game starts one, so await keeps waiting;
            // the first activity started is the login page.
            Intent login = Host.await(() -> shadowOf(game).getNextStartedActivity());
            System.out.println("web login page: " + login.getStringExtra("login_url"));
            Activity page = Host.openLoginPage(login);
            Host.signInOnPage(page, "demo", "123456");

            // The next activity started after the sign-in is taken as the recharge screen.
            Intent recharge = Host.await(() -> shadowOf(game).getNextStartedActivity());
            RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, recharge).setup().get();
            RadioGroup channels = screen.findViewById(R.id.channel_list);
            StringBuilder names = new StringBuilder("recharge screen channels:");
            for (int i = 0; i < channels.getChildCount(); i++) {
                names.append(' ').append(((RadioButton) channels.getChildAt(i)).getText());
            }
            System.out.println(names);
            // Closing the screen is what brings the onRechargeFinished answer.
            screen.findViewById(R.id.close).performClick();
            // lastAnswer already holds the login answer here, so startsWith never meets a null.
            Host.await(() -> game.lastAnswer.startsWith("onRechargeFinished"));

            OperateCenter.getInstance().logout();
            Host.await(() -> game.lastAnswer.startsWith("onUserAccountLogout"));
        } finally {
            // The game ends: the SDK stops its data collection before the stand-in goes away.
            OperateCenter.getInstance().destroy();
            // Inside finally, so the server stops even when an await throws.
            server.stop();
        }
    }
}
