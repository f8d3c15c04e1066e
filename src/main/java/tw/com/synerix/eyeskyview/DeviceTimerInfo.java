/*
 * Pairs a device identifier string with a java.util.Timer in one public-field record.
 */
package tw.com.synerix.eyeskyview;

import java.util.Timer;

public class DeviceTimerInfo {
    public String UUID;
    public Timer Devtimer;

    public DeviceTimerInfo(String _uuid, Timer _timer) {
        UUID = _uuid;
        Devtimer = _timer;
    }
}
