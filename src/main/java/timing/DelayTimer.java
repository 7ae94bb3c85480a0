package timing;

/** Timer handed to StickWalkConfig.apply; it holds its delay, which apply ignores. */
public final class DelayTimer {
    public final int delay;

    public DelayTimer(int delay) {
        this.delay = delay;
    }
}
