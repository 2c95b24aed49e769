package cn.m4399.recharge.control.payimpl.webpay;

/**
 * The pay web page of the card channels: NormalPayWebDialog for a card payment.
 */
public class CardPayWebDialog extends NormalPayWebDialog {

    public static CardPayWebDialog newInstance(String url) {
        CardPayWebDialog dialog = new CardPayWebDialog();
        // The arguments come from the parent's factory with the card flag set.
        dialog.setArguments(NormalPayWebDialog.newInstance(true, url, 0).getArguments());
        return dialog;
    }
}
