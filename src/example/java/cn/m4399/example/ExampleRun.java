package cn.m4399.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the server stand-in and prints each listener's
 * result. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            ApiUrls.setBaseUrl(server.baseUrl());
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            idleUntil(game);
            System.out.println("getResultMsg(-153) = " + OperateCenter.getResultMsg(-153));
            // Each area's demo: one line each.
            AccountDemo.run(game, server);
            UiDemo.run(game, server);
            PayDemo.run(game, server);
            UpdateDemo.run(game, server);
            AntiDemo.run(game, server);
            ChannelDemo.run(game, server);
            OnekeyDemo.run(game, server);
            FacadeDemo.run(game, server);
            // Last: it restarts the SDK (init again) with an older SDK's stored token.
            CollectDemo.run(game, server);
        } finally {
            // The game ends: the SDK stops its data collection before the stand-in goes away.
            OperateCenter.getInstance().destroy();
            server.stop();
        }
    }

    /** Lets the main looper run until the init answer has arrived (at most 10 s). */
    static void idleUntil(ExampleGame game) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (game.initResult == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (game.initResult == null) {
            System.out.println("onInitFinished: no answer (the init environment failed)");
        }
    }
}
