package com.ge.dspmicro.websocketriver.send.api;

public interface IWebSocketRiverConfig {
    /**
     * Property keys for the river configuration; values are read through
     * WebSocketRiverConfiguration when the config object is built.
     */
    public static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.websocketriver.send.river.name";
    public static final String PROPKEY_DESTINATION_URL = "com.ge.dspmicro.websocketriver.send.destination.url";
    public static final String PROPKEY_ZONE_HEADER_NAME = "com.ge.dspmicro.websocketriver.send.header.zone.name";
    public static final String PROPKEY_ZONE_HEADER_VALUE = "com.ge.dspmicro.websocketriver.send.header.zone.value";
    public static final String PROPKEY_USE_COMPRESSION = "com.ge.dspmicro.websocketriver.send.compressed";
    public static final String PROPKEY_MEMORY_LIMIT = "com.ge.dspmicro.websocketriver.send.memory.limit";
    public static final String PROPKEY_AUGMENT_TAG = "com.ge.dspmicro.websocketriver.send.tag.augment";
    public static final String PROPKEY_AUGMENT_TAG_PATTERN = "com.ge.dspmicro.websocketriver.send.tag.pattern";
    public static final String PROPKEY_TIMEOUT = "com.ge.dspmicro.websocketriver.send.timeout";

    /**
     * Gets the name of this river.
     * @return The river name
     */
    public String getName();

    /**
     * Gets the destination URL which specifies the location to which the data will be sent.
     * @return The destination URL
     */
    public String getDestinationUrl();

    /**
     * Gets the timeout that will be used when using this river.
     * @return The configured timeout
     */
    public int getTimeout();

    /**
     * Gets the name of the zone header
     * @return The name of the zone header
     */
    public String getZoneHeaderName();

    /**
     * Gets the value of the zone header
     * @return The value of the zone header
     */
    public String getZoneHeaderValue();

    /**
     * Returns whether the river adapter should augment tag names using the detected deviceID
     * @return Whether to augment tag names with the deviceID
     */
    public boolean shouldAugmentTag();

    /**
     * Returns the pattern for constructing augmented tag names
     * @return The pattern used when augmenting tag names
     */
    public String getAugmentTagPattern();

    /**
     * True when payloads are to be sent compressed.
     */
    public boolean isSendCompressed();

    /**
     * Gets the configured memory limit.
     * @return The memory limit, never negative
     */
    public long getMemoryLimit();

    /**
     * The device id is not part of the property set; it is set later through setDeviceId and
     * replaces the device id placeholder in the augment pattern.
     */
    public String getDeviceId();
    public void setDeviceId(String deviceId);

    /**
     * Returns a regular expression, not literal text, so it can be passed straight to
     * String.replaceAll.
     */
    public String getTagNamePattern();

    /**
     * Also a regular expression, matched against the augment pattern to find the device id
     * placeholder.
     */
    public String getDeviceIdPattern();
}
