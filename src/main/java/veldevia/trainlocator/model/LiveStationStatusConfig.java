package veldevia.trainlocator.model;

import java.util.Map;

/** The live station page: "url", "method" and "selector". */
public class LiveStationStatusConfig {
    public Map<String, String> details;
}
