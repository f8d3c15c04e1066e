package tw.com.synerix.eyeskyview;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import standin.push.PushServer;

/**
 * Subscribes and unsubscribes devices at the push server. Calls return at once; the work runs in
 * order on one worker thread.
 */
public class GCMService {
    /** Push interval in seconds for each DeviceInfo.TpnsInterval position (0 every event, -1 off). */
    private static final int[] INTERVALS = {60, 180, 300, 600, 1800, 0, -1};

    private static final ExecutorService _Worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GCMService");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Subscribes uid with its push interval in seconds (0 every event, -1 off). */
    public static void UpdateDevice(final String uid, final int interval) {
        try {
            // The name the alerts carry is the device's name in the app
            DeviceInfo info = DatabaseManager.Get(uid, 0);
            final String name = info == null ? uid : info.NickName;
            Run(new Runnable() {
                @Override
                public void run() {
                    if (GCMReceiver._Token == null) {
                        // Init subscribes every stored device once the phone is registered
                        Tools.Log.Print(2, "GCMService UpdateDevice before registration : " + uid);
                        return;
                    }
                    PushServer.Subscribe(GCMReceiver._Token, uid, name, interval);
                    Tools.Log.Print(2, "GCMService UpdateDevice : " + uid + " -> " + interval);
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    public static void RemoveDevice(final String uid) {
        try {
            Run(new Runnable() {
                @Override
                public void run() {
                    if (GCMReceiver._Token != null)
                        PushServer.Unsubscribe(GCMReceiver._Token, uid);
                    Tools.Log.Print(2, "GCMService RemoveDevice : " + uid);
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    static void Run(Runnable work) {
        _Worker.execute(work);
    }

    static int IntervalOf(int tpnsInterval) {
        return tpnsInterval >= 0 && tpnsInterval < INTERVALS.length ? INTERVALS[tpnsInterval] : -1;
    }
}
