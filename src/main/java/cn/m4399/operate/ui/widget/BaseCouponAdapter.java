/*
 * A base adapter over a coupon list that subclasses must fill in. An item's position doubles as
 * its id.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.m4399.recharge.model.Coupon;

import java.util.List;

/**
 * A list of coupons; subclasses draw each one.
 */
public abstract class BaseCouponAdapter extends BaseAdapter {
    protected Context context;
    /**
     * Must be set before the list asks for getCount, which reads its size directly.
     */
    protected List<Coupon> coupons;

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Coupon getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }
}
