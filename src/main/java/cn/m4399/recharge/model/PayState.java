/*
 * Lists the three payment results with their numeric codes and the display text that toString
 * returns.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * 支付状态，toString 返回用于显示的文本
 */
public enum PayState {
    SUCCESS(1), FAILED(2), PROCESSING(3);

    private int code;
    private String message;

    /**
     * Runs once per constant when the enum is first used, so the texts are read through ResUtil at
     * that moment and never refreshed.
     */
    PayState(int code) {
        this.code = code;
        switch (code) {
            case 1:
                this.message = ResUtil.getString("m4399_rec_refresh_pay_state_success");
                break;
            case 2:
                this.message = ResUtil.getString("m4399_rec_refresh_pay_state_failed");
                break;
            case 3:
                this.message = ResUtil.getString("m4399_rec_refresh_pay_state_processing");
                break;
            default:
                break;
        }
    }

    /**
     * Any code other than 1, 2 or 3 gives null.
     */
    public static PayState fromCode(int code) {
        switch (code) {
            case 1:
                return SUCCESS;
            case 2:
                return FAILED;
            case 3:
                return PROCESSING;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
