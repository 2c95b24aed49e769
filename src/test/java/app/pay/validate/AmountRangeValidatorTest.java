/*
 * Checks AmountRangeValidator on channel 77, set up with amount_range "10-500" through
 * PayTypeRegistry.parseChannels. Each test fills an Order with an amount and expects validate to
 * accept it, or to refuse it with a toast that quotes the range.
 */
package app.pay.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.pay.config.PayTypeRegistry;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.Order;

/** The amount rule of a channel, with its text read by resource name from the aapt-built package. */
@RunWith(RobolectricTestRunner.class)
public class AmountRangeValidatorTest {
    private final AmountRangeValidator validator = new AmountRangeValidator();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkContext.getInstance().setContext(app);
        // Only channel 77 is given a range, which is why channel 39 counts as unknown.
        new PayTypeRegistry().parseChannels(new JSONObject()
                .put("77", new JSONObject().put("amount_range", "10-500")));
    }

    private Order order(String money) {
        Order order = Order.getInstance();
        order.setPayMoney(money);
        return order;
    }

    @Test
    public void boundsAreInclusive() {
        assertTrue(validator.validate(app, order("10"), 77));
        assertTrue(validator.validate(app, order("500"), 77));
        // No toast is shown when an amount is accepted.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideTheRangeIsRefusedWithTheChannelsRange() {
        assertFalse(validator.validate(app, order("501"), 77));
        // The toast is posted to the main looper, so the looper runs before the text is read; the
        // text quotes the configured "10-500".
        ShadowLooper.idleMainLooper();
        assertEquals("该渠道单笔金额范围为 10-500 元", ShadowToast.getTextOfLatestToast());

        assertFalse(validator.validate(app, order("9"), 77));
        // A value below the range and a non-numeric amount are refused as well.
        assertFalse(validator.validate(app, order("ten"), 77));
    }

    @Test
    public void unknownChannelIsRefused() {
        assertFalse(validator.validate(app, order("100"), 39));
    }
}
