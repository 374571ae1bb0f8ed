package com.ge.dspmicro.security.admin.api;

/**
 * Stand-in for the gateway's security admin API (not served by any registry).
 */
public interface ISecurityUtils {
    /**
     * Binds the configuration with the given PID to the bundle at the given location.
     */
    public void bindConfigurationToBundle(String pid, String location);
}
