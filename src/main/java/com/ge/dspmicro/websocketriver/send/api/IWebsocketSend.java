/*
 * Extends the river send service with a fixed service PID and a deprecated request-based send that
 * returns a UUID.
 */
package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

public interface IWebsocketSend extends IRiverSend {
    public static final String SERVICE_PID = "com.ge.dspmicro.websocketriver.send"; //$NON-NLS-1$

    @Deprecated
    public UUID send(WebSocketRiverRequest request);
}
