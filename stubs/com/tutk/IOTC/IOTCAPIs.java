// Stand-in for the vendor's native P2P (IOTC) library, which can't be had here.
package com.tutk.IOTC;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the vendor's native P2P (IOTC) library, which can't be had here. It keeps the
 * library state and the sessions, and connects a session in-process to the stand-in camera of
 * the UID (standin.camera); an unlisted or rebooting camera is offline.
 */
public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;

    /** Session mode reported for a camera on this machine. */
    public static final int SESSION_MODE_LAN = 2;

    /** One answer of the LAN search. */
    public static class LanSearchResult {
        public final String UID;
        public final String IP;
        public final int Port;

        LanSearchResult(String uid, String ip, int port) {
            UID = uid;
            IP = ip;
            Port = port;
        }
    }

    private static class Session {
        final StandInCamera Camera;
        final int Boot;

        Session(StandInCamera camera, int boot) {
            Camera = camera;
            Boot = boot;
        }
    }

    private static boolean _Initialized = false;
    private static int _NextSID = 0;
    private static final HashMap<Integer, Session> _Sessions = new HashMap<Integer, Session>();

    public static String GetVersion() {
        return "stand-in 1.0.0";
    }

    public static synchronized int IOTC_Initialize() {
        if (_Initialized)
            return IOTC_ER_ALREADY_INITIALIZED;
        _Initialized = true;
        return IOTC_ER_NoERROR;
    }

    /** Closes every session and takes the library down. */
    public static int IOTC_DeInitialize() {
        ArrayList<Integer> sids;
        synchronized (IOTCAPIs.class) {
            sids = new ArrayList<Integer>(_Sessions.keySet());
            _Initialized = false;
        }
        for (int sid : sids)
            IOTC_Session_Close(sid);
        return IOTC_ER_NoERROR;
    }

    /**
     * A new session to the device of the UID, or an error code. The camera is asked before the
     * library lock is taken: a camera thread holding its own lock may be waiting for that lock.
     */
    public static int IOTC_Connect_ByUID(String uid) {
        StandInCamera camera = StandInCameras.Find(uid);
        // The boot count first: a reboot after it leaves the session stale, not valid.
        int boot = camera == null ? 0 : camera.GetBootCount();
        boolean online = camera != null && camera.IsOnline();
        synchronized (IOTCAPIs.class) {
            if (!_Initialized)
                return IOTC_ER_NOT_INITIALIZED;
            if (!online)
                return IOTC_ER_DEVICE_OFFLINE;
            int sid = _NextSID++;
            _Sessions.put(sid, new Session(camera, boot));
            return sid;
        }
    }

    public static void IOTC_Session_Close(int sid) {
        Session s;
        synchronized (IOTCAPIs.class) {
            s = _Sessions.remove(sid);
        }
        if (s != null) {
            AVAPIs.SessionClosed(sid);
            s.Camera.CloseSession(sid);
        }
    }

    /** The session's mode, or an error when it is gone (closed, or the device rebooted). */
    public static int IOTC_Session_Check(int sid) {
        Session s;
        synchronized (IOTCAPIs.class) {
            s = _Sessions.get(sid);
        }
        if (s == null)
            return IOTC_ER_INVALID_SID;
        if (s.Camera.GetBootCount() != s.Boot || !s.Camera.IsOnline())
            return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        return SESSION_MODE_LAN;
    }

    /** Users (sessions) connected to the session's device. */
    public static int IOTC_Session_UserCount(int sid) {
        StandInCamera camera = CameraOf(sid);
        return camera == null ? IOTC_ER_INVALID_SID : camera.GetUserCount();
    }

    /** The devices answering on the local network. */
    public static List<LanSearchResult> IOTC_Lan_Search(int timeoutMs) {
        ArrayList<LanSearchResult> list = new ArrayList<LanSearchResult>();
        for (StandInCamera camera : StandInCameras.All())
            if (camera.IsOnline())
                list.add(new LanSearchResult(camera.GetUID(), "127.0.0.1", camera.GetPort()));
        return list;
    }

    /** The camera of a live session, or null. */
    static StandInCamera CameraOf(int sid) {
        return IOTC_Session_Check(sid) < 0 ? null : SessionCamera(sid);
    }

    private static synchronized StandInCamera SessionCamera(int sid) {
        Session s = _Sessions.get(sid);
        return s == null ? null : s.Camera;
    }
}
