/*
 * Loads the messages bundle once, when the class initializes, and shares it through one eager
 * instance. A key the bundle lacks makes either getString throw MissingResourceException.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The plug-in's messages, from the messages properties of this package.
 */
public final class EnrollPluginResources {

    private static final EnrollPluginResources INSTANCE = new EnrollPluginResources();

    private final ResourceBundle bundle =
            ResourceBundle.getBundle("com.ge.dspmicro.webconsole.predixcloud.enrollment.messages");

    private EnrollPluginResources() {
    }

    public static EnrollPluginResources getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Fills the pattern's {0}, {1} slots in order. For example, io_error with "Connection refused"
     * gives "The UAA could not be reached: Connection refused". The one-argument overload above
     * returns the pattern without MessageFormat processing.
     */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
