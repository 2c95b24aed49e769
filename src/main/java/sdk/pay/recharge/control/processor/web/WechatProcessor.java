package sdk.pay.recharge.control.processor.web;

/**
 * The processor of WechatPay, whose results come from its page's own listener.
 */
public class WechatProcessor extends WebProcessor {
}
