package tw.com.synerix.eyeskyview;

/**
 * Sets a device's push interval at the push server, off the calling thread.
 */
public class IOTCGCMService {
    /** Subscribes uid with its push interval in seconds (0 every event, -1 off). */
    public static void UpdateDevice(String uid, int interval) {
        GCMService.UpdateDevice(uid, interval);
    }
}
