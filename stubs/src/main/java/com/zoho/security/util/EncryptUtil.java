package com.zoho.security.util;

/**
 * Stand-in for the product's encryption utility. It has no key store: values are kept in plain
 * text here and come back as given. A null value means nothing is stored, and fails.
 */
public class EncryptUtil {

    public static String checkAndDecrypt(String value) throws Exception {
        if (value == null) {
            throw new Exception("No stored value to decrypt");
        }
        return value;
    }
}
