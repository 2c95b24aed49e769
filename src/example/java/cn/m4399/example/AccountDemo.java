package cn.m4399.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The account calls: login on the web page as a user the stand-in knows, the account queries,
 * phone binding, the forum pages, the quit prompt, logout and switch. The user's own part (typing
 * on the login page, closing pages) is done here as a player would.
 */
class AccountDemo {

    static void run(final Activity activity, StubServer server) throws Exception {
        final OperateCenter center = OperateCenter.getInstance();
        final String[] last = new String[1];
        OperateCenter.OnLoginFinishedListener listener = new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isSuccess, int code, User user) {
                last[0] = "onLoginFinished(" + isSuccess + ", " + code + ", " + user + ")";
                System.out.println(last[0]);
            }
        };

        // The game's package is installed signed, as on a device (the login checks it).
        Host.signPackage(activity);
        System.out.println("login as demo...");
        center.login(activity, listener);
        signIn(activity, last, "demo", "123456");
        User user = center.getCurrentAccount();
        System.out.println("uid=" + user.getUid() + ", name=" + user.getName() + ", isLogin=" + center.isLogin());
        System.out.println("getCacheAccounts = " + Arrays.toString(center.getCacheAccounts()));
        center.setServer("S1");
        System.out.println("setServer(S1)");

        final String[] answer = new String[1];
        center.checkBindPhoneState(new OperateCenter.OnCheckPhoneBindStateListener() {
            @Override
            public void onCheckPhoneBindState(int isBind, String phoneNum) {
                answer[0] = "onCheckPhoneBindState(" + isBind + ", " + phoneNum + ")";
            }
        });
        System.out.println(await(answer));
        answer[0] = null;
        center.bindPhone(activity, new OperateCenter.OnPhoneBindResultListener() {
            @Override
            public void onPhoneBindResult(int code, String msg) {
                answer[0] = "onPhoneBindResult(" + code + ", " + msg + ")";
            }
        });
        Dialog page = awaitDialog(null, WapDialog.class);
        System.out.println("bind page: " + Host.loadedUrl(page));
        Host.post(Host.loadedUrl(page), "state=" + SdkContext.getInstance().getAccount().getState() + "&phone=13800138000");
        page.dismiss();
        System.out.println(await(answer));

        center.showGameForum(activity);
        page = awaitDialog(page, WapDialog.class);
        System.out.println("showGameForum: " + Host.loadedUrl(page));
        page.dismiss();
        center.showGameCommentArea(activity);
        page = awaitDialog(page, WapDialog.class);
        System.out.println("showGameCommentArea: " + Host.loadedUrl(page));
        page.dismiss();
        center.showGameCircleDetail(activity, 42);
        page = awaitDialog(page, WapDialog.class);
        System.out.println("showGameCircleDetail(42): " + Host.loadedUrl(page));
        page.dismiss();

        center.shouldQuitGame(activity, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean isShouldQuit) {
                System.out.println("onQuitGame(" + isShouldQuit + ")");
            }
        });
        Dialog quit = awaitDialog(page, CommonAlertDialog.class);
        quit.findViewById(id(activity, "alert_cancel")).performClick();

        System.out.println("logout...");
        center.logout();
        Host.idleFor(500);
        System.out.println("isLogin=" + center.isLogin() + ", getCacheAccounts = " + Arrays.toString(center.getCacheAccounts()));

        System.out.println("login as demo again, then switch to player2...");
        center.login(activity, listener);
        signIn(activity, last, "demo", "123456");
        center.switchAccount(activity, listener);
        signIn(activity, last, "player2", "654321");
        Host.idleFor(200);
        System.out.println("uid=" + center.getCurrentAccount().getUid() + ", getCacheAccounts = "
                + Arrays.toString(center.getCacheAccounts()));
        System.out.println("removeCacheAccount(demo) = " + center.removeCacheAccount("demo")
                + ", getCacheAccounts = " + Arrays.toString(center.getCacheAccounts()));
    }

    /** Waits for the web login page, signs in on it, and waits for the login's answer. */
    private static void signIn(Activity activity, String[] last, String username, String password) throws Exception {
        last[0] = null;
        final Activity game = activity;
        Intent intent = Host.await(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(game).getNextStartedActivity();
            }
        });
        Activity page = Host.openLoginPage(intent);
        System.out.println("web login page: " + intent.getStringExtra("login_url"));
        if (Host.signInOnPage(page, username, password) != null) {
            await(last);
        }
    }

    /** Waits for a new dialog of the type to show (a loading dialog may come first). */
    private static Dialog awaitDialog(final Dialog previous, final Class<? extends Dialog> type) throws Exception {
        return Host.await(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return type.isInstance(d) && d != previous && d.isShowing() ? d : null;
            }
        });
    }

    private static int id(android.content.Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static String await(final String[] holder) throws Exception {
        return Host.await(new Callable<String>() {
            @Override
            public String call() {
                return holder[0];
            }
        });
    }
}
