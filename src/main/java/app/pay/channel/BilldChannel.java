package app.pay.channel;

import android.support.v4.app.FragmentActivity;

import app.recharge.channel.PayChannel;

/**
 * The SMS billing channel (80): like SmsChannel, it sends the order's message to the number the
 * server gives, once SEND_SMS is granted.
 */
public class BilldChannel extends SmsChannel {

    public BilldChannel(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    public static class BilldChannelFactory implements ChannelFactory {
        @Override
        public PayChannel createChannel(FragmentActivity activity, int payId) {
            return new BilldChannel(activity, payId);
        }
    }
}
