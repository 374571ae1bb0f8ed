package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.RiverException;

import java.io.InputStream;
import java.util.UUID;

/**
 * Turns a raw data stream into the text of one request; setConfiguration is expected to be called
 * before generateRequest so formatting can use the river settings.
 */
public interface IRiverRequestFormatter {
    /**
     * Method which formats the request to be sent to the pre-defined target endpoint.
     * @param transferID A unique identifier, provided by the framework, which should be embedded into the request
     * @param data The raw data stream
     * @return The formatted request as a string
     */
    public String generateRequest(UUID transferID, InputStream data) throws RiverException;
    
    /**
     * Sets the river configuration used when formatting requests.
     * @param config The river configuration
     */
    public void setConfiguration(IWebSocketRiverConfig config);
}
