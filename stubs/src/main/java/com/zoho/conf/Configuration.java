package com.zoho.conf;

/**
 * Stand-in for the product's settings store: reads Java system properties.
 */
public class Configuration {

    public static String getString(String name) {
        return System.getProperty(name);
    }

    public static String getString(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
