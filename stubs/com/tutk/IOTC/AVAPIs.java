// Stand-in for the vendor's native AV library, which can't be had here.
package com.tutk.IOTC;

import standin.camera.StandInCamera;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the vendor's native AV library, which can't be had here. An AV channel of a
 * session logs in to the stand-in camera with account and code, carries IO-control messages both
 * ways and receives the camera's video frames and audio chunks.
 */
public class AVAPIs {
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_NO_CHANNEL = -20016;

    // Frames queued beyond this are dropped, as a slow reader loses them.
    private static final int MAX_QUEUED_FRAMES = 30;

    /** One AV channel of a session, as the camera sees it. */
    private static class Channel implements StandInCamera.Link {
        final int SID;
        final int Number;
        final StandInCamera Camera;
        final LinkedBlockingQueue<Object[]> IOCtrl = new LinkedBlockingQueue<Object[]>();
        final LinkedBlockingQueue<byte[]> Video = new LinkedBlockingQueue<byte[]>();
        final LinkedBlockingQueue<byte[]> Audio = new LinkedBlockingQueue<byte[]>();
        volatile boolean Closed = false;

        Channel(int sid, int number, StandInCamera camera) {
            SID = sid;
            Number = number;
            Camera = camera;
        }

        public int GetSession() {
            return SID;
        }

        public int GetChannel() {
            return Number;
        }

        public boolean IsOpen() {
            return !Closed && IOTCAPIs.IOTC_Session_Check(SID) >= 0;
        }

        public void SendIOCtrl(int type, byte[] data) {
            if (!Closed)
                IOCtrl.offer(new Object[]{type, data});
        }

        public void SendVideo(byte[] frame) {
            Queue(Video, frame);
        }

        public void SendAudio(byte[] chunk) {
            Queue(Audio, chunk);
        }

        private void Queue(LinkedBlockingQueue<byte[]> q, byte[] item) {
            if (Closed)
                return;
            if (q.size() >= MAX_QUEUED_FRAMES)
                q.poll();
            q.offer(item);
        }
    }

    private static int _NextIndex = 0;
    private static final HashMap<Integer, Channel> _Channels = new HashMap<Integer, Channel>();

    public static String GetVersion() {
        return "stand-in 1.0.0";
    }

    /** Opens AV channel number of a session with account and code; its index or an error. */
    public static int avClientStart(int sid, String account, String password, int timeoutMs, int number) {
        StandInCamera camera = IOTCAPIs.CameraOf(sid);
        if (camera == null)
            return AV_ER_INVALID_SID;
        if (!camera.Login(account, password))
            return AV_ER_WRONG_VIEWACCorPWD;
        if (!camera.HasChannel(sid, number))
            return AV_ER_NO_CHANNEL;
        Channel c = new Channel(sid, number, camera);
        int index;
        synchronized (AVAPIs.class) {
            index = _NextIndex++;
            _Channels.put(index, c);
        }
        camera.Attach(c);
        return index;
    }

    public static void avClientStop(int index) {
        Channel c;
        synchronized (AVAPIs.class) {
            c = _Channels.remove(index);
        }
        if (c != null) {
            c.Closed = true;
            c.Camera.Detach(c);
        }
    }

    /** The session is closed: its channels (camera and playback ones) go with it. */
    static void SessionClosed(int sid) {
        synchronized (AVAPIs.class) {
            for (Iterator<Channel> it = _Channels.values().iterator(); it.hasNext(); ) {
                Channel c = it.next();
                if (c.SID == sid) {
                    c.Closed = true;
                    it.remove();
                }
            }
        }
    }

    private static synchronized Channel Get(int index) {
        return _Channels.get(index);
    }

    /** Hands an IO-control message to the device; 0 or an error. */
    public static int avSendIOCtrl(int index, int type, byte[] data, int size) {
        Channel c = Get(index);
        if (c == null)
            return AV_ER_INVALID_ARG;
        if (!c.IsOpen())
            return AV_ER_SESSION_CLOSE_BY_REMOTE;
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        c.Camera.OnIOCtrl(c, type, copy);
        return 0;
    }

    /** Waits for the device's next IO-control message: its length, with its type in type[0]. */
    public static int avRecvIOCtrl(int index, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        Channel c = Get(index);
        if (c == null)
            return AV_ER_INVALID_ARG;
        Object[] msg = Poll(c, c.IOCtrl, timeoutMs);
        if (msg == null)
            return c.IsOpen() ? AV_ER_TIMEOUT : AV_ER_SESSION_CLOSE_BY_REMOTE;
        byte[] data = (byte[]) msg[1];
        if (data.length > maxSize)
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        type[0] = (Integer) msg[0];
        System.arraycopy(data, 0, buf, 0, data.length);
        return data.length;
    }

    /** Waits for the next video frame (header and body); its length or an error. */
    public static int avRecvFrameData(int index, byte[] buf, int maxSize, int timeoutMs) {
        return Recv(index, false, buf, maxSize, timeoutMs);
    }

    /** Waits for the next audio chunk (header and PCM); its length or an error. */
    public static int avRecvAudioData(int index, byte[] buf, int maxSize, int timeoutMs) {
        return Recv(index, true, buf, maxSize, timeoutMs);
    }

    private static int Recv(int index, boolean audio, byte[] buf, int maxSize, int timeoutMs) {
        Channel c = Get(index);
        if (c == null)
            return AV_ER_INVALID_ARG;
        byte[] data = Poll(c, audio ? c.Audio : c.Video, timeoutMs);
        if (data == null)
            return c.IsOpen() ? AV_ER_TIMEOUT : AV_ER_SESSION_CLOSE_BY_REMOTE;
        if (data.length > maxSize)
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        System.arraycopy(data, 0, buf, 0, data.length);
        return data.length;
    }

    // Polls in short steps so a closed channel or session is noticed.
    private static <T> T Poll(Channel c, LinkedBlockingQueue<T> q, int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
        try {
            while (true) {
                T item = q.poll(Math.max(1, Math.min(100, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                if (item != null || !c.IsOpen() || System.currentTimeMillis() >= end)
                    return item;
            }
        } catch (InterruptedException e) {
            return null;
        }
    }
}
