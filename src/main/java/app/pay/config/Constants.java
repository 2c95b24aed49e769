package app.pay.config;

/**
 * Only holds constants; the private constructor keeps it from being instantiated.
 */
public final class Constants {
    /** The SMS channel reached directly, with an id that no config channel uses. */
    public static final int PAY_METHOD_DIRECT_SMS = -79;

    private Constants() {
    }
}
