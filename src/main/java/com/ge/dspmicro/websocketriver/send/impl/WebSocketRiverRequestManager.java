/*
 * Queues each river request with its formatted text and byte size, and one daemon worker takes
 * them from the queue in order. For each request it drops it if its deadline has passed, opens or
 * reuses a WebSocket session, and sends either a ping or the text (gzipped as a binary frame when
 * configured). It then waits, for the time left, for a pong or for a JSON acknowledgement matched
 * by transfer id. addRequest and the worker share the queue and the queuedBytes count under the
 * queue's monitor, and the session's threads hand results back through the acknowledgements map
 * and the pong future. Each outcome goes to every status callback; stop ends the worker, which
 * fails what is still queued and closes the session.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the requests of one river and sends them in order, from one worker thread, over one
 * WebSocket session to the destination URL; each outcome goes to every status callback.
 */
public class WebSocketRiverRequestManager implements Runnable {
    private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverRequestManager.class);
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private static final ObjectMapper _mapper = new ObjectMapper();

    private final IWebSocketRiverConfig config;
    private final Set<IRiverStatusCallback> callbacks;
    private final IRiverRequestFormatter formatter;
    private final WebSocketContainer container;
    private final ITokenRequester tokenRequester;

    /**
     * Filled by addRequest on callers' threads and emptied only by the worker; its monitor also
     * guards queuedBytes.
     */
    private final LinkedBlockingQueue<QueuedRequest> queue = new LinkedBlockingQueue<QueuedRequest>();
    // bytes of request text waiting in the queue
    private long queuedBytes;
    private final Thread worker;
    /**
     * Cleared by stop; the worker checks it before each take.
     */
    private volatile boolean running = true;

    // used by the worker thread only, but for the acknowledgements and pongs that the session's
    // threads hand over
    private Session session;
    /**
     * Keyed by the transfer id as a string, the same id the service echoes as messageId; an entry
     * lives only while send waits, so a late acknowledgement finds nothing.
     */
    private final Map<String, CompletableFuture<Integer>> acknowledgements = new ConcurrentHashMap<String, CompletableFuture<Integer>>();
    /**
     * Replaced by the worker for each ping and completed by the session's pong handler; volatile
     * so that handler sees the newest future.
     */
    private volatile CompletableFuture<Integer> pong;

    private static class QueuedRequest {
        final UUID transferId;
        final WebSocketRiverRequest request;
        final String text;
        final long size;

        QueuedRequest(UUID transferId, WebSocketRiverRequest request, String text) {
            this.transferId = transferId;
            this.request = request;
            this.text = text;
            // Counts UTF-8 bytes, not characters: ten characters with one two-byte character count
            // 11. Pings have no text and count 0, so they add nothing to the memory total.
            this.size = text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    public WebSocketRiverRequestManager(IWebSocketRiverConfig config, Set<IRiverStatusCallback> callbacks, IRiverRequestFormatter formatter, WebSocketContainer container, ITokenRequester tokenRequester) {
        this.config = config;
        this.callbacks = callbacks;
        this.formatter = formatter;
        this.container = container;
        this.tokenRequester = tokenRequester;
        // Configured before the worker starts and before any addRequest can format with it.
        formatter.setConfiguration(config);
        worker = new Thread(this, "WebSocketRiver " + config.getName());
        // Daemon, so a manager that is never stopped does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Formats a data request at once, so bad data fails here, and queues the request.
     * @throws RiverException When the data cannot be formatted or the queue would exceed the memory limit
     */
    public void addRequest(UUID transferId, WebSocketRiverRequest request) {
        String text = null;
        if (request.getType() != WebSocketRiverRequest.WebSocketSendType.PING) {
            // Formatting runs on the caller's thread, so a formatting failure reaches the caller
            // and nothing is queued.
            text = formatter.generateRequest(transferId, request.getData());
        }
        QueuedRequest queued = new QueuedRequest(transferId, request, text);
        synchronized (queue) {
            // The limit is read on every call, and zero or less means no limit. With a limit of
            // 1000, 900 bytes queued and a new text of 150 bytes, 1050 exceeds 1000, so the
            // request is refused and the count is left unchanged.
            long limit = config.getMemoryLimit();
            if (limit > 0 && queuedBytes + queued.size > limit) {
                throw new RiverException(_resources.getString("WebSocketRiverRequestManager.memory_limit", queued.size, limit));
            }
            // The count and the queue are updated under one lock, so two callers cannot both pass
            // the check against the same total.
            queuedBytes += queued.size;
            queue.add(queued);
        }
    }

    /**
     * Ends the worker and closes the session; requests still waiting are reported failed.
     */
    public void stop() {
        running = false;
        // The interrupt wakes the worker from take or from a wait inside send; join then waits
        // until it has failed the rest and closed the session.
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Blocks until a request arrives; an interrupt from stop ends the loop.
                QueuedRequest queued = queue.take();
                synchronized (queue) {
                    // Subtracted as soon as the request leaves the queue and before sending, so
                    // the limit covers only waiting requests.
                    queuedBytes -= queued.size;
                }
                send(queued);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<QueuedRequest> left = new ArrayList<QueuedRequest>();
        // After the loop, whatever is still queued is drained and reported as failed, so queued
        // transfers are not left without an outcome.
        queue.drainTo(left);
        for (QueuedRequest queued : left) {
            report(queued, false, _resources.getString("WebSocketRiverRequestManager.stopped"));
        }
        closeSession();
    }

    private void send(QueuedRequest queued) {
        // The deadline is absolute, and the time left bounds the wait for the pong or
        // acknowledgement. A deadline of now+10000 taken from the queue 4000 ms later leaves 6000
        // ms; a deadline already passed fails here without connecting.
        long remaining = queued.request.getTimeout() - System.currentTimeMillis();
        if (remaining <= 0) {
            report(queued, false, _resources.getString("WebSocketRiverRequestManager.timeout", config.getDestinationUrl()));
            return;
        }
        // The transfer id is both the ping payload and the key that acknowledgements are matched
        // by.
        String messageId = queued.transferId.toString();
        try {
            Session current = openSession();
            // Only pings are queued without text.
            if (queued.text == null) {
                pong = new CompletableFuture<Integer>();
                current.getBasicRemote().sendPing(ByteBuffer.wrap(messageId.getBytes(StandardCharsets.UTF_8)));
                // Any pong completes the future; if none arrives in time, TimeoutException is
                // handled below.
                pong.get(remaining, TimeUnit.MILLISECONDS);
                report(queued, true, _resources.getString("WebSocketRiverRequestManager.pong"));
                return;
            }
            CompletableFuture<Integer> acknowledgement = new CompletableFuture<Integer>();
            // Registered before sending, so an acknowledgement that arrives at once still finds
            // its future.
            acknowledgements.put(messageId, acknowledgement);
            if (config.isSendCompressed()) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, so the bytes are read only after the
                // try block ends.
                try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                    gzip.write(queued.text.getBytes(StandardCharsets.UTF_8));
                }
                current.getBasicRemote().sendBinary(ByteBuffer.wrap(compressed.toByteArray()));
            } else {
                current.getBasicRemote().sendText(queued.text);
            }
            int status = acknowledgement.get(remaining, TimeUnit.MILLISECONDS);
            // Only a 2xx status counts as success: 204 succeeds, while 400 is reported as
            // rejected.
            boolean success = status >= 200 && status < 300;
            report(queued, success, _resources.getString(success ? "WebSocketRiverRequestManager.sent" : "WebSocketRiverRequestManager.rejected", status));
        } catch (TimeoutException e) {
            // After a timeout or any other failure the session is closed, so the next request
            // reconnects.
            report(queued, false, _resources.getString("WebSocketRiverRequestManager.timeout", config.getDestinationUrl()));
            closeSession();
        } catch (InterruptedException e) {
            report(queued, false, _resources.getString("WebSocketRiverRequestManager.stopped"));
            // The session stays open here; restoring the interrupt makes the next take throw,
            // which ends run, and run closes it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            report(queued, false, _resources.getString("WebSocketRiverRequestManager.send_failed", config.getDestinationUrl(), e.getMessage()));
            closeSession();
        } finally {
            // Removed on every path, so a later acknowledgement with this id completes nothing.
            acknowledgements.remove(messageId);
        }
    }

    private Session openSession() throws Exception {
        // Connects when there is no session or it has closed, so a dropped connection is replaced
        // on the next send.
        if (session == null || !session.isOpen()) {
            ClientEndpointConfig endpointConfig = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest(Map<String, List<String>> headers) {
                    // The zone header is added only when a non-empty value is configured.
                    String zone = config.getZoneHeaderValue();
                    if (zone != null && !zone.isEmpty()) {
                        headers.put(config.getZoneHeaderName(), Collections.singletonList(zone));
                    }
                    // The token is fetched at each connect, so a reconnect uses the token current
                    // at that moment.
                    headers.put("Authorization", Collections.singletonList("Bearer " + tokenRequester.getAccessToken()));
                }
            }).build();
            session = container.connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session opened, EndpointConfig openedConfig) {
                    // Handlers are attached on open: text frames are acknowledgements, and pong
                    // frames complete the current ping future.
                    opened.addMessageHandler(String.class, text -> acknowledge(text));
                    opened.addMessageHandler(PongMessage.class, message -> pong.complete(0));
                }
            }, endpointConfig, URI.create(config.getDestinationUrl()));
        }
        return session;
    }

    // the service's acknowledgement: {"messageId": ..., "statusCode": ...}
    private void acknowledge(String text) {
        try {
            JsonNode node = _mapper.readTree(text);
            // An acknowledgement for an id no longer awaited is ignored; a missing statusCode
            // reads as 0 and is reported as rejected.
            CompletableFuture<Integer> acknowledgement = acknowledgements.get(node.path("messageId").asText());
            if (acknowledgement != null) {
                acknowledgement.complete(node.path("statusCode").asInt());
            }
        } catch (IOException e) {
            // Text that is not JSON is logged and dropped, and the waiting send then times out.
            _logger.warn(e.getMessage());
        }
    }

    private void closeSession() {
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                _logger.debug(e.getMessage());
            }
            // Cleared so openSession builds a new connection; a close error is only logged at
            // debug level.
            session = null;
        }
    }

    private void report(QueuedRequest queued, boolean success, String message) {
        // the set is live: WebSocketSendImpl adds and removes callbacks while holding its monitor
        synchronized (callbacks) {
            for (IRiverStatusCallback callback : callbacks) {
                try {
                    // An exception from one callback is logged, so the other callbacks still get
                    // the outcome and the worker keeps running.
                    callback.transferStatus(queued.transferId, queued.request.getRiverName(), success, message);
                } catch (RuntimeException e) {
                    _logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
