/*
 * Builds the recharge screen around the shared Order singleton. onCreate finds the views, starts
 * the balance query, fills the channel radio group and the coupon list, and lists the order
 * records. The channel radio listener stores the chosen channel on the order, shows or hides the
 * card fields and redraws the amount text. pay() hands the order to a PayChannel made for that
 * channel, and the channel shows its pages through push and replace. The resultShown flag links
 * push and finish: once a page has been pushed, finish no longer reports a cancellation.
 */
package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.pay.config.PayChannelRegistry;
import app.pay.config.PayHistory;
import app.pay.validate.SerialValidator;
import app.recharge.GameConfig;
import app.recharge.RechargeController;
import app.recharge.channel.PayChannel;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CouponAdapter;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.model.callback.FragmentHost;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The recharge screen: the amount, the youbi balance, the channels that can take the amount (the
 * one in the "dId" extra chosen first), the card's number and password for a card channel, the
 * coupons, the pay button and the order records. A channel's pages show over it; leaving it before
 * any result reports the payment cancelled.
 */
public class RechargeActivity extends FragmentActivity implements FragmentHost {
    private Order order;
    private RadioGroup channelGroup;
    private TextView amountView;
    private EditText cardSerial;
    private EditText cardPassword;
    /**
     * Starts false; push and finish set it true. While it is false, finish reports a cancellation,
     * and because finish also sets it, later finish calls do not report again.
     */
    private boolean resultShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with SdkContext before any layout or view lookup runs.
        SdkContext.getInstance().setContext(this);
        setContentView(ResUtil.getLayoutId("m4399_rec_activity_recharge"));
        order = Order.getInstance();
        // Must be found before showChannels runs, because showChannels ends in showAmount, which
        // writes to this view.
        amountView = findViewById(ResUtil.getId("amount"));

        ((InquiryBar) findViewById(ResUtil.getId("youbi_balance"))).queryYoubiBalance(
                order.getUserId(), order.getToken(), GameConfig.getInstance().getUnion());

        // Found before showChannels because checking the first channel fires the checked-change
        // listener at once, and that listener sets the visibility of both card fields.
        cardSerial = findViewById(ResUtil.getId("card_serial"));
        cardPassword = findViewById(ResUtil.getId("card_password"));
        channelGroup = findViewById(ResUtil.getId("channel_list"));
        // The extra defaults to -1 when absent, and showChannels then checks the first usable
        // channel unless some channel lists that id.
        showChannels(getIntent().getIntExtra("dId", -1));

