package timing;

/** Timer handed to OverlayVisibilityController.updateOverlay, which ignores it. */
public final class DelayTimer {
    public DelayTimer(int delay) {
    }
}
