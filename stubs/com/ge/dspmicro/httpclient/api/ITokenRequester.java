package com.ge.dspmicro.httpclient.api;

/**
 * Stand-in for the gateway's sign-in client (not served by any registry): gives the bearer token
 * for the cloud services. The host stand-in takes it from a setting.
 */
public interface ITokenRequester {
    public String getAccessToken();
}
