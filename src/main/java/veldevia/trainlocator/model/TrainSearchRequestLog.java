/*
 * One train search to be posted to the search log: the train number, a timestamp, the device's
 * UUID and a numeric source, all fixed by the constructor.
 */
package veldevia.trainlocator.model;

/** One train search, as posted to the server's search log. */
public class TrainSearchRequestLog {
    public String trainNumber;
    public long launchTimestamp;
    public String deviceUUID;
    public int requestSource;

    public TrainSearchRequestLog(String trainNumber, long launchTimestamp, String deviceUUID, int requestSource) {
        this.trainNumber = trainNumber;
        this.launchTimestamp = launchTimestamp;
        this.deviceUUID = deviceUUID;
        this.requestSource = requestSource;
    }
}
