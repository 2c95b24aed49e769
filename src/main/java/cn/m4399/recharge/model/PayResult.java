/*
 * Holds one payment outcome and can be sent through a Parcel; only the message can change after
 * construction. The shared constants use pay id -1 and an empty order id, and CANCEL is the same
 * object as CANCELLED. The state checks all read the code, and isFailed takes every code that is
 * not success, pending or cancelled.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The outcome of one payment: 9000 paid, 9001/9002 pending, 6001 cancelled by the user, anything
 * else failed. A null message stands for the default text of the code.
 */
public class PayResult implements Parcelable {
    /**
     * These are shared instances, so setMessage on one of them changes the message for every
     * holder.
     */
    public static final PayResult CANCELLED = new PayResult(-1, 6001, null, "", null);
    public static final PayResult CANCEL = CANCELLED;
    public static final PayResult FAILED = new PayResult(-1, 6002, null, "", null);
    /**
     * 4002 is none of the known codes, so isFailed is true for it.
     */
    public static final PayResult ORDER_REJECTED = new PayResult(-1, 4002, null, "", null);

    private final int payId;
    private final int code;
    private String message;
    private final String orderId;
    private final String hint;

    public PayResult(int payId, int code, String message, String orderId, String hint) {
        this.payId = payId;
        this.code = code;
        this.message = message;
        this.orderId = orderId;
        this.hint = hint;
    }

    /**
     * Looks up the resource text on every call; any unknown code gets the failure text.
     */
    public static String messageOf(int code) {
        switch (code) {
            case 9000:
                return ResUtil.getString("m4399_rec_result_success");
            case 9001:
            case 9002:
                return ResUtil.getString("m4399_rec_result_pending");
            case 6001:
                return ResUtil.getString("m4399_rec_result_cancelled");
            default:
                return ResUtil.getString("m4399_rec_result_failed");
        }
    }

    public int getPayId() {
        return payId;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // A null message shows the code's text, while toString prints the null as it is.
        return message == null ? messageOf(code) : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getHint() {
        return hint;
    }

    public boolean isSuccess() {
        return code == 9000;
    }

    public boolean isPending() {
        return code == 9001 || code == 9002;
    }

    public boolean isCancelled() {
        return code == 6001;
    }

    public boolean isFailed() {
        // Example: 6002 is not 9000, 9001, 9002 or 6001, so the result counts as failed.
        return !isSuccess() && !isPending() && !isCancelled();
    }

    @Override
    public String toString() {
        return "PayResult: [" + payId + ", " + code + ", " + message + ", " + orderId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order payId, code, message, orderId, hint must match the read order in
        // createFromParcel.
        dest.writeInt(payId);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(orderId);
        dest.writeString(hint);
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads come in the same order as
            // writeToParcel's writes.
            return new PayResult(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
