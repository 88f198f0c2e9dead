/*
 * Immutable holder for the identifying fields of the bill an image belongs to. The constructor
 * sets all four once, and the getters only read them back, with no check for null or empty values.
 */
package com.obbedor.wise.seller.billcommon.imgae;

/**
 * The bill an uploaded image belongs to: its id, number, branch and creating user.
 */
public class BusiInfo {
    private String busiId;
    private String busiNo;
    private String branchId;
    private String createUserId;

    public BusiInfo(String busiId, String busiNo, String branchId, String createUserId) {
        this.busiId = busiId;
        this.busiNo = busiNo;
        this.branchId = branchId;
        this.createUserId = createUserId;
    }

    public String getBusiId() {
        return busiId;
    }

    public String getBusiNo() {
        return busiNo;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getCreateUserId() {
        return createUserId;
    }
}
