/*
 * Maps numeric pay ids to channel factories in a static table filled when the class loads. create
 * looks up the id and asks its factory for a channel bound to the activity and that id, returning
 * null for ids that are not in the table. Several ids share one factory class, so a single channel
 * class can serve several pay types, and the id passed on tells them apart.
 */
package app.pay.factory;

import app.pay.channel.BillChannel;
import app.pay.channel.HPayChannel;
import app.pay.channel.SmsChannel;
import app.pay.config.Constants;
import app.recharge.channel.AlipayChannel;
import app.recharge.channel.PayChannel;
import app.recharge.channel.PayChannel.ChannelFactory;
import app.recharge.channel.QqWalletChannel;
import app.recharge.channel.YoubiChannel;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payimpl.webpay.CardPay;
import cn.m4399.recharge.control.payimpl.webpay.NormalPay;
import cn.m4399.recharge.control.payimpl.webpay.RegisterPhonePay;
import cn.m4399.recharge.control.payimpl.webpay.WechatPay;
import cn.m4399.recharge.utils.common.Logger;

public class PayChannelRegistry {
    /**
     * Keyed by pay id; putting an existing key replaces the entry, so if
     * Constants.PAY_METHOD_DIRECT_SMS equals another id below, the later put wins.
     */
    private static SparseArray<ChannelFactory> channelFactories = new SparseArray<>();

    static {
        channelFactories.put(0, new YoubiChannel.YoubiFactory());
        channelFactories.put(39, new QqWalletChannel.QqWalletFactory());

        channelFactories.put(54, new WechatPay.WechatPayFactory());
        // Card pay ids 160 to 163 and 222 match the rows in SerialValidator.SERIAL_RULES.
        channelFactories.put(160, new CardPay.CardPayFactory());
        channelFactories.put(161, new CardPay.CardPayFactory());
        channelFactories.put(162, new CardPay.CardPayFactory());
        channelFactories.put(163, new CardPay.CardPayFactory());

        channelFactories.put(76, new NormalPay.NormalPayFactory());
        channelFactories.put(77, new AlipayChannel.AlipayFactory());
        channelFactories.put(79, new SmsChannel.SmsChannelFactory());
        channelFactories.put(117, new HPayChannel.HPayChannelFactory());
        channelFactories.put(80,
            new BillChannel.BillChannelFactory());
        channelFactories.put(118, new HPayChannel.HPayChannelFactory());
        channelFactories.put(149,
            new RegisterPhonePay.RegisterPhonePayFactory());
        channelFactories.put(116, new HPayChannel.HPayChannelFactory());
        channelFactories.put(Constants.PAY_METHOD_DIRECT_SMS, new SmsChannel.SmsChannelFactory());
        channelFactories.put(222, new CardPay.CardPayFactory());

        channelFactories.put(126, new NormalPay.NormalPayFactory());
        channelFactories.put(136, new NormalPay.NormalPayFactory());
    }

    public static PayChannel create(FragmentActivity activity, int payId) {
        ChannelFactory factory = channelFactories.get(payId);
        if (factory == null) {
            Logger.debug("Impossible to crate PayImpl with id: %d", payId);
            // Callers must handle null for any unregistered id.
            return null;
        }

        // The id is passed through so a channel class shared by several ids knows which pay type
        // it serves.
        return factory.createChannel(activity, payId);
    }
}
