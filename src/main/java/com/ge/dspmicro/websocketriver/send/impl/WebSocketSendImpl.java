/*
 * Sends data over a WebSocket river as an OSGi declarative-services component that activates only
 * when a configuration exists, because its configuration policy is require. Activation builds a
 * config object from the component properties and sets the container's async send timeout. It then
 * joins a shared ping route service, or registers one, and creates a request manager that receives
 * the config, the callback set, the container and the token requester. Both transfer and the
 * deprecated API send build an internal request and pass it to the private send, which checks the
 * destination URL, stamps a deadline and queues the request under a new UUID. Deactivation stops
 * the manager and removes this instance from the shared ping service.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.WebSocketContainer;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * designateFactory ties the component to the metatype interface at the end, so each factory
 * configuration yields its own instance. The instance is published under both the
 * WebSocket-specific interface and the generic river interface.
 */
@Component(
        immediate = true,
        name = "com.ge.dspmicro.websocketriver.send",
        provide = { IWebsocketSend.class, IRiverSend.class },
        designateFactory = WebSocketSendImpl.WebSocketRiverConfiguration.class,
        configurationPolicy = ConfigurationPolicy.require)
public class WebSocketSendImpl implements IWebsocketSend, IRiverSend {
    // names and built-in defaults for config values
    protected final static String PROPKEY_SEND_TYPE = "sendType";

    // collaborators
    private ISecurityUtils securityUtils;
    // Assigned only in activate, so getRiverName and the private send need activation to have
    // completed first.
    private IWebSocketRiverConfig wsRiverConfig;

    // data
    private Set<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
    // Stays null if activate throws before constructing it, which is why deactivate checks it. The
    // same callbacks set instance is handed to it at construction.
    private WebSocketRiverRequestManager manager;

    // dependencies
    private WebSocketContainer clientContainer;
    private IValidateRoute validateRoute;
    private ITokenRequester tokenRequester;
    // This lock is static, so it is shared by every instance of this class. Two rivers activating
    // at once cannot both miss the shared ping service and each register their own.
    private static Object validateRouteLock = new Object();
    
    // device id (if specified, otherwise null)
    private String deviceId;

    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(WebSocketSendImpl.class);

    // lifecycle

    @Activate
    public void activate(ComponentContext ctx) {
        // With no properties there is nothing to build a config from, so the else branch fails
        // activation with a localized message.
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        if (origDictionary != null) {
            try {
                // activate declares no checked exceptions, so the ConfigurationException is
                // wrapped in RiverException, which must be unchecked. An invalid configuration
                // therefore aborts activation.
                wsRiverConfig = new WebSocketRiverConfigImpl(origDictionary);
            } catch (ConfigurationException ce) {
                throw new RiverException(ce);
            }
            
            // The configured timeout is in milliseconds, as the WebSocket API expects, so the
            // default of 10000 gives a 10 second async send timeout. This relies on the mandatory
            // container reference being bound before activate runs.
            clientContainer.setAsyncSendTimeout(wsRiverConfig.getTimeout());

            // register or augment an IValidateRoute service that pings any configured URLs
            registerPingService(ctx);

            // Built only after the config and the container timeout are in place, since it
            // receives both.
            manager = new WebSocketRiverRequestManager(wsRiverConfig, callbacks, new PredixTimeSeriesServiceRequestFormatter(), clientContainer, tokenRequester);
            
            // bind the configuration of this component to this bundle's location
            String servicePid = (String) ctx.getProperties().get(org.osgi.framework.Constants.SERVICE_PID);
            // The service PID comes from this component's own properties, so the binding applies
            // to this factory instance's configuration only.
            securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

            // attempt to set device id if provided by client identity
            wsRiverConfig.setDeviceId(deviceId);
        } else {
            throw new RiverException(_resources.getString("WebSocketSendImpl.config.read.fail"));
        }
    }

