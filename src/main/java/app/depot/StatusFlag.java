package app.depot;

/** 删除地图的结果：剩余地图数 + 清理是否失败。 */
public final class StatusFlag {
    public final int remainingMaps;
    public final boolean cleanupFailed;

    /**
     * Immutable pair of the remaining map count and the cleanup-failed flag.
     */
    public StatusFlag(int remainingMaps, boolean cleanupFailed) {
        this.remainingMaps = remainingMaps;
        this.cleanupFailed = cleanupFailed;
    }
}
