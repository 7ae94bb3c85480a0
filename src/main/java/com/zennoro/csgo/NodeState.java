/*
 * Mutable state for one on-screen control: a fixed identity (id, labels, keyCode, style) plus
 * position, radius, alpha, tap-start and selection fields updated elsewhere. The label starts as
 * defaultLabel.
 */
package com.zennoro.csgo;

public final class NodeState {
    public final String id, defaultLabel, shortLabel;
    public final int keyCode, style; public boolean hidden; public float centerX, centerY, radius, tapStartX, tapStartY, alpha; public int anchorIndex = -1, selectedIndex = -1; public String label; public long tapStartT;
    public NodeState(String id, String defaultLabel, String shortLabel, int keyCode, int style) {
        this.id = id; this.defaultLabel = defaultLabel; this.shortLabel = shortLabel; this.label = defaultLabel; this.keyCode = keyCode; this.style = style;
    }
}
