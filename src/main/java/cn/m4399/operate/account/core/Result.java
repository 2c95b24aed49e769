package cn.m4399.operate.account.core;

import cn.m4399.operate.net.SdkContext;

/**
 * Outcome of an asynchronous call: a code, whether it succeeded, a message and optional data.
 */
public class Result<T> {
    /**
     * Code 0 with no data; shared because a Result cannot change after construction.
     */
    public static final Result<Object> SUCCESS = new Result<Object>(0, true, "success");

    private final long code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(long code, boolean success, String message) {
        this(code, success, message, null);
    }

    public Result(long code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * The message is the SDK's string resource msgRes.
     */
    public Result(long code, boolean success, int msgRes) {
        this(code, success, msgRes, null);
    }

    public Result(long code, boolean success, int msgRes, T data) {
        // Needs the main SdkContext's app context; the text is looked up once, here.
        this(code, success, SdkContext.getInstance().getAppContext().getString(msgRes), data);
    }

    /**
     * A copy of the other result's code, success flag and message, without its data.
     */
    public Result(Result<?> other) {
        // Dropping the data lets a result of one type be passed on as another, e.g. a failure
        // forwarded to a Callback of a different T.
        this(other.code, other.success, other.message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + "}";
    }
}
