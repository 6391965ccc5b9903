/*
 * Marks distributor records as a type of their own, adding only brace-wrapped output around the
 * inherited fields.
 */
package com.ellerel.license.service.type;

public class DistributorData extends UserData {

    @Override
    public String toString() {
        return "{" + super.toString() + "}";
    }
}
