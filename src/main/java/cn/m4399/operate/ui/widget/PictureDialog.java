/*
 * Static helpers that show a dialog with an image and HTML text, where the text is a format string
 * whose placeholder becomes the current game's name. The two shorter methods fill in a default
 * title, turn off dismissal by touching outside, and for downloads set fixed button labels. Both
 * then delegate to showPictureDialogWithOptions, which builds the view and the BaseDialog. Button
 * choices are reported through ResultCallback.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * 带图弹窗
 */
public class PictureDialog {

    public static void showPictureDialog(Context context, @DrawableRes int image,
                                         String content, String okText, String cancelText, final ResultCallback callback) {
        // Uses the default title, passes false for touchOutside and sets no dismiss listener.
        showPictureDialogWithOptions(context,
                ResUtil.getString("m4399_ope_pop_title"), false, image, content,
                okText, cancelText, callback, null);
    }

    public static void showPictureDialogWithOptions(Context context, String title, boolean touchOutside,
                                                    @DrawableRes int image, String content, String okText, String cancelText, final ResultCallback callback,
                                                    DialogInterface.OnDismissListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_ope_dialog_contain_picture"), null);
        // If the layout or either view is missing, the method returns without showing anything or
        // calling the callback.
        if (dialogView == null) {
            return;
        }
        ImageView dialogImage = dialogView.findViewById(ResUtil.getId("dialog_style_image"));
        TextView dialogContent = dialogView.findViewById(ResUtil.getId("dialog_style_content"));
        if (dialogImage == null || dialogContent == null) {
            return;
        }
        // content must be a non-null format string. Its first %s receives the game name wrapped in
        // 《》 inside a green font tag, so a name X shows as a green 《X》; without a placeholder the
        // name is dropped.
        String formatContent = String.format(content, "<font color='#74C956'>" + "《" + SdkContext.getInstance().getGameConfig().getGameName() + "》" + "</font>");
        Spanned html = Html.fromHtml(formatContent);
        // The picture is set as the view's background, not as its image content.
        dialogImage.setBackgroundResource(image);
        dialogContent.setText(html);

        BaseDialog.Builder builder = new BaseDialog.Builder(context);
        builder.setTitle(title, touchOutside)
                .setView(dialogView)
                .setLayoutSize(new Pair<Integer, Integer>(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports false and OK reports true, and both then dismiss; the
                        // callback may be null.
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        dialog.dismiss();
                    }
                });
        // Set only when given, so a null listener leaves the builder untouched.
        if (listener != null) {
            builder.setOnDismissListener(listener);
        }
        builder.create()
                .show();
    }

    public static void showDownloadDialog(Context context, @DrawableRes int image, String content,
                                          final ResultCallback callback) {
        // Same as showPictureDialog, with download and cancel labels taken from resources.
        showPictureDialog(context, image, content, ResUtil.getString("m4399_ope_to_download"), ResUtil.getString("m4399_ope_cancel"), callback);
    }

    /**
     * isOk is true for the positive button and false for the negative one.
     */
    public interface ResultCallback {
        void onResult(boolean isOk);
    }
}
