/*
 * Checks that WebSocketRiverConfigImpl rejects an empty river name, accepts only ws and wss
 * destination URLs and names the bad property, and decides from the tag pattern whether tags are
 * augmented.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

public class WebSocketRiverConfigImplTest {

    /**
     * Builds the minimal properties; tag augmentation is switched on only when a pattern is given.
     */
    static Hashtable<String, Object> props(String name, String url, String pattern) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, name);
        props.put(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, url);
        if (pattern != null) {
            props.put(IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG, "true");
            props.put(IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG_PATTERN, pattern);
        }
        return props;
    }

    @Test(expected = ConfigurationException.class)
    public void riverNameIsRequired() throws Exception {
        new WebSocketRiverConfigImpl(props("", "ws://localhost:1/x", null));
    }

    @Test
    public void onlyWebSocketUrlsAreAccepted() throws Exception {
        // A padded river name is accepted, and the wss URL comes back unchanged.
        assertEquals("wss://cloud/x", new WebSocketRiverConfigImpl(props(" river ", "wss://cloud/x", null)).getDestinationUrl());
        try {
            new WebSocketRiverConfigImpl(props("river", "http://cloud/x", null));
            throw new AssertionError("http URL accepted");
        } catch (ConfigurationException e) {
            // The exception names the destination URL property as the one at fault.
            assertEquals(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, e.getProperty());
        }
    }

    @Test
    public void augmentPatternIsChecked() throws Exception {
        // A pattern that already holds ${tagName} leaves augmentation off; one without it turns
        // augmentation on and gets -${tagName} appended.
        assertFalse(new WebSocketRiverConfigImpl(props("river", "ws://h/x", "${deviceId}:${tagName}")).shouldAugmentTag());
        WebSocketRiverConfigImpl config = new WebSocketRiverConfigImpl(props("river", "ws://h/x", "site-${deviceId}"));
        assertTrue(config.shouldAugmentTag());
        assertEquals("site-${deviceId}-${tagName}", config.getAugmentTagPattern());
    }
}
