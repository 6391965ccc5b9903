package com.ellerel.license.modules.config;

/**
 * 3D module settings: the software release date checked against the module update-to date, and
 * the idle time after which a client is dropped (zero or less turns that off).
 */
public class Module3dConfigData extends BaseModuleConfigData {
    private final String releaseDate;
    private final int clientExpireInSeconds;

    public Module3dConfigData(boolean enabled, String releaseDate, int clientExpireInSeconds) {
        super(enabled);
        this.releaseDate = releaseDate;
        this.clientExpireInSeconds = clientExpireInSeconds;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public int getClientExpireInSeconds() {
        return clientExpireInSeconds;
    }
}
