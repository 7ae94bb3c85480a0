package com.zennoro.csgo;

public final class NodeState {
    public final String key, label, source;
    public final int columnWidth, columnHeight; public boolean visible; public float rotation, scale = 1f, offsetX, offsetY, weight, alpha; public int anchorIndex = -1, selectedIndex = -1; public String displayText; public long updatedAt;
    public NodeState(String key, String label, String source, int columnWidth, int columnHeight) {
        this.key = key; this.label = label; this.source = source; this.displayText = label; this.columnWidth = columnWidth; this.columnHeight = columnHeight;
    }
}
