/*
 * Checks at runtime that the installed app carries a pinned signing certificate and that its
 * native libraries match what was shipped. verify runs under the class lock and returns at once
 * while sVerified is set. It first verifies the APK signature. It then compares every arm64
 * library on disk with a digest from a bundled table or, without a row, from the APK's own copy.
 * pickLocalized chooses zh, tr or English text.
 */
package com.zennoro.csgo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

/** Verifies the official APK signing certificate and all installed native modules. */
public abstract class SignatureGuard {

    public static String pickLocalized(Activity c, String zh, String en, String tr) {
        String lang = BridgeInfo.getLanguage(c);
        if ("zh".equals(lang)) return zh;
        if ("tr".equals(lang)) return tr;
        return en;
    }



    // --- Full integrity verification (signature + native modules) ---
    public static volatile boolean sVerified = false;
    /**
     * Elapsed milliseconds of the signature and module steps, written after a successful verify
     * and empty until then.
     */
    public static volatile String sTimingSummary = "";

    public static String getTimingSummary() {
        return sTimingSummary;
    }


    /** Full integrity: APK signature + native module hashes. Cached after first call. */
    public static synchronized void verify(Context ctx)
            throws java.io.IOException, InterruptedException,
            java.security.NoSuchAlgorithmException, java.security.cert.CertificateEncodingException,
            java.util.concurrent.ExecutionException, ApkFormatException {
        if (sVerified) return;

        // Step 1: cryptographically verify the APK signature block.
        long t0 = SystemClock.elapsedRealtime();
        java.io.File apkFile = new java.io.File(ctx.getApplicationInfo().sourceDir);
        // Signature schemes are checked up to the device's API level, capped at 35.
        int verifierPlatformLevel = Math.min(35, Build.VERSION.SDK_INT);
        ApkVerifier verifier = new ApkVerifier.Builder(apkFile)
                .setMaxCheckedPlatformVersion(verifierPlatformLevel).build();
        ApkVerifier.Result signatureResult = verifier.verify();
        // Requires a verified result with no errors and exactly one signer certificate, whose
        // SHA-256 as lowercase hex must equal the pinned value below.
        if (!signatureResult.isVerified() || signatureResult.containsErrors()
                || signatureResult.getSignerCertificates().size() != 1) {
            throw new SecurityException("Official APK cryptographic signature verification failed");
        }
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        byte[] certificateHash = digest.digest(
                signatureResult.getSignerCertificates().get(0).getEncoded());
        StringBuilder certificateHexBuilder = new StringBuilder();
        for (byte certificateHashByte : certificateHash) {
            certificateHexBuilder.append(String.format(java.util.Locale.ROOT,
                    "%02x", certificateHashByte & 0xFF));
        }
        String certificateHex = certificateHexBuilder.toString();
        if (!"27c8c042f9f0d7250bc993f19b7215f38d85d956c1d88266679c75d27819b262".equals(certificateHex)) {
            throw new SecurityException("Unofficial signing certificate");
        }
        long tSig = SystemClock.elapsedRealtime();

        // Step 2: verify every installed native module against a signed digest table.
        Map<String, String> modules = new HashMap<>();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                ctx.getAssets().open("csno_integrity/modules.tsv"), java.nio.charset.StandardCharsets.UTF_8))) {
            String ln; int count = 0;
            while ((ln = r.readLine()) != null) {
                if (ln.isEmpty() || ln.startsWith("#")) continue;
                String[] q = ln.split("\\t");
                // Blank and # lines are skipped. Every other row needs exactly two tab-separated
                // fields: a lib*.so name and 128 lowercase hex chars, a SHA-512. More than 128
                // rows or a repeated name rejects the whole table.
                if (q.length != 2 || !q[0].matches("lib[A-Za-z0-9_+.\\-]+\\.so")
                        || !q[1].matches("[0-9a-f]{128}") || ++count > 128 || modules.put(q[0], q[1]) != null)
                    throw new SecurityException("Invalid signed module digest table");
            }
        }
        // The canonical root lets the parent comparison below see through symlinked path
        // components.
        java.io.File root = new java.io.File(ctx.getApplicationInfo().nativeLibraryDir).getCanonicalFile();
        byte[] buf = new byte[32768];
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<?>> verified = new ArrayList<>();
        int checked = 0;
        try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile(apkFile)) {
            for (java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = apk.entries();
                    entries.hasMoreElements();) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only arm64 .so entries are checked; substring(14) strips the 14-char
                // "lib/arm64-v8a/" prefix.
                if (!entryName.startsWith("lib/arm64-v8a/") || !entryName.endsWith(".so")) continue;
                String file = entryName.substring(14);
                // A nested path, an unknown size (-1) or more than 128 MiB rejects the entry.
                if (file.contains("/") || entry.getSize() < 0 || entry.getSize() > 128L * 1024 * 1024)
                    throw new SecurityException("Invalid official native module entry");
                java.io.File out = new java.io.File(root, file);
                // The installed file must be a regular, non-symlink file directly in the library
                // dir, with the entry's uncompressed size.
                if (java.nio.file.Files.isSymbolicLink(out.toPath())
                        || !out.getCanonicalFile().getParentFile().equals(root)
                        || !out.isFile() || out.length() != entry.getSize())
                    throw new SecurityException("Official native module replaced: " + file);
                String expectedHex = modules.get(file);
                byte[] expectedSha512;
                // Decodes the table's hex two chars per byte, so "a3..." gives 0xa3 as the first
                // byte.
                if (expectedHex != null) {
                    expectedSha512 = new byte[64];
                    for (int i = 0; i < expectedSha512.length; i++)
                        expectedSha512[i] = (byte) Integer.parseInt(
                                expectedHex.substring(2 * i, 2 * i + 2), 16);
                } else {
                    // With no table row, the expected digest is the SHA-512 of the APK's own copy,
                    // read on this thread with the shared buffer.
                    java.security.MessageDigest fileDigest = java.security.MessageDigest.getInstance("SHA-512");
                    try (java.io.InputStream in = apk.getInputStream(entry)) {
                        for (int n; (n = in.read(buf)) > 0;) fileDigest.update(buf, 0, n);
                    }
                    expectedSha512 = fileDigest.digest();
                }
                // Each installed file and its expected digest go to a FileDigestCheck on the
                // two-thread pool while this loop continues.
                verified.add(pool.submit(new FileDigestCheck(out, expectedSha512, file)));
                ++checked;
            }
            // get waits for each check and rethrows its failure as ExecutionException, all before
            // the zip closes.
            for (Future<?> result : verified) result.get();
        }
        finally {
            // Stops any still-running checks when one fails or the loop throws.
            pool.shutdownNow();
        }
        // Fewer than 20 arm64 libraries counts as a failure.
        if (checked < 20) throw new SecurityException("Incomplete official native module set");

        // Set only after every step has passed, so a failed verify runs in full again on the next
        // call.
        sVerified = true;
        long tMod = SystemClock.elapsedRealtime();
        android.util.Log.i("CsnoCodeGuard", "CSNO_SIGNATURE_FULL verified=1 native_modules=" + checked);
        sTimingSummary = "signature_ms=" + (tSig - t0) + " modules_ms=" + (tMod - tSig);
    }

}
