/* Stand-in for the login SDK's Permission (com.solnonia.login). */
package com.solnonia.login.constant;

public enum Permission {
    INTERNET("android.permission.INTERNET"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE");

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
