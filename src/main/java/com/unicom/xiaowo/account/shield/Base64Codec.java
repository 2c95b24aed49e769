package com.unicom.xiaowo.account.shield;

/**
 * Its one caller, {@link UniLog#checkDebugFile()}, decodes a constant that the code hides on
 * purpose; that stays hidden, so this decodes nothing and the debug check stops here (its caller
 * catches the exception and leaves logging off).
 */
final class Base64Codec {
    private Base64Codec() {
    }

    /**
     * Always throws. It is the caller's catch that leaves debug logging off.
     */
    static byte[] decode(String encoded) {
        throw new UnsupportedOperationException("hidden constant, not decoded");
    }
}
