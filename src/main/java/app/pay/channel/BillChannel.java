package app.pay.channel;

import android.support.v4.app.FragmentActivity;

import app.recharge.channel.PayChannel;

/**
 * The SMS billing channel (80): like SmsChannel, it sends the order's message to the number the
 * server gives, once SEND_SMS is granted.
 */
public class BillChannel extends SmsChannel {

    public BillChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    /**
     * Creates a BillChannel for the given activity and payId, so a channel can be made without
     * naming its class.
     */
    public static class BillChannelFactory implements ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new BillChannel(activity, payId);
        }
    }
}
