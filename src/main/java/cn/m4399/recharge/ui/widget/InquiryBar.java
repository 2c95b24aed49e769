/*
 * Shows a Youbi balance line made of a prefix label, a content area and a unit suffix, where the
 * content area switches between a spinning loading icon and one text view. initView inflates the
 * layout and starts the spinner at once. queryYoubiBalance or loadYoubiBalance sets the labels and
 * fires a request, and a successful response writes the balance. showRefreshText ends the loading
 * state for both the balance and the clickable refresh prompt. A refresh click returns the bar to
 * loading before it notifies the listener.
 */
package cn.m4399.recharge.ui.widget;

import app.pay.config.RequestTask;
import app.pay.notify.YoubiBalanceRequest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

/**
 * 显示游币余额的控件，查询过程中显示加载动画，查询失败时可显示可点击的刷新文字。
 */
public class InquiryBar extends FrameLayout {

    /**
     * Loaded once in initView and restarted on the same image each time the bar goes back to
     * loading.
     */
    private Animation loadingAnim;
    private ImageView loadingImage;
    /**
     * Created in code rather than found in the layout; it shows either the refresh prompt or the
     * formatted balance, and the last call decides which.
     */
    private TextView refreshView;
    private TextView prefixView;
    private FrameLayout contentLayout;
    private TextView suffixView;

