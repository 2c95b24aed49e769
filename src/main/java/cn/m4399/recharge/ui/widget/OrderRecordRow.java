/*
 * Builds one row of a recharge order list from an inflated layout, striped by row index and filled
 * with the time, a shortened order id, the state and the amount from a RechargeOrder. The
 * three-argument constructor stores the order, fills the cells and registers a long-press handler.
 * That handler opens a dialog that can copy the full order id to the clipboard. The AttributeSet
 * constructor only inflates the layout, so the order stays null and the cells stay unfilled.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderRecordRow extends LinearLayout {

    /**
     * Set only by the three-argument constructor; every reader below assumes it is non-null.
     */
    private RechargeOrder order;

    /**
     * One day in milliseconds, used to step back from the end of today in getFormattedTime.
     */
    private long dayMillis = DateUtils.DAY_IN_MILLIS;

    /* 长按事件 */
    @SuppressLint("NewApi")
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A new editor view and a new dialog are built on each long press, so nothing carries
            // over between presses.
            final RecordEditorDialog vw = new RecordEditorDialog(getContext());
            final BaseDialog dialog = new BaseDialog.Builder(getContext()).setStyle(
                    ResUtil.getStyleId("m4399WhiteDialogStyle"))
                    .setContentView(vw)
                    .setCancelable(true)
                    .create();

            vw.setEditor(new RecordEditorDialog.Editor() {
                @Override
                public void onConfirm() {
                    ClipboardManager clipboardManager = (ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Before Honeycomb only the plain-text setText call exists, and later versions
                    // store a labelled ClipData as the primary clip; both copy the full order id,
                    // not the shortened one shown in the row.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        clipboardManager.setText(order.getOrderId());
                    } else {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(
                                localize("m4399_rec_record_editor_paste_label"),
                                order.getOrderId()));
                    }

                    // The dialog closes before the toast confirms the copy.
                    dialog.dismiss();
                    Toast.makeText(getContext(),
                            localize("m4399_rec_record_editor_operation_result"),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();

            // Returning false reports the long press to the view system as not consumed.
            return false;
        }
    };

    public OrderRecordRow(Context context, RechargeOrder order, int rowIndex) {
        super(context);

        // 从布局文件加载视图
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(
                ResUtil.getLayoutId("m4399_rec_item_record_row"), this);
        // Odd indexes get the header drawable and even ones the gray body drawable, so rowIndex 3
        // takes the first branch and 0 the second. A negative odd index gives -1 here and falls
        // into the gray branch.
        if (rowIndex % 2 == 1) {
            itemView.setBackgroundResource(ResUtil
                    .getDrawableId("m4399_rec_record_header_bg"));
        } else {
            itemView.setBackgroundResource(ResUtil
                    .getDrawableId("m4399_rec_record_body_gray_bg"));
        }

        // The order must be stored before setItemText runs, because setItemText reads it.
        this.order = order;

        // 设置内容
        setItemText(rowIndex);
        setOnLongClickListener(longClickListener);
    }

    /**
     * Leaves the order null and sets no listener, so rows made this way show the layout's default
     * cell content.
     */
    public OrderRecordRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 从布局文件加载视图
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(ResUtil.getLayoutId("m4399_rec_item_record_row"), this);

    }

    private String getFormattedTime() {
        // The start of today is moved one day forward, so now marks the end of today and each
        // range below is measured back from it.
        long now = TimeHelper.getStartOfToday(getContext());
        // order.getTime() must be a decimal millisecond value, or Long.valueOf throws
        // NumberFormatException.
        long ptime = Long.valueOf(order.getTime());
        now += dayMillis; // end of today.
        String pattern = null;
        // With today starting at T, an order at T+3h is below now and at or above now-day, so it
        // gets the today pattern. One at T-5h lies between now-2*day and now-day and gets the
        // yesterday pattern. Anything later than today gets the after-today pattern.
        if (ptime > now) {
            pattern = localize("m4399_rec_time_formatter_after_today");
        } else if (ptime < now && ptime >= (now - dayMillis)) {
            pattern = localize("m4399_rec_time_formatter_today");
        } else if (ptime < (now - dayMillis) && ptime >= (now - dayMillis * 2)) {
            pattern = localize("m4399_rec_time_formatter_yestoday");
        } else {
            pattern = localize("m4399_rec_time_formatter_before_yestorday");
        }

        // The chosen pattern comes from string resources and is always applied with Locale.CHINA,
        // whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(
                Long.valueOf(order.getTime())));
    }

    private void setItemText(int rowIndex) {
        TextView timeView;
        TextView orderView;
        TextView moneyView;
        TextView stateView;

        timeView = findViewById(ResUtil.getViewId("tv_record_ptime"));
        // Each cell gets its own background with the same odd/even choice as the row.
        setRowBackground(timeView, rowIndex);
        if (timeView != null) {
            timeView.setText(getFormattedTime());
        }

        orderView = findViewById(ResUtil.getViewId("tv_record_porder"));
        setRowBackground(orderView, rowIndex);
        if (orderView != null) {
            // Shows 12 characters of the order id, indexes 6 through 17, so the id must be at
            // least 18 characters long or substring throws.
            orderView.setText(order.getOrderId().substring(6, 18));
        }

        stateView = findViewById(ResUtil.getViewId("tv_record_pstate"));
        setRowBackground(stateView, rowIndex);
        if (stateView != null) {
            stateView.setText(order.getState().toString());
            // Only state code 3 gets the yellow text colour; other states keep the layout's
            // colour.
            if (order.getState().getCode() == 3) {
                stateView.setTextColor(getContext().getResources().getColor(
                        ResUtil.getColorId("m4399_rec_color_yellow")));
            }
        }

        moneyView = findViewById(ResUtil.getViewId("tv_record_pmoney"));
        setRowBackground(moneyView, rowIndex);
        if (moneyView != null) {
            moneyView.setText(order.getMoney());
        }
    }

    private void setRowBackground(TextView view, int rowIndex) {
        // Odd indexes give white cells and even ones the f6f6f6 colour resource, matching the row
        // drawables chosen in the constructor.
        if (rowIndex % 2 == 1) {
            view.setBackgroundColor(getContext().getResources().getColor(
                    ResUtil.getColorId("m4399_rec_color_white")));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(
                    ResUtil.getColorId("m4399_rec_color_black_f6f6f6")));
        }
    }

    private String localize(String stringName) {
        return ResUtil.getString(stringName);
    }

}
