/* Stand-in for the login SDK's EnumUtils (com.solnonia.login). */
package com.solnonia.login.utils;

public final class EnumUtils {

    private EnumUtils() {
    }

    /** The constant whose toString() is value, or null. */
    public static <E extends Enum<E>> E getEnumByValue(Class<E> type, String value) {
        for (E constant : type.getEnumConstants()) {
            if (constant.toString().equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