    public InquiryBar(Context context) {
        super(context);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns false only when the host activity exists and is not finishing; a null activity
     * counts as finished and is logged.
     */
    final boolean checkActivityFinished() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return false;
        }
        Logger.log("inquiryBar's activity is finished!");
        return true;
    }

    /**
     * Casts the view's context directly, so the bar must be created with an Activity context or
     * this throws ClassCastException.
     */
    private Activity getActivity() {
        return ((Activity) getContext());
    }

    /**
     * 设置提示信息
     *
     * @param hint 提示信息
     */
    public void setInquiryPrefix(String hint) {
        if (prefixView != null) {
            // Visibility is restored here because setRefreshText hides the prefix and suffix.
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(hint);
        }
    }

    public void setInquirySuffix(String suffix) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(suffix);
        }
    }

    /**
     * Applies only to refreshView, which also carries the balance text;
     * TextView.setTextSize(float) reads the number as sp.
     */
    public void setTextSize(int dp) {
        if (refreshView != null) {
            refreshView.setTextSize(dp);
        }
    }

    /**
     * 初始化控件
     */
    private void initView(Context context) {
        // Inflating first is required, because the lookups below search this layout's children and
        // the content container must exist for addView to work.
        LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_inquiry_bar"), this);
        loadingImage = new ImageView(getContext());
        loadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The spinner is a fixed 12dp square, converted to pixels for the current screen density.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ResUtil.dipToPx(12.0F), ResUtil.dipToPx(12.0F));
        loadingImage.setLayoutParams(lp);
        loadingImage.setImageResource(ResUtil.getDrawableId("m4399_small_circle"));

        contentLayout = this.findViewById(ResUtil.getViewId("content"));
        contentLayout.addView(loadingImage);
        loadingAnim = AnimationUtils.loadAnimation(getContext(),
                ResUtil.getAnimId("m4399_rec_loading_anim"));
        // Starting the animation here means a new bar shows as loading until setYoubiText or
        // setRefreshText stops it.
        loadingImage.startAnimation(loadingAnim);

        prefixView = this.findViewById(ResUtil.getViewId("content_prefix"));
        suffixView = this.findViewById(ResUtil.getViewId("content_suffix"));
        initRefreshView();
    }

    private void initRefreshView() {
        refreshView = new TextView(getContext());
        refreshView.setGravity(Gravity.CENTER);
        // Hidden until showRefreshText runs; it shares the content FrameLayout with the spinner,
        // and only visibility decides which one is seen.
        refreshView.setVisibility(View.GONE);
        contentLayout.addView(refreshView);
    }

    public void setRefreshText(final OnRefreshListener listener) {
        // The span is passed to SpanFormatter with the "%1s" placeholder of the refresh string
        // resource, in the same colour that setYoubiText uses.
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFF7F17);
        SpannableStringBuilder style = SpanFormatter.format(
                ResUtil.getString("m4399_rec_inquiry_refresh"), "%1s", fcs);
        // Prefix and suffix are hidden so the prompt stands alone, and setInquiryPrefix and
        // setInquirySuffix make them visible again.
        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }
        showRefreshText(style);
        // Each call replaces the previous click listener, so only the latest listener is notified.
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar switches back to loading before the listener runs, so the listener's
                // work must end in setYoubiText or setRefreshText to stop the spinner again.
                refreshView.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(loadingAnim);
                listener.onRefresh();
            }
        });
    }

    private void showRefreshText(SpannableStringBuilder style) {
        // Stopping and hiding the spinner here is the one place where the loading state ends.
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);

        if (refreshView != null) {
            // refreshView was added without params, so FrameLayout gave it its own LayoutParams
            // type and this cast holds; the params are reset to wrap content, vertically centred,
            // with no margins.
            FrameLayout.LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(0, 0, 0, 0);

            refreshView.setLayoutParams(lp);
            refreshView.setVisibility(View.VISIBLE);
            refreshView.setText(style);
        }
    }

    public void queryYoubiBalance(String uid, String token, String gunion) {
        // The default callback is built from the same credentials that the request uses.
        loadYoubiBalance(uid, token, gunion, new DefaultInquiryCallback(this, uid, token, gunion));
    }

    public void loadYoubiBalance(String uid, String token, String gunion,
            final InquiryCallback callback) {
        // The labels are set before the request so they show while it runs.
        setInquiryPrefix(ResUtil.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResUtil.getString("m4399_ope_usercenter_youbi_unit"));

        requestYoubiBalance(uid, token, gunion, callback);
    }

    public void setYoubiBalance(String balance) {
        // Drops a whole-number decimal tail: "100.00" becomes "100", while "12.50" is shown as is.
        if (balance != null && balance.endsWith(".00")) {
            balance = balance.replace(".00", "");
        }
        setYoubiText(balance);
    }

    public void setYoubiBalanceStr(String balanceStr) {
        setInquiryPrefix(ResUtil.getString("m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResUtil.getString("m4399_ope_usercenter_youbi_unit"));
        setYoubiBalance(balanceStr);
    }

    public void setYoubiText(String text) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFF7F17);
        // Bold text in the accent colour is placed through SpanFormatter and shown in refreshView,
        // which ends any loading state; no click listener is set here.
        SpannableStringBuilder style = SpanFormatter.format(text, "%1s", fcs, new StyleSpan(Typeface.BOLD));
        showRefreshText(style);
    }

    public void requestYoubiBalance(String uid, String token, String gunion, final InquiryCallback callback) {

        RequestParams param = new RequestParams();
        param.put("uid", uid);
        param.put("token", token);
        param.put("game_union", gunion);

        RequestTask<String> task = new RequestTask<>(getContext(),
                new YoubiBalanceRequest(param), new RequestTask.RequestResponseCallback<String>() {
            @Override
            public void onResponse(boolean ok, int code, String msg, String data) {
                // On success the bar shows the balance itself before the callback runs. On failure
                // only the callback is told, so the callback decides whether to show the refresh
                // prompt.
                if (ok) {
                    setYoubiBalance(data);
                }
                // The callback receives every response, successful or not, with the server message
                // and the raw data.
                callback.onResult(ok, msg, data);
            }
        });
        task.start(RequestTask.FLAG_LOADING, ResUtil.getString("m4399_rec_fetching_youbi_balance"));
    }

    public interface InquiryCallback {
        void onResult(boolean ok, String msg, String balance);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
