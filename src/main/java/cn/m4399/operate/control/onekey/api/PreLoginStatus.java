package cn.m4399.operate.control.onekey.api;

/**
 * The carrier's last pre-login answer: its code (0 when the phone can log in), the operator and
 * the masked phone number, when the carrier gives one.
 */
public class PreLoginStatus {
    /**
     * All fields are set once in the constructor and never change.
     */
    private final long code;
    private final String operator;
    private final String phoneNo;

    public PreLoginStatus(long code, String operator, String phoneNo) {
        this.code = code;
        this.operator = operator;
        this.phoneNo = phoneNo;
    }

    public long code() {
        return code;
    }

    public String operator() {
        return operator;
    }

    /**
     * This can be null when the carrier gives no number.
     */
    public String phoneNo() {
        return phoneNo;
    }
}
