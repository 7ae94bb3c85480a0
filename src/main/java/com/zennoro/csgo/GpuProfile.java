/*
 * Captures a device's GPU number, model, renderer and platform facts. The constructor derives from
 * them a catalog-based driver policy, a legacy-Adreno flag and two SHA-256 device keys. The legacy
 * flag can only become true for Adreno renderers on non-MediaTek hardware with a catalog and a
 * non-negative GPU number.
 */
package com.zennoro.csgo;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import tables.CatalogTable;

/** Immutable GPU identity and compatibility profile. */
public final class GpuProfile {
    public final int gpuId, apiLevel;
    public final String model, renderer, deviceKey, fullKey;
    public final long pageSize;
    public final boolean is64Bit, legacyAdreno;
    public final VulkanDriverInfo profile;

    /** Build the profile and the device keys. */
    public GpuProfile(CatalogTable catalog, int gpu, String model, String renderer,
            int apiLevel, long pageSize, boolean is64Bit) {
        this.gpuId = gpu; this.model = model; this.renderer = renderer; this.apiLevel = apiLevel;
        this.pageSize = pageSize; this.is64Bit = is64Bit;
        this.profile = SelfTestHelper.evaluatePolicy(catalog, gpu, model);
        String rendererText = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);
        String modelKey = SelfTestHelper.normalizeKey(model), hardwareKey = SelfTestHelper.normalizeKey(Build.HARDWARE);
        // MediaTek markers in the normalized model or Build.HARDWARE, including an MT-digit
        // prefix, rule out the Adreno path.
        boolean nonAdrenoPlatform = modelKey.contains("MEDIATEK") || modelKey.contains("DIMENSITY")
                || modelKey.contains("天玑") || modelKey.matches("MT[0-9].*")
                || hardwareKey.matches("MT[0-9].*") || hardwareKey.contains("MEDIATEK");
        boolean currentSnapdragonEightPolicy = false;
        boolean legacyAdreno = false;
        // If a catalog entry matching the model is named Snapdragon 8, is verified playable or is
        // disabled, the flag stays false. Otherwise a GPU below 800 that is outside the listed
        // numbers takes isLegacy from the policy: 618 asks the catalog, while 640 stays false.
        if (catalog != null && gpu >= 0 && !rendererText.isEmpty()
                && rendererText.contains("adreno") && !nonAdrenoPlatform) {
            for (PlayableEntry entry : catalog.entries) if (entry.matchesDevice(model)
                    && (SelfTestHelper.normalizeKey(entry.name).startsWith("SNAPDRAGON 8") || entry.verifiedPlayable
                    || !entry.enabled)) { currentSnapdragonEightPolicy = true; break; }
            // Only GPUs outside the listed models and below 800 defer to the catalog policy.
            if (!currentSnapdragonEightPolicy && gpu != 530 && gpu != 540 && gpu != 630 && gpu != 640
                    && gpu != 650 && gpu != 660 && gpu != 730 && gpu != 740
                    && gpu != 750 && gpu < 800)
                legacyAdreno = SelfTestHelper.evaluatePolicy(catalog, gpu, model).isLegacy;
        }
        this.legacyAdreno = legacyAdreno;
        // deviceKey hashes the normalized model, hardware and GPU number; fullKey adds the build
        // fingerprint, so it also differs between builds of the same device.
        String device = SelfTestHelper.normalizeKey(model) + "|" + SelfTestHelper.normalizeKey(Build.HARDWARE) + "|" + gpu;
        try {
            this.deviceKey = SelfTestHelper.sha256Hex(device.getBytes(StandardCharsets.UTF_8));
            this.fullKey = SelfTestHelper.sha256Hex((device + "|" + Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }
}
