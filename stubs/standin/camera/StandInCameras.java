// Stand-in for the set of camera devices that exist, listed in cameras.txt.
package standin.camera;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the set of camera devices that exist (the real ones can't be had here): the
 * cameras listed in cameras.txt, each a StandInCamera, created once per process.
 */
public class StandInCameras {
    private static final String RESOURCE = "standin/camera/cameras.txt";
    private static final int FIRST_PORT = 32761;

    private static List<StandInCamera> _Cameras = null;

    /** Every listed camera. */
    public static synchronized List<StandInCamera> All() {
        if (_Cameras == null)
            _Cameras = Load();
        return new ArrayList<StandInCamera>(_Cameras);
    }

    /** The listed camera of the UID, or null. */
    public static StandInCamera Find(String uid) {
        for (StandInCamera camera : All())
            if (camera.GetUID().equals(uid))
                return camera;
        return null;
    }

    /** Replaces every camera by a fresh one as the list describes it (the cameras as delivered). */
    public static synchronized void Reset() {
        if (_Cameras != null)
            for (StandInCamera camera : _Cameras)
                camera.Shutdown();
        _Cameras = Load();
    }

    /** Makes the camera record a motion event on the channel now and notify the push server. */
    public static void RecordEvent(String uid, int ch) {
        StandInCamera camera = Find(uid);
        if (camera != null)
            camera.RecordEvent(ch);
    }

    private static List<StandInCamera> Load() {
        ArrayList<StandInCamera> cameras = new ArrayList<StandInCamera>();
        try {
            InputStream in = StandInCameras.class.getClassLoader().getResourceAsStream(RESOURCE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;
                    String[] f = line.split("\\s+");
                    if (f[0].equals("camera"))
                        cameras.add(Camera(f, FIRST_PORT + cameras.size()));
                    else if (f[0].equals("record"))
                        Record(cameras, f);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in camera list unreadable", e);
        }
        return cameras;
    }

    private static StandInCamera Camera(String[] f, int port) {
        StandInCamera c = new StandInCamera(f[1], f[2], port);
        int v = f[3].indexOf('V');
        c.ModelPrefix = f[3].substring(0, v);
        c.Firmware = Integer.parseInt(f[3].substring(v + 1, v + 5));
        c.ModelSuffix = f[3].substring(v + 5);
        String[] sd = f[4].split("/");
        c.SdStatus = Integer.parseInt(sd[0]);
        c.SdTotalMB = Integer.parseInt(sd[1]);
        c.SdNeedFormat = Integer.parseInt(sd[2]);
        String[] names = f[5].split(",");
        String[] fw = f[6].split(",");
        String[] newer = f[7].split(",");
        c.NewFirmware = Integer.parseInt(newer[0]);
        for (int i = 0; i < StandInCamera.CHANNELS; i++) {
            if (!names[i].equals("-"))
                c.Names[i] = String.format("%-16s", names[i]);
            c.CamFirmware[i] = Integer.parseInt(fw[i]);
            c.NewCamFirmware[i] = Integer.parseInt(newer[i + 1]);
        }
        return c;
    }

    // A recording at a clock time of a day relative to today (device-local time).
    private static void Record(List<StandInCamera> cameras, String[] f) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.setTimeInMillis(StandInCamera.Now());
        String[] hms = f[4].split(":");
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.clear();
        t.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                Integer.parseInt(hms[0]), Integer.parseInt(hms[1]), Integer.parseInt(hms[2]));
        t.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[3]));
        StandInCamera.Recording r = new StandInCamera.Recording(Integer.parseInt(f[2]), t.getTimeInMillis(),
                Integer.parseInt(f[5]), Integer.parseInt(f[6]), f.length < 8 || !f[7].equals("unreadable"));
        for (StandInCamera c : cameras)
            if (c.GetUID().equals(f[1]))
                c.Recordings.add(r);
    }
}
