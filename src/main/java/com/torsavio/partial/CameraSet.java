package com.torsavio.partial;

import android.content.Context;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The cameras the app has created: one tunnel and one client per device UID, in creation order.
 * Tunnels are handed out not yet started; the app starts them. Safe to call from several threads.
 */
public class CameraSet {
    private static class Camera {
        String UID;
        P2PTunnel Tunnel;
        MetaClient.Client Client;
    }

    private static final Object _Lock = new Object();
    private static final ArrayList<Camera> _Cameras = new ArrayList<Camera>();

    /**
     * Starts the set empty, dropping any cameras left from before. The tunnels keep their own
     * channel count and timeouts, so the figures are only logged.
     */
    public static void Initial(int mode, int channelCount, int timeoutMs) {
        Finish();
        Tools.Log.Print(2, "CameraSet Initial : " + mode + "/" + channelCount + "/" + timeoutMs);
    }

    /**
     * Creates the tunnel and client of a UID (for all its channels, so the channel is not kept). A
     * UID that already has one keeps it. False when the tunnel cannot be made.
     */
    public static boolean CreateCamera(Context context, String uid, int channel, String account, String password) {
        try {
            synchronized (_Lock) {
                if (IndexOf(uid) >= 0)
                    return true;
                Camera camera = new Camera();
                camera.UID = uid;
                camera.Tunnel = new P2PTunnel(uid, account, password);
                camera.Client = new MetaClient.Client(camera.Tunnel);
                _Cameras.add(camera);
                Tools.Log.Print(2, "CreateCamera : " + uid);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    public static int GetClientSize() {
        synchronized (_Lock) {
            return _Cameras.size();
        }
    }

    /** The tunnel at a creation-order position, or null outside the list. */
    public static P2PTunnel GetTunnel(int index) {
        synchronized (_Lock) {
            if (index < 0 || index >= _Cameras.size())
                return null;
            return _Cameras.get(index).Tunnel;
        }
    }

    /** The UID's tunnel, or null when it has no camera. */
    public static P2PTunnel GetTunnel(String uid) {
        synchronized (_Lock) {
            int i = IndexOf(uid);
            return i < 0 ? null : _Cameras.get(i).Tunnel;
        }
    }

    /** The UID's client, or null when it has no camera. */
    public static MetaClient.Client GetMetaClient(String uid) {
        synchronized (_Lock) {
            int i = IndexOf(uid);
            return i < 0 ? null : _Cameras.get(i).Client;
        }
    }

    /** Closes and drops the UID's camera, which serves all its channels (the channel is not looked at). */
    public static void Remove(String uid, int channel) {
        Camera removed = null;
        synchronized (_Lock) {
            int i = IndexOf(uid);
            if (i >= 0)
                removed = _Cameras.remove(i);
        }
        if (removed != null)
            Release(removed);
    }

    /** Closes and drops every camera. */
    public static void Clear() {
        ArrayList<Camera> removed;
        synchronized (_Lock) {
            removed = new ArrayList<Camera>(_Cameras);
            _Cameras.clear();
        }
        for (Camera camera : removed)
            Release(camera);
    }

    /** Ends every camera; the set stays usable and CreateCamera may follow at once. */
    public static void Finish() {
        Clear();
        Tools.Log.Print(2, "CameraSet Finish");
    }

    /** The cameras answering on the local network, each {uid, ipaddr, port}; empty when none or on failure. */
    public static JSONArray SearchByLan(int timeoutMs) {
        return P2PTunnel.SearchByLan(timeoutMs);
    }

    private static int IndexOf(String uid) {
        for (int i = 0; i < _Cameras.size(); i++)
            if (_Cameras.get(i).UID.equals(uid))
                return i;
        return -1;
    }

    private static void Release(Camera camera) {
        try {
            camera.Client.Close();
            camera.Tunnel.Release();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
