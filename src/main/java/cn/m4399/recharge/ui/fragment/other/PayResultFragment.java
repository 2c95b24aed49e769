/*
 * Inflates a result page whose title depends on success, shows the result's message, and closes
 * the host activity from its button.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Shows the result of a payment (argument "pay_result"); its button closes the recharge screen.
 */
public class PayResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayoutId("m4399_rec_fragment_pay_result"), container, false);
        // The arguments must hold a PayResult under "pay_result"; without one, the next line fails
        // on null.
        PayResult result = getArguments().getParcelable("pay_result");
        ((TextView) view.findViewById(ResUtil.getId("result_title"))).setText(ResUtil.getString(
                result.isSuccess() ? "m4399_rec_result_success" : "m4399_rec_result_title_failed"));
        ((TextView) view.findViewById(ResUtil.getId("result_message"))).setText(result.getMessage());
        view.findViewById(ResUtil.getId("result_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the host's finish. In RechargeActivity that reports a
                // cancellation only if no page was pushed before.
                getActivity().finish();
            }
        });
        return view;
    }
}
