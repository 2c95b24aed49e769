package cn.m4399.recharge.control.payimpl.webpay;

/**
 * The pay web page of WechatPay: NormalPayWebDialog for a payment that is not by card.
 */
public class GlassPayWebDialog extends NormalPayWebDialog {

    public static GlassPayWebDialog newInstance(String url) {
        GlassPayWebDialog dialog = new GlassPayWebDialog();
        // Same as the card dialog but with the card flag off.
        dialog.setArguments(NormalPayWebDialog.newInstance(false, url, 0).getArguments());
        return dialog;
    }
}
