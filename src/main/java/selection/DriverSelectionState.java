package selection;

import com.zennoro.csgo.GpuProfile;
import com.zennoro.csgo.ManifestEntry;

import java.util.List;

/** What the driver picker shows: the GPU profile, the driver options and the saved choice. */
public final class DriverSelectionState {
    public final GpuProfile report;
    public final List<ManifestEntry> entries;
    public final String savedChoice;
    public final int kind;

    public DriverSelectionState(GpuProfile report, List<ManifestEntry> entries, String savedChoice, int kind) {
        this.report = report;
        this.entries = entries;
        this.savedChoice = savedChoice;
        this.kind = kind;
    }
}
