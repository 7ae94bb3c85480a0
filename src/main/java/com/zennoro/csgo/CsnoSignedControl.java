/*
 * Checks signed JSON policy documents: the native verifier sees the whole response, and the JSON
 * text is read from byte 129 onward. parsePolicy serves a live request: it matches nonce, build
 * and kind, and bounds the response's age with the monotonic clock. parseCachedPolicy accepts only
 * gpu_rules documents for this build, inside their wall-clock window. Both return just the payload
 * object and throw SecurityException on any mismatch. randomHex makes the 32-character nonce.
 */
package com.zennoro.csgo;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class CsnoSignedControl {

    /** False when libcsno_control is absent (as in this build): every signed document is then refused. */
    private static final boolean VERIFIER_LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("csno_control");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.w("CsnoSignedControl", "no signature verifier: " + e);
        }
        VERIFIER_LOADED = loaded;
    }

    /**
     * Calling it without the library loaded would throw UnsatisfiedLinkError, so VERIFIER_LOADED
     * is tested first and the || stops before the call.
     */
    private static native boolean verify(byte[] signedResponse);

    public static JSONObject parsePolicy(byte[] signedResponse, String expectedNonce, long appBuild,
                                  long acceptedElapsed, String kind) throws JSONException {
        if (!VERIFIER_LOADED || !verify(signedResponse)) throw new SecurityException("Invalid policy signature");
        // A response shorter than 129 bytes makes this constructor throw
        // StringIndexOutOfBoundsException.
        JSONObject document = new JSONObject(new String(signedResponse, 129,
                signedResponse.length - 129, StandardCharsets.UTF_8));
        long issuedAt = document.getLong("issued_at");
        long expiresAt = document.getLong("expires_at");
        // The issue window must be positive and at most 300 s. The time since acceptedElapsed, an
        // elapsedRealtime reading, must be non-negative and at most the smaller of 20000 ms and
        // the window in ms. E.g. issued_at 1000 and expires_at 1010 give a 10000 ms limit, so a
        // response accepted 12 s ago fails.
        if (!expectedNonce.equals(document.getString("nonce")) || document.getLong("app_build") != appBuild
                || !kind.equals(document.getString("kind")) || expiresAt <= issuedAt
                || expiresAt - issuedAt > 300 || SystemClock.elapsedRealtime() - acceptedElapsed < 0
                || SystemClock.elapsedRealtime() - acceptedElapsed
                > Math.min(20_000, (expiresAt - issuedAt) * 1000)) {
            throw new SecurityException("Stale or mismatched policy");
        }
        return document.getJSONObject("payload");
    }

    /** 缓存的策略只接受与当前版本一致、kind 为 gpu_rules 的文档；签发时间允许 30 秒的时钟偏差。 */
    public static JSONObject parseCachedPolicy(long appBuild, byte[] signedResponse) throws JSONException {
        if (!VERIFIER_LOADED || !verify(signedResponse)) throw new SecurityException("Invalid cached policy signature");
        JSONObject document = new JSONObject(new String(signedResponse, 129,
                signedResponse.length - 129, StandardCharsets.UTF_8));
        long issuedAt = document.getLong("issued_at");
        long expiresAt = document.getLong("expires_at");
        // Wall-clock seconds here; e.g. issued_at 1000 and expires_at 1300 accept now from 970
        // through 1299.
        long now = System.currentTimeMillis() / 1000;
        if (document.getLong("app_build") != appBuild || !"gpu_rules".equals(document.getString("kind"))
                || expiresAt <= issuedAt || expiresAt - issuedAt > 300 || now < issuedAt - 30 || now >= expiresAt) {
            throw new SecurityException("Cached policy belongs to another version");
        }
        return document.getJSONObject("payload");
    }

    /**
     * 16 bytes from SecureRandom, each written as two lowercase hex digits, with & 0xff stopping
     * sign extension, so the result always has 32 characters.
     */
    public static String randomHex() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        StringBuilder output = new StringBuilder(nonce.length * 2);
        for (byte value : nonce) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }
}
