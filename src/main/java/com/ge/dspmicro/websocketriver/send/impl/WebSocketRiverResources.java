package com.ge.dspmicro.websocketriver.send.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The river's messages, read from the messages resource bundle inside this bundle.
 */
public class WebSocketRiverResources {
    private static final WebSocketRiverResources _instance = new WebSocketRiverResources();
    /**
     * Loaded through this class's loader, so resources inside this bundle are found. A missing
     * bundle fails class initialization.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.websocketriver.send.impl.messages", Locale.getDefault(), WebSocketRiverResources.class.getClassLoader());

    public static WebSocketRiverResources getInstance() {
        return _instance;
    }

    /**
     * @return The message of the key with the arguments put in its {0}, {1}... places, or the key
     *         itself when the bundle does not hold it
     */
    public String getString(String key, Object... args) {
        try {
            // MessageFormat formats numbers for the default locale; in English a limit of 20000
            // shows as 20,000.
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
