package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * Stand-in for the gateway's river API (not served by any registry): told the outcome of each transfer.
 */
public interface IRiverStatusCallback {
    public void transferStatus(UUID transferId, String riverName, boolean success, String message);
}
