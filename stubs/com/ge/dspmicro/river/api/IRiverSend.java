package com.ge.dspmicro.river.api;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the gateway's river API (not served by any registry): a river that data is handed to.
 */
public interface IRiverSend {
    public String getRiverName();

    /**
     * Hands data to the river; the outcome goes to the IRiverStatusCallback services.
     * @return The id of this transfer
     */
    public UUID transfer(InputStream data, Map<String, String> properties);
}
