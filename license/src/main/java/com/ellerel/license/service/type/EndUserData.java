package com.ellerel.license.service.type;

/**
 * End user a license is registered to.
 */
public class EndUserData extends UserData {
}
