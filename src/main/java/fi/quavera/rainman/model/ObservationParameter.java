package fi.quavera.rainman.model;

import java.util.Map;

/**
 * One selectable observation parameter of the observation service config: the name used in
 * requests and in Observation, a title per language and the unit shown after the value.
 */
public class ObservationParameter {
    String name;
    Map<String, String> title;
    String unit;

    public String getName() {
        return name;
    }

    /**
     * Returns the "fi" title, or the name when the config gives none.
     */
    public String getTitle() {
        // Only the Finnish title is used. A missing map or a missing "fi" entry falls back to
        // name.
        String localized = title != null ? title.get("fi") : null;
        return localized == null ? name : localized;
    }

    public String getUnit() {
        // Empty rather than null, so the unit can be appended without a null check.
        return unit == null ? "" : unit;
    }
}
