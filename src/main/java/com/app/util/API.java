package com.app.util;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The base of every request: Gson serializes it, each call adds its own fields, and the JSON goes
 * to the server Base64-encoded in the form field "data".
 */
public class API implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String toBase64(String input) {
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
