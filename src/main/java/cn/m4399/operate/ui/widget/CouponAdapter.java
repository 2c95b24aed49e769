/*
 * Builds one list row per coupon, filling in the game name, amount and spending threshold, then
 * picking a description, colour set, overlay or corner badge from the coupon's state. getView
 * first separates coupons that can still be drawn (stock above zero and not yet drawn) from all
 * others. The others are styled as usable or unusable, and an unusable one gets a single reason
 * text chosen in a fixed order. The two tint helpers hold the colour sets and are called only from
 * getView, and the inherited context and coupon fields are filled by the constructor.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResUtil;

import java.util.List;

/**
 * 优惠券列表
 */
public class CouponAdapter extends BaseCouponAdapter {

    /**
     * Keeps the context used for inflation and colour lookups, and the list reference as given;
     * getView reads that list by position.
     */
    public CouponAdapter(Context context, List<Coupon> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row, so every visibility or colour change below starts from
        // the layout's defaults and never from an earlier row.
        View view = LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_ope_coupon_item"), null);

        TextView coupon_game_name = view.findViewById(ResUtil.getId("coupon_game_name"));
        TextView coupon_des = view.findViewById(ResUtil.getId("coupon_des"));
        TextView coupon_limit = view.findViewById(ResUtil.getId("coupon_limit"));
        TextView coupon_amount = view.findViewById(ResUtil.getId("coupon_amount"));
        TextView coupon_amount_unit = view.findViewById(ResUtil.getId("coupon_amount_unit"));
        ImageView coupon_corner_icon = view.findViewById(ResUtil.getId("coupon_corner_icon"));

        // The position indexes straight into the list, so it must lie within its bounds.
        Coupon coupon = coupons.get(position);

        coupon_game_name.setText(coupon.getGameName());
        // Appending an empty string turns the amount into text before display.
        coupon_amount.setText(coupon.getAmount() + "");
        // The threshold is inserted into a format string from resources; a drawable coupon below
        // gets the same text again in a highlight colour.
        coupon_limit.setText(String.format(ResUtil.getString("m4399_ope_coupon_consumption_amount"),
                coupon.getLimit()));

        // 领取优惠券显示
        if (coupon.getDrawStock() > 0 &&
                !coupon.isDrawn()) {
            // Drawable coupon: the threshold is recoloured, and the description then depends on
            // getOnCount.
            coupon_limit.setTextColor(context.getResources().getColor(ResUtil.getColorId
                    ("m4399_ope_perfect_nickname_text")));
            coupon_limit.setText(String.format(ResUtil.getString
                            ("m4399_ope_coupon_consumption_amount"),
                    coupon.getLimit()));
            // When getOnCount is above zero, the row is greyed out and the description shows
            // getOnCountText in its own colour instead of the expiry date.
            if (coupon.getOnCount() > 0) {
                tintUnusable(coupon_game_name, coupon_des, coupon_amount,
                        coupon_limit, coupon_amount_unit);
                coupon_des.setTextColor(context.getResources().getColor(ResUtil.getColorId
                        ("m4399_ope_coupon_on_count")));
                coupon_des.setText(coupon.getOnCountText());
            } else {
                coupon_des.setText(String.format(ResUtil.getString
                                ("m4399_ope_coupon_valid_date"),
                        coupon.getExpireDateText()));
                // Otherwise the expiry date is shown and the coupon_get_mask overlay is made
                // visible over the row.
                RelativeLayout get_mask_overlay =
                        view.findViewById(ResUtil.getId
                                ("coupon_get_mask"));
                get_mask_overlay.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-drawable coupon: the expiry date is the default description, and it stays when
            // no reason below matches.
            coupon_des.setText(String.format(ResUtil.getString("m4399_ope_coupon_valid_date"),
                    coupon.getExpireDateText()));
            // Compares the running game's key with the coupon's key; the configured key must not
            // be null, because equals is called on it.
            boolean isCurrentGame = SdkContext.getInstance().getGameConfig().getGameKey().equals(coupon.getGameKey());
            // 当前游戏优惠券展示
            if (coupon.isUsable()) {  // 可以使用优惠券显示
                // tintUsable leaves the colour of the amount unit at its layout value.
                tintUsable(coupon_game_name, coupon_des, coupon_amount, coupon_limit);
                coupon_des.setText(String.format
                        (ResUtil.getString("m4399_ope_coupon_valid_date"),
                                coupon.getExpireDateText()));
            } else {  // 不可使用优惠券
                tintUnusable(coupon_game_name, coupon_des, coupon_amount,
                        coupon_limit,
                        coupon_amount_unit);
                // Reasons are tried in order and the first match wins: other game, expired,
                // locked, stock left. For example, an expired coupon from another game shows only
                // the other-game text and no badge.
                if (!isCurrentGame) {
                    coupon_des.setText(ResUtil.getString("m4399_ope_coupon_game_diff"));
                } else if (coupon.isExpired()) {
                    coupon_des.setText(ResUtil.getString("m4399_ope_coupon_overdue"));
                    coupon_corner_icon.setVisibility(View.VISIBLE);
                    coupon_corner_icon.setImageResource
                            (ResUtil.getDrawableId
                                    ("m4399_ope_coupon_overdue"));
                } else if (coupon.isLocked()) {
                    coupon_des.setText(ResUtil.getString("m4399_ope_coupon_item_tip_locked"));
                    coupon_corner_icon.setVisibility(View.VISIBLE);
                    coupon_corner_icon.setImageResource
                            (ResUtil.getDrawableId
                                    ("m4399_ope_coupon_lock"));
                } else if (coupon.getDrawStock() > 0) {
                    // Not expired and not locked, but stock remains: shows the draw-related text
                    // without a badge.
                    coupon_des.setText(ResUtil.getString("m4399_ope_draw_coupon_has_empty"));
                }
            }
        }
        return view;
    }

    // 不可用的样式
    private void tintUnusable(TextView name, TextView des, TextView amount,
                              TextView limit, TextView amount_unit) {
        // Greys all five text views; the amount and its unit share one colour.
        name.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_name_cannot_use")));
        des.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_des_cannot_use")));
        limit.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_limit_cannot_use")));
        amount.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_amount_cannot_use")));
        amount_unit.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_amount_cannot_use")));
    }

    // 可用的样式
    private void tintUsable(TextView name, TextView des, TextView amount, TextView limit) {
        // Restores the normal colours; the limit uses the same colour as the description.
        name.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_name")));
        des.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_des")));
        limit.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_des")));
        amount.setTextColor(context.getResources().getColor(ResUtil.getColorId
                ("m4399_ope_coupon_amount")));
    }
}
