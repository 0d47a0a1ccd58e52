package com.solnonia.pt.gamecashflow.model;

import com.solnonia.login.constant.Behavior;

/**
 * The cash server's requests; toString() is the server path.
 */
public enum CashRequestBehavior implements Behavior {
    /**
     * Each path is appended to the server URL. For example, CANCEL is posted to "/CANCEL".
     */
    PAY("PAY"), CANCEL("CANCEL"), APP_CHECK("APP_CHECK"), REQUESTAD("REQUESTAD");

    private final String path;

    CashRequestBehavior(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
