package com.zennoro.csgo;

/**
 * Immutable Vulkan driver selection record: the driver's library file,
 * its SHA-256 and the lowest Android API level it needs are derived from the driver name.
 */
public final class VulkanDriverInfo {
    /**
     * The derived fields are fixed at construction from the driver name and GPU model.
     */
    public final String driverName, libraryName, sha256, condition, catalogRows;
    public final boolean isForced, isLegacy;
    public final int gpuModel, minSdk;
    public VulkanDriverInfo(String driverName,int gpuModel,boolean isForced,boolean isLegacy,String condition,String catalogRows){
        this.driverName=driverName;this.gpuModel=gpuModel;this.isForced=isForced;this.isLegacy=isLegacy;this.condition=condition;this.catalogRows=catalogRows;
        /** Bundled library names and hashes; unknown drivers get empty strings. */
        libraryName = driverName.equals("t19") ? "libvulkan_freedreno_610_t19.so"
            : driverName.equals("combined722") ? "libvulkan_freedreno_722.so"
            : driverName.equals("vauzi613") ? "libvulkan_freedreno_613_vauzi41.so"
            : driverName.equals("generic") ? "libvulkan_freedreno.so"
            : driverName.equals("banner_r4") ? "libvulkan_freedreno_banner_r4.so" : "";
        sha256 = driverName.equals("t19") ? "ddda25549665f031c7aee774425b6732bafad9d306c49dab8a9d512c2d42b725"
            : driverName.equals("combined722") ? "a35afd61409868c8bf1f4e4bb2e62b6838c4f528f2fda5ff6d697ab37623e86f"
            : driverName.equals("vauzi613") ? "471e1de95cd6ebaf519c080825784bd88c118d5a3bd32fcb80a86cf1ec94c9b4"
            : driverName.equals("generic") ? "5822d9704143ef8660f59ba5b22be0725a2a788c8cdd859c5de42a51ebeee2bb"
            : driverName.equals("banner_r4") ? "37ff0dc6d7f52f6d157c29d610e431f483ced9956aee4c7c08d35563da180a54" : "";
        // Example: "t19" gives 30; "generic" on GPU 720 gives 34; "generic" on 610 gives 26. The
        // GPU only matters for names other than t19.
        minSdk = driverName.equals("t19") ? 30
            : driverName.equals("combined722")||driverName.equals("vauzi613")||driverName.equals("banner_r4")||gpuModel==710||gpuModel==720 ? 34 : 26;
    }
}