    // Looks for an IValidateRoute whose route name is "WebSocket River Route" and adds this sender
    // to it. If none exists, it creates a WebSocketRiverPing holding this sender and registers it.
    private void registerPingService(ComponentContext ctx) {
        synchronized (validateRouteLock) {
            boolean pingServiceAvailable = false;
            try {
                // A null filter matches every IValidateRoute, and the call returns null rather
                // than an empty array when there are none, hence the null check.
                @SuppressWarnings("unchecked")
                ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
                if (pingServices != null) {
                    for (ServiceReference<IValidateRoute> route : pingServices) {
                        // Check if our route's already a registered service
                        IValidateRoute service = ctx.getBundleContext().getService(route);
                        // A route with this name is treated as the WebSocketRiverPing registered
                        // below, and this instance joins it instead of creating another.
                        if (service != null && "WebSocket River Route".equals(service.getRouteName())) {
                            ((WebSocketRiverPing) service).addIWebsocketSend(this);
                            pingServiceAvailable = true;
                            // Each getService is matched by an ungetService, both on the match
                            // before breaking and for every non-matching reference below.
                            ctx.getBundleContext().ungetService(route);
                            break;
                        }
                        ctx.getBundleContext().ungetService(route);
                    }
                }
                // The new ping is registered under two interfaces, so it answers route validation
                // and is also a status callback. Because of the multiple, dynamic callback
                // reference, that means it can be bound into addRiverStatusCallback as well.
                if (!pingServiceAvailable) {
                    // Register a new ping service with us in it
                    WebSocketRiverPing pingService = new WebSocketRiverPing();
                    pingService.addIWebsocketSend(this);
                    ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
                    ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
                }
            } catch (InvalidSyntaxException e) {
                // Not an issue
            }
        }
    }

    // Stops the manager, then takes this instance out of the shared ping service. The ping service
    // itself stays registered even when no sender remains in it.
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (manager != null) {
            manager.stop();
        }
        
