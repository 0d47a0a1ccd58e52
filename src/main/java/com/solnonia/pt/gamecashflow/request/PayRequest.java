/*
 * Bundles one cash request with the activity that made it, its behavior and its bill. The bill is
 * null when the two-argument constructor is used. The callback is attached afterwards through a
 * chained setter. payFail and orientation are mutable flags carried alongside for the flow to
 * read.
 */
package com.solnonia.pt.gamecashflow.request;

import android.app.Activity;

import com.solnonia.pt.gamecashflow.TWMGameCash.GameCashCallback;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.CashRequestBehavior;

/**
 * One pay or logout request of a game activity.
 */
public class PayRequest {

    private final Activity activityContext;
    private final CashRequestBehavior behavior;
    private final BillItem billItem;
    /**
     * Not final; it is null until setCallback is called.
     */
    private GameCashCallback callback;
    /**
     * Starts false and changes only through setPayFail.
     */
    private boolean payFail;
    /** The configuration orientation PayActivity opened in; 0 until then. */
    public int orientation;

    public PayRequest(Activity activityContext, CashRequestBehavior behavior, BillItem billItem) {
        this.activityContext = activityContext;
        this.behavior = behavior;
        this.billItem = billItem;
    }

    public PayRequest(Activity activityContext, CashRequestBehavior behavior) {
        // Used for requests that have no bill, so getBillItem returns null.
        this(activityContext, behavior, null);
    }

    /**
     * Returns this so it chains, as in new PayRequest(activity, CashRequestBehavior.PAY,
     * item).setCallback(cb).
     */
    public PayRequest setCallback(GameCashCallback callback) {
        this.callback = callback;
        return this;
    }

    public GameCashCallback getCallback() {
        return callback;
    }

    public Activity getActivityContext() {
        return activityContext;
    }

    public CashRequestBehavior getBehavior() {
        return behavior;
    }

    public BillItem getBillItem() {
        return billItem;
    }

    public boolean isPayFail() {
        return payFail;
    }

    public void setPayFail(boolean payFail) {
        this.payFail = payFail;
    }
}
