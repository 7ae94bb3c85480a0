/*
 * Runs the activation and lease flow against the access service. A P-256 signing key kept in
 * AndroidKeyStore under one alias signs challenges fetched from the service, and the challenge,
 * public-key hash and signature are returned as query parameters to append to a request. Static
 * volatile fields hold the status string returned by getStatus and a single-use cached challenge
 * that storeLease fills and buildLeaseParams consumes. ensureInstallKey must run first, because
 * both parameter builders return an empty string when the key is absent. Asset copying,
 * boot-directory cleanup and font linking are helpers used by the same boot path.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.content.res.AssetManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessCrypto {
    /**
     * Status string read by getStatus; startActivation sets it to "invalid" or "working" before
     * any thread starts.
     */
    public static volatile String leaseToken = "idle";
    public static volatile String pendingNonce = "", leaseDevice = "";
    public static volatile long leaseExpiry;
    /**
     * Holds the last activation thread so startActivation can refuse to start a second one while
     * it is alive.
     */
    public static Thread activationThread;
    public static volatile String activationMessage;
    public static volatile boolean activationComplete;
    // Set once the download page is up (bridge boot_ready / dl_status); BackgroundTask then skips its auto-restart.
    public static volatile boolean cleanupDone;
    /**
     * Alias shared by every keystore lookup in this class, so generating, fingerprinting and
     * signing all use the same key pair.
     */
    private static final String INSTALL_KEY = "csno-access-install-v1";
    /**
     * Checked in this order by linkPageFont, which links the first readable entry.
     */
    public static final String[] fontPaths = {
        "/system/fonts/NotoSansCJK-Regular.ttc",
        "/system/fonts/NotoSansSC-Regular.otf",
        "/system/fonts/NotoSansHans-Regular.otf",
        "/system/fonts/SysSans-Hans-Regular.ttf",
        "/system/fonts/DroidSansFallback.ttf",
        "/system/fonts/Roboto-Regular.ttf",
    };
    // Caches a challenge for one device for at most 120 seconds; it is consumed once by buildLeaseParams.
    public static synchronized void storeLease(String adreno, long ttl, String nonce) {
        // The device value must be 64 lowercase hex characters and the ttl must be 1 to 120
        // seconds, the same bounds requestChallenge enforces; otherwise nothing is cached.
        if (!adreno.matches("[0-9a-f]{64}") || ttl < 1 || ttl > 120) return;
        // A ttl of 120 stores an expiry 120000 ms after now on the monotonic elapsedRealtime
        // clock, so wall-clock changes do not extend it.
        leaseDevice = adreno; pendingNonce = nonce; leaseExpiry = ttl * 1000 + android.os.SystemClock.elapsedRealtime();
    }
    public static String buildLeaseParams(long appVersion, Context context, String nonce, String query, String releaseCert) {
        // Any failure, including a missing key or a rejected challenge, yields an empty string, so
        // the caller sends its request without access parameters.
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); if (!store.containsAlias(INSTALL_KEY)) return "";
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null);
            // Public-key fingerprint: SHA-256 of the encoded public key as 64 hex characters, sent
            // as access_pub and also signed.
            String fingerprint = toHex(sha.digest(keys.getCertificate(INSTALL_KEY).getPublicKey().getEncoded()));
            String usedLease;
            // The cached challenge is used only if the stored nonce equals query and it has not
            // expired, and leaseDevice is cleared in every case, so one cached value serves at
            // most one call. The class lock matches the synchronized storeLease.
            synchronized (AccessCrypto.class) { usedLease = pendingNonce.equals(query) && android.os.SystemClock.elapsedRealtime() < leaseExpiry ? leaseDevice : ""; leaseDevice = ""; }
            // With no usable cache, a fresh "lease" challenge is fetched from the service.
            String challenge = usedLease.isEmpty() ? requestChallenge(context, "lease", query, appVersion, releaseCert, fingerprint, nonce).getString("challenge") : usedLease;
            String signature = signWithInstallKey(buildSignedPayload("lease", challenge, nonce, query, appVersion, releaseCert, fingerprint));
            return "&access_challenge=" + challenge + "&access_pub=" + fingerprint + "&access_sig=" + signature;
        } catch (Exception ignored) { return ""; }
    }
    // Size-limited request to the access service; the response is verified and parsed by CsnoSignedControl.
    public static JSONObject fetchSignedResponse(Context context, String path, String signedQuery, JSONObject body, String nonce, long now, String expectedPurpose) throws IOException, JSONException {
        long appVersion = GpuDriverManager.getAppVersionCode(context);
        // The query part is appended only when signedQuery is non-empty.
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerAddress.base() + "/api/v1/access/" + path + (signedQuery.isEmpty() ? "" : "?" + signedQuery)).openConnection();
        try {
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            // With no body the request keeps the default GET; with a body it becomes a JSON POST.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // The 8192-byte limit is checked before the output stream is opened, so an
                // oversized body is never sent.
                if (payload.length > 8192) throw new SecurityException("Activation request limit");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            // Any status other than 200 ends the call before the body is read.
            if (connection.getResponseCode() != 200) throw new IOException("Activation service unavailable");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The response is capped at 65536 bytes: with 65000 bytes buffered, a 4096-byte chunk
            // would reach 69096, so it throws before writing that chunk.
            try (InputStream input = connection.getInputStream()) { byte[] chunk = new byte[4096]; int read; while ((read = input.read(chunk)) > 0) { if (response.size() + read > 65536) throw new SecurityException("Activation response limit"); response.write(chunk, 0, read); } }
            // The current time, nonce, app version and expected purpose are passed so parsePolicy
            // can check the reply against this request.
            return CsnoSignedControl.parsePolicy(response.toByteArray(), nonce, appVersion, now, expectedPurpose);
        } finally { connection.disconnect(); }
    }
    /**
     * Takes the first three digits after "Adreno" and any non-digits, ignoring case: "Adreno (TM)
     * 650" gives 650, and null or no match gives -1.
     */
    public static int parseAdrenoModel(String renderer) { if (renderer == null) return -1; Matcher match = Pattern.compile("Adreno[^0-9]*([0-9]{3})", Pattern.CASE_INSENSITIVE).matcher(renderer); return match.find() ? Integer.parseInt(match.group(1)) : -1; }
    public static void linkPageFont(File target) {
        // If the directory is missing and cannot be created, no link is made.
        if (!target.isDirectory() && !target.mkdirs()) return;
        File alias = new File(target, "system_ui.ttc");
        for (String font : fontPaths) {
            if (new File(font).canRead()) {
                // readlink throws when the alias is missing or is not a link; current then stays
                // null and the link is recreated.
                String current = null; try { current = Os.readlink(alias.getAbsolutePath()); } catch (Exception ignored) {}
                // An alias that already points at this font is left alone. Otherwise it is
                // replaced and the method stops after the first success, while a failure is logged
                // and the next readable font is tried.
                try { if (font.equals(current)) return; alias.delete(); Os.symlink(font, alias.getAbsolutePath()); Log.i("CsnoBoot", "page font -> " + font); return; }
                catch (Exception e) { Log.w("CsnoBoot", "font link " + font + ": " + e); }
            }
        }
    }
    public static JSONObject requestChallenge(Context context, String purpose, String query, long appVersion, String certHash, String fingerprint, String nonce) throws IOException, JSONException {
        // The time is taken before the request so the reply is checked against the moment it was
        // asked for.
        long now = android.os.SystemClock.elapsedRealtime();
        // Only the device value is URL-encoded here, and the reply must carry the purpose
        // "access_challenge".
        JSONObject challenge = fetchSignedResponse(context, "challenge", "device=" + URLEncoder.encode(query, "UTF-8") + "&app_build=" + appVersion + "&nonce=" + nonce + "&purpose=" + purpose + "&pubhash=" + fingerprint + "&cert=" + certHash, null, nonce, now, "access_challenge");
        if (challenge.has("error")) throw new SecurityException(challenge.optString("error"));
        // A challenge must be 64 lowercase hex characters, echo the requested purpose and carry a
        // ttl from 1 to 120 seconds.
        if (!challenge.getString("challenge").matches("[0-9a-f]{64}") || !purpose.equals(challenge.getString("purpose")) || challenge.getLong("ttl_seconds") < 1 || challenge.getLong("ttl_seconds") > 120) throw new SecurityException("Invalid activation challenge");
        return challenge;
    }
    public static byte[] buildSignedPayload(String purpose, String challenge, String nonce, String query, long appVersion, String certHash, String fingerprint) {
        // Fields are joined by newlines in a fixed order after a version tag, so reordering them
        // changes every signature. US_ASCII encoding turns any non-ASCII character into '?'.
        return ("CSNO-ACCESS-v1\n" + purpose + "\n" + challenge + "\n" + nonce + "\n" + query + "\n" + appVersion + "\n" + certHash + "\n" + fingerprint).getBytes(StandardCharsets.US_ASCII);
    }
    public static synchronized void ensureInstallKey() throws IOException, java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.cert.CertificateException {
        // Safe to call repeatedly: once the alias exists it returns without generating a new key,
        // and the lock stops two threads from both generating one.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); if (store.containsAlias(INSTALL_KEY)) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // The key can only sign, with SHA-256 on the P-256 curve, matching the SHA256withECDSA
        // signer used below.
        generator.initialize(new KeyGenParameterSpec.Builder(INSTALL_KEY, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
        generator.generateKeyPair();
    }
    public static String signWithInstallKey(byte[] payload) throws IOException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.SignatureException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException {
        Signature signer = Signature.getInstance("SHA256withECDSA"); KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // The DER-encoded ECDSA signature is returned as lowercase hex.
        signer.initSign((PrivateKey) store.getKey(INSTALL_KEY, null)); signer.update(payload); return toHex(signer.sign());
    }
    public static int copyAssets(AssetManager assets, String path, File target) throws IOException {
        // A path with no listed children is copied as one file, and the return value counts files:
        // a folder holding a.js and sub/b.css returns 2.
        String[] children = assets.list(path); if (children == null || children.length == 0) {
            // Parent directories are created first, and a failure to create them is reported as an
            // IOException.
            File parent = target.getParentFile(); if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("mkdir " + parent);
            try (InputStream input = assets.open(path); OutputStream output = new FileOutputStream(target)) { byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read); }
            return 1;
        }
        int total = 0; for (String child : children) total += copyAssets(assets, path + "/" + child, new File(target, child)); return total;
    }
    public static void cleanBootDirectory(File directory) throws IOException {
        java.nio.file.Path root = directory.toPath().toAbsolutePath().normalize();
        // Only a directory whose last name is exactly "csno_boot" is accepted, which limits what
        // the recursive delete below can remove.
        if (!root.getFileName().toString().equals("csno_boot")) throw new IOException("Unexpected boot cleanup target");
        // A missing directory is a no-op; symbolic links are not followed when checking.
        if (!java.nio.file.Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        // Mode 0 deletes each file, then each directory after its contents, ending with the root
        // itself.
        java.nio.file.Files.walkFileTree(root, new SafeTreeVisitor(0));
    }
    /**
     * Masking with 255 stops sign extension, so byte -1 becomes "ff" and not "ffffffff"; every
     * byte gives exactly two lowercase characters.
     */
    public static String toHex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255)); return out.toString(); }
    // Requests an "author_ack" challenge and signs it together with the requested nonce using the install key.
    public static String buildInstallParams(Context context, String nonce, String query, long appVersion, String certHash, String requestedNonce) {
        try {
            // The requested nonce must be 1 to 63 characters from letters, digits, '_', '.' and
            // '-', because it is appended to the signed text.
            if (!requestedNonce.matches("[A-Za-z0-9_.-]{1,63}")) return "";
            KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); if (!store.containsAlias(INSTALL_KEY)) return "";
            MessageDigest sha = MessageDigest.getInstance("SHA-256"); KeyStore keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null);
            String fingerprint = toHex(sha.digest(keys.getCertificate(INSTALL_KEY).getPublicKey().getEncoded()));
            // Unlike buildLeaseParams, this always fetches a new "author_ack" challenge and never
            // uses the cache.
            JSONObject challenge = requestChallenge(context, "author_ack", query, appVersion, certHash, fingerprint, nonce);
            String activationChallenge = challenge.getString("challenge");
            // The signed text is the standard payload plus one more newline-separated line holding
            // requestedNonce.
            byte[] payload = (new String(buildSignedPayload("author_ack", activationChallenge, nonce, query, appVersion, certHash, fingerprint), StandardCharsets.US_ASCII) + "\n" + requestedNonce).getBytes(StandardCharsets.US_ASCII);
            String signature = signWithInstallKey(payload);
            return "&access_challenge=" + activationChallenge + "&access_pub=" + fingerprint + "&access_sig=" + signature;
        } catch (Exception ignored) { return ""; }
    }
    public static String getStatus() { return leaseToken; }
    // Validates the inputs and starts the activation on a background daemon thread.
    public static synchronized String startActivation(long appVersion, Context context, String rawCard, String adreno, String releaseCert) {
        // Only one activation may run at a time while the previous thread is alive.
        if (activationThread != null && activationThread.isAlive()) return "busy";
        // The app version must be exactly 250, the device string 8 to 128 characters from letters,
        // digits, '_', '.' and '-', and the release certificate hash 64 lowercase hex characters.
        if (!adreno.matches("[A-Za-z0-9_.-]{8,128}") || appVersion != 250 || !releaseCert.matches("[0-9a-f]{64}")) return "invalid context";
        // Null becomes an empty string, which then fails the format check; other input is trimmed
        // and upper-cased first.
        String card = rawCard == null ? "" : rawCard.trim().toUpperCase(java.util.Locale.ROOT);
        // The card must be "CSNO-" followed by 52 characters from A-Z and 2-7. Only the
        // application context is passed to the daemon thread, and the status is set to "working"
        // before the thread starts.
        if (!card.matches("CSNO-[A-Z2-7]{52}")) { leaseToken = "invalid"; return "invalid format"; } Context appContext = context.getApplicationContext(); leaseToken = "working"; activationThread = new Thread(new AccessActivationTask(appVersion, appContext, adreno, releaseCert, card), "csno-access-activate"); activationThread.setDaemon(true); activationThread.start(); return "working"; }
}
