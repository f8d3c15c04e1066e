package tw.com.synerix.eyeskyview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import standin.push.PushServer;

/**
 * Registers the phone with the push server and subscribes the stored devices. It is also the
 * receiver that push messages reach: each one is handed to MARSGCMService.
 */
public class GCMReceiver extends BroadcastReceiver {
    /** The token the push server gave this phone; null until Init has registered it. */
    static volatile String _Token = null;

    /**
     * Registers the phone and subscribes every device in DatabaseManager with its interval. Runs on
     * the push worker, in order with GCMService's updates.
     */
    public static void Init(final Context context, final String senderId, final String packageName, final String deviceInfoFile) {
        try {
            final Context appContext = context.getApplicationContext();
            GCMService.Run(new Runnable() {
                @Override
                public void run() {
                    try {
                        _Token = PushServer.Register(appContext, senderId, packageName);
                        Tools.Log.Print(3, "GCMReceiver registered : " + deviceInfoFile);
                        for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                            DeviceInfo info = (DeviceInfo) DatabaseManager.Get(i);
                            PushServer.Subscribe(_Token, info.UID, info.NickName, GCMService.IntervalOf(info.TpnsInterval));
                        }
                    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    /** A push message arrived: MARSGCMService reads it from the same extras. */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Tools.Log.Print(0, "GCMReceiver onReceive : " + intent.getAction());
            Intent service = new Intent(context, MARSGCMService.class);
            service.putExtras(intent);
            context.startService(service);
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }
}