        try {
            @SuppressWarnings("unchecked")
            ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[])ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
                for (ServiceReference<IValidateRoute> route : pingServices) {
                    // Check if our route's already a registered service
                    IValidateRoute service = ctx.getBundleContext().getService(route);
                    if (service != null && "WebSocket River Route".equals(service.getRouteName())) {
                        // Remove our no longer relevant service
                        ((WebSocketRiverPing) service).removeIWebsocketSend(this);
                        ctx.getBundleContext().ungetService(route);
                        break;
                    }
                    ctx.getBundleContext().ungetService(route);
                }
            }
        } catch (InvalidSyntaxException e) {
            // Not an issue
        }
    }

    // dependency wiring callbacks
    @Reference(type='*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        // The guard skips the resource lookup when debug logging is off.
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.added"));
        }
        // Binds and unbinds of this dynamic reference can run on other threads, and HashSet is not
        // thread-safe. Adding the same callback twice leaves a single entry.
        synchronized(callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback_removed"));
        }
        synchronized(callbacks) {
            callbacks.remove(callback);
        }
    }

    // Keeps only a route named "WebSocket River Route"; if several are bound, the last one wins.
    @Reference(type='*')
    public void addValidateRoute(IValidateRoute route) {
        if("WebSocket River Route".equals(route.getRouteName())) {
            validateRoute = route;
        }
    }

    public void removeValidateRoute(IValidateRoute route) {
        // Removing any route with that name clears the field, even if a different one was stored.
        if("WebSocket River Route".equals(route.getRouteName())) {
            validateRoute = null;
        }
    }

    // send data via this river

    public UUID getRiverId() {
        return null;
    }

    @Override
    public String getRiverName() {
            // Requires activate to have built wsRiverConfig.
            return wsRiverConfig.getName();
    }

    public IValidateRoute getValidateRoute() {
        return validateRoute;
    }

    /**
     * Sends the given data through this river; a "sendType" property of PING sends a ping request.
     */
    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        // create a request (currently using a WebSocket River-specific request type)
        WebSocketRiverRequest request;
        // The match is exact and case-sensitive against the enum name, so {"sendType":"PING"}
        // gives a ping request. {"sendType":"ping"}, a missing key or null properties give a
        // default request.
        if (null != properties && WebSocketRiverRequest.WebSocketSendType.PING.name().equals(properties.get(PROPKEY_SEND_TYPE))) {
            request = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            request = new WebSocketRiverRequest();
        }
        // The river name comes from the config, not from the caller's properties.
        request.setRiverName(this.getRiverName());
        request.setData(data);

        return send(request);
    }

    /**
     * Sends an API-level request by converting it to an internal request.
     *
     * @param request The request to send
     * @return {@link UUID}
     */
    @Override
    @Deprecated
    public UUID send(com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest request) {
        // create request (see note in transfer method about Web Socket River Request)
        WebSocketRiverRequest newRequest;

        // Only PING carries over from the API type; any other type becomes a default internal
        // request.
        if (com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
            newRequest = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            newRequest = new WebSocketRiverRequest();
        }
        newRequest.setRiverName(this.getRiverName());
        newRequest.setData(request.getData());

        return send(newRequest);
    }

    // Fails before a UUID is made if no URL is configured. Otherwise the deadline is now plus the
    // timeout: at 1,000,000 ms with the 10000 default it is 1,010,000, and the request is handed
    // to the manager under a fresh UUID that the caller gets back.
    private UUID send(WebSocketRiverRequest request) {
        if (wsRiverConfig.getDestinationUrl() == null || wsRiverConfig.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString("WebSocketRiverSendImpl.no_url_configured", wsRiverConfig.getName()));
        }

        // Queue request by UUID
        UUID transferId = UUID.randomUUID();
        // Set timeout property to absolute time
        request.setTimeout((new Date()).getTime()+wsRiverConfig.getTimeout());

        // Let manager handle requests
        manager.addRequest(transferId, request);
        // For every call to send a new UUID is created and returned.
        return transferId;
    }

    // dependency (un)wiring callbacks

    @Reference
    public void setWebSocketContainer(WebSocketContainer container) {
        // This is the container whose async send timeout activate sets and which the manager
        // receives.
        clientContainer = container;
    }

    public void unsetWebSocketContainer(WebSocketContainer container) {
        clientContainer = null;
    }

    @Reference
    public void setTokenRequester(ITokenRequester tokenRequester) {
        this.tokenRequester = tokenRequester;
    }

    public void unsetTokenRequester(ITokenRequester tokenRequester) {
        this.tokenRequester = null;
    }
    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        this.securityUtils = null;
    }

    // A null identity leaves any earlier device id in place. The id reaches the config only when
    // activate runs.
    @Reference
    public void setClientIdentity(IClientIdentity clientIdentity) {
        if (clientIdentity != null) {
            deviceId = clientIdentity.getDeviceId();
        }
    }
    
    // After unbinding, a later activate passes a null device id to the config.
    public void unsetClientIdentity(IClientIdentity clientIdentity) {
        deviceId = null;
    }

    // metatype configuration of a WebSocket river
    @Meta.OCD(name = "%websocketRiverSend.name", localization = "OSGI-INF/l10n/bundle")
    interface WebSocketRiverConfiguration {
        /**
         * Each id is the configuration property key under which the value is stored; riverName is
         * the only required one.
         */
        @Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.websocketriver.send.river.name", required = true, deflt = "")
        String riverName();

        @Meta.AD(name = "%destinationUrl.name", description = "%destinationUrl.description", id = "com.ge.dspmicro.websocketriver.send.destination.url", required = false, deflt = "")
        String destinationUrl();

        @Meta.AD(name = "%zoneHeaderName.name", description = "%zoneHeaderName.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.name", required = false, deflt = "Predix-Zone-Id")
        String zoneHeaderName();

        @Meta.AD(name = "%zoneHeaderValue.name", description = "%zoneHeaderValue.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.value", required = false, deflt = "")
        String zoneHeaderValue();

        /**
         * In milliseconds, it sets both the container's async send timeout and each request's
         * deadline offset.
         */
        @Meta.AD(name = "%timeout.name", description = "%timeout.description", id = "com.ge.dspmicro.websocketriver.send.timeout", required = false, deflt = "10000")
        int timeout();

        @Meta.AD(name = "%compressed.name", description = "%compressed.description", id = "com.ge.dspmicro.websocketriver.send.compressed", required = false, deflt = "false")
        boolean compressed();

        /**
         * The default is 0; how the limit is applied is decided outside this class.
         */
        @Meta.AD(name = "%memLimit.name", description = "%memLimit.description", id = "com.ge.dspmicro.websocketriver.send.memory.limit", required = false, deflt = "0")
        long memoryLimit();

        @Meta.AD(name = "%augmentTag.name", description = "%augmentTag.description", id = "com.ge.dspmicro.websocketriver.send.tag.augment", required = false, deflt = "false")
        boolean augmentTag();

        /**
         * The default pattern is the literal ${tagname}, used only when augmentTag is configured.
         */
        @Meta.AD(name = "%augmentTagPattern.name", description = "%augmentTagPattern.description", id = "com.ge.dspmicro.websocketriver.send.tag.pattern", required = false, deflt = "${tagname}")
        String augmentTagPattern();
    }
    
}
