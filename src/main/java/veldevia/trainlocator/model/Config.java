package veldevia.trainlocator.model;

import java.util.List;

/** The server config: AppData.processConfig uses the first entry of each list. */
public class Config {
    public List<LiveTrainStatusConfig> liveTrain;
    public List<LiveStationStatusConfig> liveStation;
}
