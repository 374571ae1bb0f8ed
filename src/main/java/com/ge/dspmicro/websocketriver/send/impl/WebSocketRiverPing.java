package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The route shared by every WebSocket river: validating it pings the destination of each river
 * that joined it, and the outcomes come back through its status callback role.
 */
public class WebSocketRiverPing implements IValidateRoute, IRiverStatusCallback {
    private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverPing.class);
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    /**
     * Passed with every transfer so the river queues a ping rather than data. The map is built
     * once and cannot be modified.
     */
    private static final Map<String, String> PING_PROPERTIES = Collections.singletonMap(WebSocketSendImpl.PROPKEY_SEND_TYPE, WebSocketRiverRequest.WebSocketSendType.PING.name());
    // each river reports every outcome by its own deadline; this only bounds the wait for one
    // whose report never comes
    private static final long OUTCOME_WAIT_MS = 60000;

    /**
     * Copy-on-write, so validateRoute can iterate while rivers join or leave. addIfAbsent keeps
     * one entry per sender.
     */
    private final CopyOnWriteArrayList<IWebsocketSend> senders = new CopyOnWriteArrayList<IWebsocketSend>();
    // outcomes awaited, by transfer id
    private final Map<UUID, CompletableFuture<Boolean>> outcomes = new HashMap<UUID, CompletableFuture<Boolean>>();

    public void addIWebsocketSend(IWebsocketSend sender) {
        senders.addIfAbsent(sender);
    }

    public void removeIWebsocketSend(IWebsocketSend sender) {
        senders.remove(sender);
    }

    @Override
    public String getRouteName() {
        return "WebSocket River Route";
    }

    /**
     * Pings through every river that joined this route.
     * @return True when every ping succeeds
     */
    @Override
    public boolean validateRoute() {
        // One future per sender. A river that fails to queue gets a future already completed
        // false.
        List<CompletableFuture<Boolean>> awaited = new ArrayList<CompletableFuture<Boolean>>();
        for (IWebsocketSend sender : senders) {
            CompletableFuture<Boolean> outcome = new CompletableFuture<Boolean>();
            awaited.add(outcome);
            try {
                // held so that the outcome cannot be reported before it is awaited
                synchronized (outcomes) {
                    // transferStatus takes the same lock, so it waits until the id returned by
                    // transfer has been put.
                    outcomes.put(sender.transfer(new ByteArrayInputStream(new byte[0]), PING_PROPERTIES), outcome);
                }
            } catch (RuntimeException e) {
                // A river that throws instead of queuing counts as a failed ping; the remaining
                // rivers are still pinged.
                _logger.warn(_resources.getString("WebSocketRiverPing.failed", sender.getRiverName(), e.getMessage()));
                outcome.complete(false);
            }
        }
        // With no senders the route is valid.
        boolean valid = true;
        for (CompletableFuture<Boolean> outcome : awaited) {
            try {
                // Every future is waited on, even after a failure. Each wait can take up to a
                // minute, so the total can reach a minute per river.
                valid &= outcome.get(OUTCOME_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // A timeout or any other failure of the wait makes the route invalid.
                valid = false;
            }
        }
        synchronized (outcomes) {
            // Drops entries whose report never came, so a late report finds nothing and is
            // ignored.
            outcomes.values().removeAll(awaited);
        }
        return valid;
    }

    @Override
    public void transferStatus(UUID transferId, String riverName, boolean success, String message) {
        CompletableFuture<Boolean> outcome;
        synchronized (outcomes) {
            // Reports for transfers no validation is waiting on, such as ordinary data, find no
            // entry.
            outcome = outcomes.remove(transferId);
        }
        if (outcome != null) {
            outcome.complete(success);
        }
    }
}
