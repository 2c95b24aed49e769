package sdk.pay.recharge.control.processor.web;

/**
 * The processor of the card payments (CardPay): the order's state, as for every web payment.
 */
public class CardProcessor extends WebProcessor {
}
