package com.zennoro.csgo;

/**
 * Immutable Vulkan driver selection record: the driver's library file,
 * its SHA-256 and its patch level are derived from the driver name.
 */
public final class VulkanDriverInfo {
    /**
     * The derived fields are fixed at construction from the driver name and SoC id.
     */
    public final String driverName, libraryName, sha256, vendorTag, buildTag;
    public final boolean isForced, isLegacy;
    public final int socId, patchLevel;
    public VulkanDriverInfo(String d,int s,boolean f,boolean l,String v,String b){
        driverName=d;socId=s;isForced=f;isLegacy=l;vendorTag=v;buildTag=b;
        /** Bundled library names and hashes; unknown drivers get empty strings. */
        libraryName = d.equals("t19") ? "libvulkan_freedreno_610_t19.so"
            : d.equals("combined722") ? "libvulkan_freedreno_722.so"
            : d.equals("vauzi613") ? "libvulkan_freedreno_613_vauzi41.so"
            : d.equals("generic") ? "libvulkan_freedreno.so"
            : d.equals("banner_r4") ? "libvulkan_freedreno_banner_r4.so" : "";
        sha256 = d.equals("t19") ? "ddda25549665f031c7aee774425b6732bafad9d306c49dab8a9d512c2d42b725"
            : d.equals("combined722") ? "a35afd61409868c8bf1f4e4bb2e62b6838c4f528f2fda5ff6d697ab37623e86f"
            : d.equals("vauzi613") ? "471e1de95cd6ebaf519c080825784bd88c118d5a3bd32fcb80a86cf1ec94c9b4"
            : d.equals("generic") ? "5822d9704143ef8660f59ba5b22be0725a2a788c8cdd859c5de42a51ebeee2bb"
            : d.equals("banner_r4") ? "37ff0dc6d7f52f6d157c29d610e431f483ced9956aee4c7c08d35563da180a54" : "";
        // Example: "t19" gives 30; "generic" on SoC 720 gives 34; "generic" on 610 gives 26. The
        // SoC only matters for names other than t19.
        patchLevel = d.equals("t19") ? 30
            : d.equals("combined722")||d.equals("vauzi613")||d.equals("banner_r4")||s==710||s==720 ? 34 : 26;
    }
}
