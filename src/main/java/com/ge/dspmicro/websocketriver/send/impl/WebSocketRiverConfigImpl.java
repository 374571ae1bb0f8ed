/*
 * Turns an OSGi configuration dictionary into the river settings read by the sender and the
 * request formatter. The constructor maps the dictionary through bnd's Configurable onto
 * WebSocketSendImpl.WebSocketRiverConfiguration, then validates each value as it stores it. The
 * river name is required, the destination URL must be a ws or wss address, and the tag-augment
 * pattern is checked and completed. The tag and device-ID regexes exposed here are the ones
 * fromPDataValue substitutes into that pattern, while the device ID itself is only set later
 * through setDeviceId.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketRiverConfigImpl implements IWebSocketRiverConfig {
    protected static Logger _logger = LoggerFactory.getLogger(WebSocketRiverConfigImpl.class);
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

    private static final String WEBSOCKET_URI_PREFIX = "ws://"; //$NON-NLS-1$
    private static final String SECURE_WEBSOCKET_URI_PREFIX = "wss://"; //$NON-NLS-1$

    private String riverName;
    private String destinationUrl;
    private String zoneHeaderName;
    private String zoneHeaderValue;
    private int timeout;
    private boolean sendCompressed;
    private long memoryLimit;
    private boolean augmentTag;
    private String augmentTagPattern;
    private String deviceId;

    /**
     * Once both keywords are removed, what remains of an augment pattern may hold only letters,
     * digits, '-', '.', '/', '_' and spaces.
     */
    private String validTagCharacters = "[-a-zA-Z0-9./_ ]*";
    /**
     * Regex for the literal '${tagName}' with '$' and '{' escaped; TAGNAME_LITERAL is the same
     * text unescaped, used when appending to patterns.
     */
    private String TAGNAME_PATTERN = "\\$\\{tagName}";
    private String TAGNAME_LITERAL = "${tagName}";
    private String TAGNAME_PATTERN_MATCHER = ".*" + TAGNAME_PATTERN + ".*";
    private String DEVICEID_PATTERN = "\\$\\{deviceId}";
    /**
     * Matches either keyword, so both can be stripped before the remaining characters are checked.
     */
    private String patternKeywords = "(" + DEVICEID_PATTERN + ")|(" + TAGNAME_PATTERN + ")";

    public WebSocketRiverConfigImpl(Dictionary<String, Object> props) throws ConfigurationException {
        // A ConfigurationException from the name or URL setter aborts construction, even though
        // compression has already been stored.
        WebSocketSendImpl.WebSocketRiverConfiguration config = Configurable.createConfigurable(WebSocketSendImpl.WebSocketRiverConfiguration.class, props);

        // river name is required
        setSendCompressed(config.compressed());
        setRiverName(config.riverName());
        setDestinationUrl(config.destinationUrl());
        setZoneHeaderName(config.zoneHeaderName());
        setZoneHeaderValue(config.zoneHeaderValue());
        setTimeout(config.timeout());
        setMemoryLimit(config.memoryLimit());
        setAugmentTag(config.augmentTag());
        setAugmentTagPattern(config.augmentTagPattern());

        // test the pattern
        if (augmentTag) {
            // An enabled flag with an empty or absent pattern is switched off rather than failing.
            if (augmentTagPattern == null || augmentTagPattern.equals("")) {
                // turn off augmentation if nothing was set
                setAugmentTag(false);
            } else {
                Pattern p = Pattern.compile(patternKeywords);
                Matcher m = p.matcher(augmentTagPattern);
                // Example: 'plant/${deviceId}' strips to 'plant/', which passes. '${deviceId}:x'
                // leaves ':x', so augmentation is turned off with a logged error instead of
                // failing construction.
                if (m.replaceAll("").matches(validTagCharacters) == false) {
                    String message = _resources.getString("WebSocketRiverConfigImpl.config.invalid.pattern", augmentTagPattern);
                    _logger.error(message);
                    setAugmentTag(false);
                } else {
                    // A pattern without '${tagName}' gets '-${tagName}' appended, so
                    // 'plant/${deviceId}' becomes 'plant/${deviceId}-${tagName}' and each tag
                    // still carries its own name.
                    if (!augmentTagPattern.matches(TAGNAME_PATTERN_MATCHER)) {
                        augmentTagPattern = augmentTagPattern + "-" + TAGNAME_LITERAL;
                    }
                    String message = _resources.getString("WebSocketRiverConfigImpl.config.using.pattern", augmentTagPattern);
                    _logger.info(message);
                }

            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(toString());
        }

    }

    private void setDestinationUrl(String url) throws ConfigurationException {
        if (url == null || url.length() == 0) {
            String message =_resources.getString("WebSocketRiverConfigImpl.config.empty", IWebSocketRiverConfig.PROPKEY_DESTINATION_URL);
            _logger.warn(message);
        } else if (url.startsWith(WEBSOCKET_URI_PREFIX) || url.startsWith(SECURE_WEBSOCKET_URI_PREFIX)) {
            destinationUrl = url.trim();
        } else {
            throw new ConfigurationException(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, _resources.getString("WebSocketRiverConfigImpl.config.url.invalid"));
        }
    }

    private void setRiverName(String name) throws ConfigurationException {
        // Only a null or zero-length name is refused. A name made only of spaces passes this check
        // and is stored as an empty string after trim.
        if (name == null || name.length() == 0) {
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", IWebSocketRiverConfig.PROPKEY_RIVER_NAME);
            throw new ConfigurationException(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, message);
        }

        riverName = name.trim();
    }

    public void setZoneHeaderName(String headerName) {
        zoneHeaderName = headerName;
    }

    public void setZoneHeaderValue(String value) {
        // no filtering here
        zoneHeaderValue = value;
    }

    @Override
    public String getZoneHeaderValue() {
        return zoneHeaderValue;
    }

    @Override
    public String getName() {
        return riverName;
    }

    @Override
    public String getDestinationUrl() {
        return destinationUrl;
    }

    @Override
    public String getZoneHeaderName() {
        return zoneHeaderName;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeOut) {
        timeout = timeOut;
    }

    @Override
    public boolean isSendCompressed() {
        return sendCompressed;
    }

    public void setSendCompressed(boolean sendCompressed) {
        this.sendCompressed = sendCompressed;
    }

    @Override
    public long getMemoryLimit() {
        // Zero and negative configured limits both read back as 0; for example, -5 gives 0.
        return memoryLimit > 0 ? memoryLimit : 0l;
    }

    public void setMemoryLimit(long limit) {
        memoryLimit = limit;
    }

    @Override
    public boolean shouldAugmentTag() {
        return this.augmentTag;
    }

    @Override
    public String getAugmentTagPattern() {
        return augmentTagPattern;
    }

    public void setAugmentTag(boolean augmentTag) {
        this.augmentTag = augmentTag;
    }

    public void setAugmentTagPattern(String pattern) {
        augmentTagPattern = pattern;
    }

    @Override
    public void setDeviceId(String deviceId) {
        // The device ID is null until this is called; fromPDataValue substitutes it for
        // '${deviceId}'.
        this.deviceId = deviceId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The regex form is returned, not the literal, because callers pass it to String.replaceAll.
     */
    @Override
    public String getTagNamePattern() {
        return TAGNAME_PATTERN;
    }

    @Override
    public String getDeviceIdPattern() {
        return DEVICEID_PATTERN;
    }
}
