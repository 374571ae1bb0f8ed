package com.ge.dspmicro.websocketriver.send.impl;

/**
 * A request queued by the river: the API request with the river's name and its deadline.
 */
public class WebSocketRiverRequest extends com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest {
    private String riverName;
    /**
     * Absolute deadline, not a duration. Zero, the default, means already expired, so such a
     * request is reported failed unsent.
     */
    private long timeout;

    /**
     * Defaults to a data request, like the API class.
     */
    public WebSocketRiverRequest() {
        super();
    }

    public WebSocketRiverRequest(WebSocketSendType type) {
        super(type);
    }

    public String getRiverName() {
        return riverName;
    }

    public void setRiverName(String riverName) {
        this.riverName = riverName;
    }

    /**
     * @return The absolute deadline, in milliseconds since the epoch
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
