package com.ge.dspmicro.device.api.clientidentity;

/**
 * Stand-in for the gateway's device identity API (not served by any registry).
 */
public interface IClientIdentity {
    public String getDeviceId();
}
