package tables;

import com.zennoro.csgo.PlayableEntry;

import java.util.List;

/** Parsed driver policy catalog ({@code csno_driver_policy/catalog.tsv}), one entry per row. */
public final class CatalogTable {
    public final List<PlayableEntry> entries;

    public CatalogTable(List<PlayableEntry> entries) {
        this.entries = entries;
    }
}
