package cn.m4399.recharge.control.payimpl.webpay;

/**
 * The pay web page of the card channels: NormalPayWebDialog for a card payment.
 */
public class CardlPayWebDialog extends NormalPayWebDialog {

    public static CardlPayWebDialog newInstance(String url) {
        CardlPayWebDialog dialog = new CardlPayWebDialog();
        dialog.setArguments(NormalPayWebDialog.newInstance(true, url, 0).getArguments());
        return dialog;
    }
}
