/* Stand-in for the login SDK's ReturnCode (com.solnonia.login): toString() is the wire value. */
package com.solnonia.login.constant;

public enum ReturnCode {
    OK("0000");

    private final String value;

    ReturnCode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
