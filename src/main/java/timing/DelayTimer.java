package timing;

/** Timer handed to OverlayVisibilityController.updateOverlay; it holds its delay, which updateOverlay ignores. */
public final class DelayTimer {
    public final int delay;

    public DelayTimer(int delay) {
        this.delay = delay;
    }
}
