/*
 * Stores the player's language, limited to zh, en or tr, and a random install identity in private
 * shared preferences. getLanguage prefers a valid saved choice and otherwise falls back to the
 * system locale. getInstallIdentity creates and commits the identity on its first call and returns
 * the stored copy after that.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Per-install identity and the player's language choice, both kept in shared preferences.
 */
public abstract class BridgeInfo {

    private static final String PREF_LANGUAGE = "csno_language";
    private static final String PREF_SELECTED = "selected";
    private static final String PREF_IDENTITY = "csno_install_identity";
    private static final String KEY_IDENTITY = "id";

    /** Stores a supported two-letter language code; returns it, or an empty string when
     *  the code is unsupported or could not be saved. */
    public static String setLanguage(String language, Context context) {
        String code = language == null ? "" : language;
        boolean known = "zh".equals(code) || "en".equals(code) || "tr".equals(code);
        if (!known) return "";
        SharedPreferences p = context.getSharedPreferences(PREF_LANGUAGE, Context.MODE_PRIVATE);
        return p.edit().putString(PREF_SELECTED, code).commit() ? code : "";
    }

    public static String getLanguage(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_LANGUAGE, Context.MODE_PRIVATE);
        String selected = p.getString(PREF_SELECTED, "");
        // Only a known code is taken from storage, so a blank or other stored value falls through
        // to the locale; for example, stored "" with locale "de" yields "en".
        if ("zh".equals(selected) || "en".equals(selected) || "tr".equals(selected)) return selected;
        String system = Locale.getDefault().getLanguage();
        return "zh".equals(system) ? "zh" : "tr".equals(system) ? "tr" : "en";
    }

    /**
     * Static synchronized locks the class, so two concurrent first calls cannot each store a
     * different identity.
     */
    public static synchronized String getInstallIdentity(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_IDENTITY, Context.MODE_PRIVATE);
        String stored = p.getString(KEY_IDENTITY, "");
        // Anything other than 32 lowercase hex digits, the empty default included, is replaced.
        if (stored.matches("[0-9a-f]{32}")) return stored;

        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder value = new StringBuilder(32);
        for (byte b : random) {
            // Writes the high nibble first, and forDigit gives lowercase, so byte 0xA7 becomes
            // "a7" and 16 bytes give the 32 characters the check above expects.
            value.append(Character.forDigit((b >>> 4) & 0x0F, 16));
            value.append(Character.forDigit(b & 0x0F, 16));
        }
        String next = value.toString();
        if (!p.edit().putString(KEY_IDENTITY, next).commit()) {
            throw new IllegalStateException("Install identity could not be saved");
        }
        return next;
    }

}
