/*
 * Keeps a process-wide dictionary of localized dialog text, keyed by category and then language,
 * and checks URLs against strict HTTPS rules. On first use, getDialog loads the bundled asset
 * through loadDialogs, which validates every category and text before publishing a reparsed copy.
 * Readers only ever get copies of one category, and getDialogText turns any failure into an empty
 * string.
 */
package com.zennoro.csgo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Immutable localized error/dialog dictionary and strict URL validation. */
public abstract class DialogStore {
    public static volatile JSONObject dialogs;
    public static String dialogsSource;

    /** Accept only a bounded HTTPS URL without control characters, backslashes or user info. */
    public static boolean isSafeUrl(String value) {
        if (value == null || value.isEmpty() || value.length() > 2048) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= ' ' || c == 0x7F || c == '\\') return false;
            // A percent escape is decoded and judged like a raw char: "%0a" gives 10 and is
            // rejected, while "%41" gives 65 and passes. An escape without two hex digits after it
            // is left to the URI parser.
            if (c == '%' && i + 2 < value.length()) {
                int high = Character.digit(value.charAt(i + 1), 16), low = Character.digit(value.charAt(i + 2), 16);
                int decoded = high >= 0 && low >= 0 ? (high << 4) | low : -1;
                if (decoded >= 0 && (decoded < 0x20 || decoded == 0x7F || decoded == '\\')) return false;
            }
        }
        try {
            URI uri = new URI(value);
            // Requires an https scheme in any letter case, a hierarchical URI, no user info and a
            // non-empty host; if a port is given, it must be 1 to 65535.
            return "https".equalsIgnoreCase(uri.getScheme()) && !uri.isOpaque()
                    && uri.getRawUserInfo() == null && uri.getHost() != null && !uri.getHost().isEmpty()
                    && (uri.getPort() == -1 || (uri.getPort() > 0 && uri.getPort() <= 65535));
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /** Validate and publish a dialog dictionary. */
    public static synchronized void loadDialogs(JSONObject json) throws JSONException {
        if (json == null || json.toString().length() > 50_000)
            throw new SecurityException("Invalid dialog dictionary");
        String source = json.toString();
        // The same text is already published, so there is nothing to validate or replace.
        if (dialogs != null && source.equals(dialogsSource)) return;
        Iterator<String> categories = json.keys();
        while (categories.hasNext()) {
            String category = categories.next();
            // Keys must be 1 to 40 lowercase letters or underscores; getJSONObject throws when a
            // category is not an object, so any bad entry publishes nothing.
            if (!category.matches("[a-z_]{1,40}"))
                throw new SecurityException("Invalid dialog key");
            JSONObject messages = json.getJSONObject(category);
            Iterator<String> languages = messages.keys();
            while (languages.hasNext()) {
                Object value = messages.get(languages.next());
                if (!(value instanceof String) || ((String) value).length() > 8192)
                    throw new SecurityException("Invalid dialog text");
            }
        }
        // Publishes a fresh parse of the checked text, so later edits to the caller's object never
        // reach readers.
        dialogs = new JSONObject(source);
        dialogsSource = source;
    }

    public static JSONObject getDialog(String key, Context ctx) throws IOException, JSONException {
        // Double-checked: only the first caller reads the asset, and the read is capped at 65,536
        // bytes.
        if (dialogs == null) synchronized (DialogStore.class) {
            if (dialogs == null) {
                // Load the bundled dictionary on first use.
                try (java.io.InputStream in = ctx.getAssets().open("csno_dialogs.json")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) > 0;) {
                        if (bytes.size() + read > 65_536)
                            throw new SecurityException("Dialog bootstrap size");
                        bytes.write(buffer, 0, read);
                    }
                    loadDialogs(new JSONObject(bytes.toString("UTF-8")));
                }
            }
        }
        JSONObject level2Dialogs = dialogs.optJSONObject(key);
        if (level2Dialogs == null)
            return new JSONObject();
        // Copies the category through a text round-trip so callers cannot edit the shared
        // dictionary; an unknown key gives an empty object.
        return new JSONObject(level2Dialogs.toString());
    }

    public static String getDialogText(Context c, String dialog, String key) {
        try {
            return getDialog(dialog, c).optString(key);
        } catch (Exception ignored) {
            return "";
        }
    }
}
