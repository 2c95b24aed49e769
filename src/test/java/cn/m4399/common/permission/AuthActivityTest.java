/*
 * Follows AuthActivity when a required permission is refused at once. The request goes through
 * SdkContext's permission checker, which starts AuthActivity. The refusal shows a dialog whose
 * confirm button leads through a second dialog to the app-details settings screen. The same
 * dialog's cancel button then reports onPermanentlyDenied and finishes the activity.
 */
package cn.m4399.common.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.net.SdkContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * Finds the button by its resource name in the dialog's package, clicks it and runs the main
     * looper so the work the click posts is done before the next assert.
     */
    private static void click(Dialog dialog, String id) {
        dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", dialog.getContext().getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void instantDenialOfRequiredPermissionOffersSettingsThenRejects() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The checker and its dialogs need the SDK context, so it is set before the request.
        SdkContext.getInstance().setContext(game);
        final List<String> outcome = new ArrayList<>();
        SdkContext.getInstance().getPermissionChecker().requestPermissionWithCallback(game, new PermissionCallback() {
            @Override
            public void onGranted() {
                outcome.add("granted");
            }

            @Override
            public void onDenied() {
                outcome.add("denied");
            }

            @Override
            public void onPermanentlyDenied() {
                outcome.add("permanently denied");
            }
        }, "storage", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent request = shadowOf(game).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();

        // Denied at once: the system no longer prompts, so only the settings can grant it.
        auth.onRequestPermissionsResult(0, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog is kept because the confirm click shows another, and the cancel click
        // later goes back to this first one.
        Dialog deny = ShadowDialog.getLatestDialog();
        click(deny, "alert_sure");
        click(ShadowDialog.getLatestDialog(), "alert_sure");
        // Confirming on the second dialog starts the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(auth).getNextStartedActivity().getAction());

        click(deny, "alert_cancel");
        // Only the permanent-denial callback runs; neither onGranted nor onDenied is called.
        assertEquals(Collections.singletonList("permanently denied"), outcome);
        assertTrue(auth.isFinishing());
    }
}
