/*
 * Single method listener that receives a payment's PayResult.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

public interface PayResultCallback {
    void onResult(PayResult result);
}
