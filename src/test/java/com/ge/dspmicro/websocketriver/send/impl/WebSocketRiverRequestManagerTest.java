/*
 * Runs WebSocketRiverRequestManager and WebSocketRiverPing against a TimeSeriesServiceStandIn
 * server started once on a free port for the whole class. Every manager shares one callback set,
 * whose callback turns each outcome into "river true" or "river false" on a queue, and each test
 * reads those strings in order. Managers made by a test are stopped after it, which also closes
 * their sessions.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;

import org.glassfish.tyrus.server.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import timeseries.TimeSeriesServiceStandIn;

/**
 * The manager and the route ping against the time-series service stand-in.
 */
public class WebSocketRiverRequestManagerTest {
    private static Server service;
    private static int port;
    /**
     * Outcomes in the order the worker reports them.
     */
    private final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
    private final Set<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>(Collections.singleton(
            (IRiverStatusCallback) (id, river, success, message) -> outcomes.add(river + " " + success)));
    private final List<WebSocketRiverRequestManager> managers = new ArrayList<WebSocketRiverRequestManager>();

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at once, so the port is free
        // for the service or, when nothing starts on it, left unanswered.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        port = freePort();
        service = TimeSeriesServiceStandIn.start(port);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @After
    public void stopManagers() {
        for (WebSocketRiverRequestManager manager : managers) {
            manager.stop();
        }
    }

    /**
     * Only one extra property varies between managers, and the token supplier always answers
     * "token".
     */
    private WebSocketRiverRequestManager manager(int servicePort, String key, Object value) throws Exception {
        Hashtable<String, Object> props = WebSocketRiverConfigImplTest.props("river", "ws://localhost:" + servicePort + "/v1/stream/messages", null);
        props.put(key, value);
        WebSocketRiverRequestManager manager = new WebSocketRiverRequestManager(new WebSocketRiverConfigImpl(props), callbacks, new PredixTimeSeriesServiceRequestFormatter(), ContainerProvider.getWebSocketContainer(), () -> "token");
        managers.add(manager);
        return manager;
    }

    private static WebSocketRiverRequest request(String json, long deadline) {
        // A null JSON string makes a PING request with an empty body; anything else makes a DATA
        // request.
        WebSocketRiverRequest request = json == null ? new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING) : new WebSocketRiverRequest();
        request.setRiverName("river");
        request.setData(new ByteArrayInputStream(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8)));
        request.setTimeout(deadline);
        return request;
    }

    private String outcome() throws InterruptedException {
        // Waits up to 20 seconds and returns null on timeout, so a missing outcome fails the
        // assertEquals.
        return outcomes.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void sendsDataPlainAndCompressedAndPings() throws Exception {
        // Runs the same send and ping once plain and once gzipped, each with its own manager.
        for (String compressed : new String[] { "false", "true" }) {
            WebSocketRiverRequestManager manager = manager(port, IWebSocketRiverConfig.PROPKEY_USE_COMPRESSION, compressed);
            manager.addRequest(UUID.randomUUID(), request("{\"name\":\"tag-" + compressed + "\",\"datapoints\":[[1,2,3]]}", System.currentTimeMillis() + 10000));
            assertEquals("river true", outcome());
            // The stored text shows the formatter has added an attributes field set to null.
            assertTrue(TimeSeriesServiceStandIn.accepted.contains("{\"name\":\"tag-" + compressed + "\",\"datapoints\":[[1,2,3]],\"attributes\":null}"));
            manager.addRequest(UUID.randomUUID(), request(null, System.currentTimeMillis() + 10000));
            assertEquals("river true", outcome());
        }
    }

    @Test
    public void reportsRejectedAndLateRequestsAsFailed() throws Exception {
        WebSocketRiverRequestManager manager = manager(port, IWebSocketRiverConfig.PROPKEY_TIMEOUT, "10000");
        // A series without datapoints is queued, and its outcome is expected to be a failure.
        manager.addRequest(UUID.randomUUID(), request("{\"name\":\"no-datapoints\"}", System.currentTimeMillis() + 10000));
        assertEquals("river false", outcome());
        // A deadline already 1 ms past is failed by the worker before any frame is sent, which the
        // accepted list confirms.
        manager.addRequest(UUID.randomUUID(), request("{\"name\":\"late\",\"datapoints\":[]}", System.currentTimeMillis() - 1));
        assertEquals("river false", outcome());
        assertFalse(TimeSeriesServiceStandIn.accepted.toString().contains("late"));
    }

    @Test(expected = RiverException.class)
    public void refusesRequestsOverTheMemoryLimit() throws Exception {
        // The queue starts empty, so the formatted text alone must exceed 20 bytes for addRequest
        // to throw before queuing.
        manager(port, IWebSocketRiverConfig.PROPKEY_MEMORY_LIMIT, "20").addRequest(UUID.randomUUID(), request("{\"name\":\"big\",\"datapoints\":[]}", System.currentTimeMillis() + 10000));
    }

    @Test
    public void validatesTheRouteThroughEveryRiver() throws Exception {
        WebSocketRiverPing ping = new WebSocketRiverPing();
        // The ping is added as a callback so it hears the outcomes it waits for.
        callbacks.add(ping);
        ping.addIWebsocketSend(sender(manager(port, IWebSocketRiverConfig.PROPKEY_TIMEOUT, "10000")));
        assertTrue(ping.validateRoute());
        // The second river points at a port nothing listens on, so its connect fails and its ping
        // reports false, which makes the whole route invalid even though the first ping succeeds.
        ping.addIWebsocketSend(sender(manager(freePort(), IWebSocketRiverConfig.PROPKEY_TIMEOUT, "10000")));
        assertFalse(ping.validateRoute());
    }

    // queues PING transfers the way WebSocketSendImpl does
    private static IWebsocketSend sender(WebSocketRiverRequestManager manager) {
        return new IWebsocketSend() {
            @Override
            public UUID transfer(InputStream data, Map<String, String> properties) {
                UUID transferId = UUID.randomUUID();
                // Each ping gets a 10-second deadline, and the returned id is the one
                // WebSocketRiverPing waits on.
                manager.addRequest(transferId, request(null, System.currentTimeMillis() + 10000));
                return transferId;
            }

            @Override
            public String getRiverName() {
                return "river";
            }

            // send is not used by the route ping and returns null.
            @Override
            @SuppressWarnings("deprecation")
            public UUID send(com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest request) {
                return null;
            }
        };
    }
}
