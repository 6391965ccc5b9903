package com.ellerel.license.modules.config;

/**
 * Host application settings for one module.
 */
public class BaseModuleConfigData {
    private final boolean enabled;

    public BaseModuleConfigData(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
