package p.haeg.w;

import java.util.ArrayList;
import java.util.List;

public class EngineConfig {

    private final List<String> excludedAdUnits;

    /** The ad unit ids whose GAM ads send nothing. */
    public EngineConfig(List<String> excludedAdUnits) {
        this.excludedAdUnits = new ArrayList<>(excludedAdUnits);
    }

    public List<String> getExcludedAdUnits() {
        return excludedAdUnits;
    }
}
