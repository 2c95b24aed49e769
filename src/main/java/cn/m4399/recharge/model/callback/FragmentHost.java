package cn.m4399.recharge.model.callback;

import android.support.v4.app.Fragment;

/**
 * The screen that shows a pay channel's pages (RechargeActivity).
 */
public interface FragmentHost {
    /**
     * Stacks the page over the current one, keeping it on the back stack.
     */
    void push(Fragment fragment, int payId);

    /**
     * Swaps the current page for this one.
     */
    void replace(Fragment fragment, int payId);
}
