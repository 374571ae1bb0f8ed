package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

/**
 * A request handed to {@link IWebsocketSend#send}: data to send, or a ping of the destination.
 */
public class WebSocketRiverRequest {
    public enum WebSocketSendType {
        DATA, PING
    }

    private final WebSocketSendType type;
    /**
     * Read only for DATA requests; a ping is sent without it.
     */
    private InputStream data;

    /**
     * With no type given, the request carries data.
     */
    public WebSocketRiverRequest() {
        this(WebSocketSendType.DATA);
    }

    public WebSocketRiverRequest(WebSocketSendType type) {
        this.type = type;
    }

    public WebSocketSendType getType() {
        return type;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