        ListView couponList = findViewById(ResUtil.getId("coupon_list"));
        couponList.setAdapter(new CouponAdapter(this, order.getCouponHelper().getCoupons()));
        couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the tapped position up in getCoupons() again, so it relies on that list
                // keeping the order the adapter shows.
                Coupon coupon = order.getCouponHelper().getCoupons().get(position);
                if (coupon.isAvailable()) {
                    boolean selected = coupon.getSerial().equals(order.getCouponHelper().getSelectedSerial());
                    // Tapping the coupon that is already selected stores "-3" in place of a
                    // serial; tapping any other available coupon selects it. Unavailable coupons
                    // are ignored.
                    order.getCouponHelper().setSelectedSerial(selected ? "-3" : coupon.getSerial());
                    showAmount();
                }
            }
        });

        ((Button) findViewById(ResUtil.getId("pay_button"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        findViewById(ResUtil.getId("close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRecords();
    }

    /** Lists the channels refreshChannelStatus leaves usable for the amount. */
    private void showChannels(int preferredId) {
        // The registry works from the amount as an int. A null result lists no channels, because
        // the loop condition checks for null.
        SparseArray<PayIco> channels = PayChannelRegistry.refreshChannelStatus(order.getPayMoneyInt());
        int checked = -1;
        for (int i = 0; channels != null && i < channels.size(); i++) {
            PayIco ico = channels.valueAt(i);
            if (ico.getSortIndex() < 0) {
                continue;
            }
            RadioButton button = new RadioButton(this);
            // The button id is the sdk id plus one, e.g. sdk id 5 gives button 6; the listener
            // subtracts one to get the sdk id back.
            button.setId(ico.getSdkId() + 1);
            button.setText(ico.sdkName);
            channelGroup.addView(button);
            // The first listed button is always taken, and a later one replaces it only if its
            // sdkIds hold preferredId. The result is the last channel that lists the id, or the
            // first channel if none does. For example, with channels A, B and C where only B lists
            // the id, B is checked.
            if (checked == -1 || ico.sdkIds.contains(preferredId)) {
                checked = button.getId();
            }
        }
        // Set before check() so the initial choice also passes through it and fills in the order's
        // channel and the card fields.
        channelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                order.setPayIco(PayChannelRegistry.findChannel(checkedId - 1));
                // Card fields show only for channels that isCard accepts; others hide them with
                // GONE, so they take no space.
                int cardFields = isCard(checkedId - 1) ? View.VISIBLE : View.GONE;
                cardSerial.setVisibility(cardFields);
                cardPassword.setVisibility(cardFields);
                showAmount();
            }
        });
        // With no usable channel nothing is checked, the order's channel stays as it was, and
        // pay() returns early if it is null.
        if (checked != -1) {
            channelGroup.check(checked);
        }
        showAmount();
    }

    private void showAmount() {
        String text = String.format(ResUtil.getString("m4399_rec_amount"), order.getPayMoney());
        // The actual amount after the coupon is added only when both a channel and a selected
        // coupon are set.
        if (order.getPayIco() != null && order.getSelectedCoupon() != null) {
            text += String.format(ResUtil.getString("m4399_rec_amount_actual"), order.getActualMoney());
        }
        amountView.setText(text);
    }

    private void pay() {
        // Without a chosen channel the pay button does nothing.
        if (order.getPayIco() == null) {
            return;
        }
        int payId = order.getPayIco().getSdkId();
        // Uses the registry in app.pay.factory, written out in full because the imported
        // PayChannelRegistry is the one in app.pay.config.
        PayChannel channel = app.pay.factory.PayChannelRegistry.create(this, payId);
        // When no channel can be made for the id, the tap does nothing.
        if (channel != null) {
            if (isCard(payId)) {
                // The card number goes in the pay extra and the password in the remark. They are
                // read only for card channels.
                order.setPayExtra(cardSerial.getText().toString());
                order.setRemark(cardPassword.getText().toString());
            }
            // The channel type is recorded before startPay, so it is already set when the channel
            // begins.
            PayHistory.setType(payId);
            channel.startPay(order, this);
        }
    }

    /** The card channels are the ones SerialValidator has card lengths for. */
    private static boolean isCard(int payId) {
        for (int[] rule : SerialValidator.SERIAL_RULES) {
            if (rule[0] == payId) {
                return true;
            }
        }
        return false;
    }

    private void showRecords() {
        LinearLayout records = findViewById(ResUtil.getId("record_list"));
        // Clears the old rows first, so that the repeated calls from push do not duplicate them.
        // Each row gets its position as it is added.
        records.removeAllViews();
        int row = 0;
        for (RechargeOrder record : SdkContext.getInstance().getOrderStore().getOrders()) {
            records.addView(new OrderRecordRow(this, record, row++));
        }
    }

    @Override
    public void push(Fragment fragment, int payId) {
        // After a channel shows a page, closing the screen no longer reports a cancellation.
        resultShown = true;
        // Adds the page on top with a back-stack entry and keeps the pages under it.
        getSupportFragmentManager().beginTransaction()
                .add(ResUtil.getId("fragment_container"), fragment).addToBackStack(null).commit();
        // Redraws the records after each pushed page.
        showRecords();
    }

    @Override
    public void replace(Fragment fragment, int payId) {
        // Swaps the current page without a back-stack entry and without touching resultShown.
        getSupportFragmentManager().beginTransaction()
                .replace(ResUtil.getId("fragment_container"), fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole screen, even when pages are on the back stack.
        finish();
    }

    @Override
    public void finish() {
        // Reports a cancellation only if no page was pushed and a listener is set; PayHistory is
        // re-enabled before the report.
        if (!resultShown && RechargeController.resultListener != null) {
            PayHistory.setEnabled(true);
            RechargeController.resultListener.onResult(false, PayResult.CANCELLED.getCode(),
                    PayResult.CANCELLED.getMessage());
        }
        // Set on every path, so the report above happens at most once per screen.
        resultShown = true;
        super.finish();
    }
}
