/*
 * Renders the anti-addiction requests on screen: bubbles become toasts, while the time-up dialog
 * and popups become non-cancelable alert dialogs on SdkContext's current activity. Every dialog it
 * opens is tracked in shown so dismissAll can close them together. A button click drops its dialog
 * from that list, then its action either releases the listener (exit, account switch), opens a
 * follow-up popup or the personal info form, or calls listener.checkWatch so the play-time rule
 * goes on.
 */
package cn.m4399.operate.control.anti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.PersonalInfoApi;
import cn.m4399.operate.model.PersonalInfo;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows bubbles as toasts and dialogs and popups as alert dialogs over the current activity; each
 * button runs its {@link PopupAction}.
 */
class DefaultPopupView implements PopupView {

    /**
     * Gets release before exit or account switch, and checkWatch whenever a popup chain or the
     * info form ends.
     */
    private final AntiListener listener;
    /**
     * Every dialog currently open from this view; clicks and dismissAll remove entries.
     */
    private final List<Dialog> shown = new ArrayList<>();
    /**
     * The last time-up dialog, kept so repeated requests don't stack a second one; null when no
     * activity could show it.
     */
    private Dialog timeUpDialog;

    DefaultPopupView(AntiListener listener) {
        this.listener = listener;
    }

    @Override
    public void showBubble(AntiModels.BubbleInfo bubble) {
        ToastUtil.show(SdkContext.getInstance().getContext(), bubble.getMessage());
    }

    @Override
    public void showDialog(AntiModels.DialogInfo dialog) {
        // Each check while the limit stays used up asks again; one dialog stands at a time.
        if (timeUpDialog != null && timeUpDialog.isShowing()) {
            return;
        }
        // If show returns null because no activity is usable, the next request simply tries again.
        timeUpDialog = show(dialog, null);
    }

    @Override
    public void showPopup(AntiModels.PopupInfo popup, Map<String, Object> popups) {
        // Popups are not deduplicated; each call opens a new dialog.
        show(popup, popups);
    }

    @Override
    public void dismissAll() {
        for (Dialog dialog : shown) {
            dialog.dismiss();
        }
        shown.clear();
    }

    private Dialog show(AntiModels.DialogInfo info, final Map<String, Object> popups) {
        final Activity activity = SdkContext.getInstance().getCurrentActivity();
        // Without a live activity nothing is shown, nothing is added to shown, and null is
        // returned.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info.title)
                .setMessage(info.content)
                .setCancelable(false);
        // AlertDialog has three button slots, so index 0 goes to positive, 1 to negative, 2 to
        // neutral, and a fourth button is dropped.
        for (int i = 0; i < info.buttons.size() && i < 3; i++) {
            final AntiModels.ButtonInfo button = info.buttons.get(i);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removed before the action runs, so a dismissAll inside the action does not
                    // dismiss this dialog again.
                    shown.remove(dialog);
                    dialog.dismiss();
                    onAction(activity, button, popups);
                }
            };
            if (i == 0) {
                builder.setPositiveButton(button.name, onClick);
            } else if (i == 1) {
                builder.setNegativeButton(button.name, onClick);
            } else {
                builder.setNeutralButton(button.name, onClick);
            }
        }
        AlertDialog dialog = builder.create();
        shown.add(dialog);
        dialog.show();
        return dialog;
    }

    private void onAction(Activity activity, AntiModels.ButtonInfo button, Map<String, Object> popups) {
        switch (PopupAction.fromKey(button.action)) {
            // EXIT_GAME and SWITCH_ACCOUNT both release the listener and close every open dialog
            // first; the switch's login result is ignored.
            case EXIT_GAME:
                listener.release();
                dismissAll();
                activity.finish();
                break;
            case SWITCH_ACCOUNT:
                listener.release();
                dismissAll();
                OperateCenter.getInstance().switchAccount(activity, new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean isSuccess, int code, User user) {
                    }
                });
                break;
            case IMPROVE_INFO:
                showPersonalInfo(activity);
                break;
            case NEW_POPUPS:
                // A target with no matching popup, or no map at all, falls back to checkWatch:
                // target "b" when only "a" is in the map resumes the rule.
                Object next = popups == null ? null : popups.get(button.target);
                if (next instanceof AntiModels.PopupInfo) {
                    showPopup((AntiModels.PopupInfo) next, popups);
                } else {
                    listener.checkWatch();
                }
                break;
            default:
                // Any other action resumes the play-time rule.
                listener.checkWatch();
                break;
        }
    }

    /** The personal info form: reads the user's info, offers the editable rows, submits them. */
    private void showPersonalInfo(final Activity activity) {
        final PersonalInfoApi api = new PersonalInfoApi();
        api.getPersonalInfo(activity, new PersonalInfoApi.PersonalInfoCallback() {
            @Override
            public void onInfoResult(boolean isSuccess, String desc, PersonalInfo info) {
                // On a read failure the error text is toasted and the rule resumes without a form.
                if (!isSuccess) {
                    ToastUtil.show(activity, desc);
                    listener.checkWatch();
                    return;
                }
                // Four rows are built in this order: nickname, real name, QQ, phone, each
                // prefilled with the stored value.
                LinearLayout form = new LinearLayout(activity);
                form.setOrientation(LinearLayout.VERTICAL);
                final CommonEditView nickname = row(form);
                nickname.setNicknameMode();
                nickname.setTextContent(info.getNickname());
                final CommonEditView realname = row(form);
                realname.setRealNameMode();
                realname.setTextContent(info.getRealname());
                final CommonEditView qq = row(form);
                qq.setQqMode();
                qq.setTextContent(info.getQq());
                final CommonEditView phone = row(form);
                phone.setPhoneMode();
                phone.setTextContent(info.getPhone());
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setView(form)
                        .setCancelable(false)
                        .setPositiveButton(ResUtil.getString("m4399_ope_anti_submit"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button also closes the dialog, hence the removal;
                                // the rule resumes only after the submit answer, whether it
                                // succeeded or not.
                                shown.remove(dialog);
                                RequestParams params = new RequestParams();
                                // Only real name, QQ and phone are sent, each trimmed of
                                // surrounding spaces.
                                params.put("realname", realname.getContent().trim());
                                params.put("qq", qq.getContent().trim());
                                params.put("phone", phone.getContent().trim());
                                api.submitPersonalInfo(params, new PersonalInfoApi.SubmitInfoCallback() {
                                    @Override
                                    public void onSubmitResult(boolean isSuccess, String desc) {
                                        // Success shows a fixed local message, failure the
                                        // server's description.
                                        ToastUtil.show(activity, isSuccess
                                                ? ResUtil.getString("m4399_ope_anti_submit_success") : desc);
                                        listener.checkWatch();
                                    }
                                });
                            }
                        })
                        .create();
                shown.add(dialog);
                dialog.show();
            }
        });
    }

    /**
     * Adds a fresh edit row to the form and returns it for configuring.
     */
    private static CommonEditView row(LinearLayout form) {
        CommonEditView row = new CommonEditView(form.getContext(), null);
        form.addView(row);
        return row;
    }
}
