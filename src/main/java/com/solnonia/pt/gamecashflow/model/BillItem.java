/*
 * Holds one purchase. contentId and extraInfo are fixed at construction. trans_no, content and
 * paid prices, payType, userId and status are filled in as the pay flow goes on. The tests show
 * trans_no and contentPrice set on the transno answer, and paidPrice with PAID on complete.
 */
package com.solnonia.pt.gamecashflow.model;

/**
 * 帳單
 */
public class BillItem {

    /**
     * A bill moves from NOT_PAID to PAID, CANCELED or UNKNOWN; each setter accepts any value and
     * checks no order.
     */
    public enum STATUS {
        NOT_PAID, PAID, CANCELED, UNKNOWN
    }

    private String trans_no;
    /**
     * Both prices stay 0 until set, which is why a bill that only has a trans_no reports paid
     * price 0.
     */
    private int contentPrice;
    private int paidPrice;
    private String payType;
    private String userId;
    private final String contentId;
    private final String extraInfo;
    /**
     * Every new bill starts unpaid.
     */
    private STATUS status = STATUS.NOT_PAID;

    public BillItem(String userId, String contentId, String extraInfo) {
        this.userId = userId;
        this.contentId = contentId;
        this.extraInfo = extraInfo;
    }

    public String getTrans_no() {
        return trans_no;
    }

    public void setTrans_no(String trans_no) {
        this.trans_no = trans_no;
    }

    public int getContentPrice() {
        return contentPrice;
    }

    public void setContentPrice(int contentPrice) {
        this.contentPrice = contentPrice;
    }

    public int getPaidPrice() {
        return paidPrice;
    }

    public void setPaidPrice(int paidPrice) {
        this.paidPrice = paidPrice;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }
}
