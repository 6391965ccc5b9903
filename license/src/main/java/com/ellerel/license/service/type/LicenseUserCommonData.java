/*
 * Gives every license type its distributor and end-user records.
 */
package com.ellerel.license.service.type;

public class LicenseUserCommonData {
    private DistributorData distributor;
    private EndUserData endUser;

    /**
     * Creates and keeps an empty DistributorData on first access, including after
     * setDistributor(null), so this getter never returns null.
     */
    public DistributorData getDistributor() {
        if (distributor == null)
            distributor = new DistributorData();
        return distributor;
    }

    public void setDistributor(DistributorData distributor) {
        this.distributor = distributor;
    }

    /**
     * Creates and keeps an empty EndUserData in the same way.
     */
    public EndUserData getEndUser() {
        if (endUser == null)
            endUser = new EndUserData();
        return endUser;
    }

    public void setEndUser(EndUserData endUser) {
        this.endUser = endUser;
    }

    /**
     * Reads the fields directly, so a record never fetched or set prints as null rather than as an
     * empty object.
     */
    @Override
    public String toString() {
        return "distributor=" + distributor +
                ", endUser=" + endUser;
    }
}
