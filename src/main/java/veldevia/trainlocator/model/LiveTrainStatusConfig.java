package veldevia.trainlocator.model;

import java.util.List;
import java.util.Map;

/** Status page URLs, date formats, methods and selectors; the labels come from "positives" and "negatives". */
public class LiveTrainStatusConfig {
    public Map<String, String> details;
    public List<String> positiveLabels;
    public List<String> negativeLabels;
}
