package com.zennoro.csgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.depot.NamedSize;
import app.depot.ResourceStore;

/**
 * Authenticated unchanged-file seal for the resource check. captureMetadata records an HMAC-SHA256
 * over the root, every checked index entry (expected size and SHA-1) and the file's current size
 * and modification time, before the files are hashed; saveSeal stores that HMAC once all hashes
 * matched; matchesSeal is true only when the same HMAC computed now equals the stored one. The
 * random key and the seal live in the app's private preferences, outside the game root that the
 * check cleans. Player files are left out, as the check never hashes them.
 */
public final class LayoutSnapshot {
    public final SharedPreferences prefs;
    /** HMAC captured before hashing; written by saveSeal. */
    public byte[] pending;

    public LayoutSnapshot(Context context) {
        this.prefs = context.getSharedPreferences("csno_resource_seal", Context.MODE_PRIVATE);
    }

    public boolean matchesSeal(File root, Map<String, NamedSize> index) throws IOException {
        String stored = prefs.getString("seal", null);
        if (stored == null || prefs.getString("key", null) == null) {
            return false;
        }
        return MessageDigest.isEqual(decode(stored), computeMac(root, index, readKey()));
    }

    public void captureMetadata(File root, Map<String, NamedSize> index) throws IOException {
        pending = null;
        // A check is starting, so an older seal no longer describes the files.
        store("seal", null);
        pending = computeMac(root, index, readKey());
    }

    public void saveSeal(File root, Map<String, NamedSize> index) throws IOException {
        byte[] mac = pending;
        if (mac == null) {
            throw new IOException("no metadata captured");
        }
        pending = null;
        store("seal", mac);
    }

    public byte[] readKey() throws IOException {
        String text = prefs.getString("key", null);
        if (text == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            store("key", key);
            return key;
        }
        byte[] key = decode(text);
        if (key.length != 32) {
            throw new IOException("seal key invalid");
        }
        return key;
    }

    public static byte[] computeMac(File root, Map<String, NamedSize> index, byte[] key) throws IOException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mac.update((root.getCanonicalPath() + "\n").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, NamedSize> entry : index.entrySet()) {
            String path = entry.getKey();
            if (ResourceStore.isPlayerFile(path)) {
                continue;
            }
            File file = ResourceStore.resolveSafe(root, path);
            long size = -1L;
            long mtime = 0L;
            if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (attrs.isRegularFile()) {
                    size = attrs.size();
                    mtime = attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS);
                }
            }
            NamedSize expected = entry.getValue();
            mac.update((path + "\t" + expected.size + "\t" + expected.hash + "\t" + size + "\t" + mtime + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return mac.doFinal();
    }

    public void store(String name, byte[] value) throws IOException {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(name);
        } else {
            editor.putString(name, Base64.encodeToString(value, Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new IOException("cannot write seal " + name);
        }
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("seal unreadable", e);
        }
    }
}
