/*
 * Runs a once-a-second countdown on the main thread, starting when the view is created. When it
 * reaches zero it sends one order-state request and passes a PayResult to the callback. The
 * handler holds the pending ticks, and onDestroyView clears them. setCallback must be called
 * before the countdown ends, or no request is sent.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pay.config.RequestTask;
import app.pay.notify.PayOrderRequest;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultCallback;
import cn.m4399.recharge.utils.common.ResUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Waits for an order paid outside the SDK (argument "porder"): it counts down, then asks the server
 * for the order's state and reports it paid (9000) or, until the server knows more, pending (9002).
 */
public class SmsTimerFragment extends Fragment {
    private static final int SECONDS = 10;
    /**
     * Bound to the main looper, so every tick updates the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PayResultCallback callback;
    private TextView timerView;
    /**
     * Counts down from SECONDS and ends at -1 after the last tick.
     */
    private int left = SECONDS;

    public void setCallback(PayResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayoutId("m4399_rec_fragment_sms_timer"), container, false);
        timerView = view.findViewById(ResUtil.getId("timer_text"));
        tick();
        return view;
    }

    private void tick() {
        timerView.setText(String.format(ResUtil.getString("m4399_rec_sms_timer"), left));
        // The value is tested before it is decremented. Starting at 10, the text shows 10, 9 and
        // so on down to 0 (eleven values, ten one-second delays), and the tick that shows 0 goes
        // on to the query.
        if (left-- > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1000);
        } else if (callback != null) {
            queryOrder(getArguments().getString("porder"));
        }
    }

    private void queryOrder(final String orderId) {
        RequestParams params = new RequestParams();
        params.put("order", orderId);
        new RequestTask<JSONObject>(getActivity(), new PayOrderRequest(ApiUrls.PAY_ORDER_STATE, params),
                new RequestTask.RequestResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject state) {
                        // Paid only if the request succeeded and "order_stat" is "1". Any other
                        // answer, including a failed request, gives 9002. The && keeps state from
                        // being read when success is false.
                        boolean paid = success && "1".equals(state.optString("order_stat"));
                        callback.onResult(new PayResult(-1, paid ? 9000 : 9002, null, orderId, null));
                    }
                }).start(0, null);
    }

    @Override
    public void onDestroyView() {
        // Drops pending ticks so that none runs after the view is gone. A request already sent
        // still calls back.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
