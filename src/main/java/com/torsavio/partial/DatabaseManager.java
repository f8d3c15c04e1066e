package com.torsavio.partial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The stored devices and the system settings, kept in memory and saved to the device info file.
 * Every member takes the same lock, so screens and worker threads may call it at the same time.
 * The records handed out are the stored objects themselves: a caller changes one and then calls
 * Update and SaveData.
 */
public class DatabaseManager {
    /** Settings saved with the devices. */
    public static class _SystemInfo {
        /** UID of the device selected last, "" when none. */
        public static String _PrevSelectedDevice = "";
        public static boolean _IsDebuggerMode = false;
    }

    /** File layout: magic, version, settings, device count, then each device. */
    private static final int FILE_MAGIC = 0x44455631;
    private static final int FILE_VERSION = 1;

    private static final Object _Lock = new Object();
    private static final ArrayList<DeviceInfo> _Devices = new ArrayList<DeviceInfo>();

    public static int DataCount() {
        synchronized (_Lock) {
            return _Devices.size();
        }
    }

    /** The device at a list position, or null outside the list. */
    public static Object Get(int index) {
        synchronized (_Lock) {
            if (index < 0 || index >= _Devices.size())
                return null;
            return _Devices.get(index);
        }
    }

    /** A device carries channels 0 to 3 in one record, so each of them gives the UID's record. */
    public static DeviceInfo Get(String uid, int channel) {
        synchronized (_Lock) {
            if (channel < 0 || channel >= P2PTunnel.CHANNEL_COUNT)
                return null;
            int i = IndexOf(uid);
            return i < 0 ? null : _Devices.get(i);
        }
    }

    /** Adds the device; a UID already stored takes the new name, account and code instead. */
    public static boolean Add(DeviceInfo info) {
        synchronized (_Lock) {
            if (info.UID.length() == 0)
                return false;
            int i = IndexOf(info.UID);
            if (i < 0) {
                _Devices.add(info);
                return true;
            }
            DeviceInfo stored = _Devices.get(i);
            stored.NickName = info.NickName;
            stored.View_Account = info.View_Account;
            stored.View_Password = info.View_Password;
            return true;
        }
    }

    /** Replaces the stored record of the same UID; false when the UID is not stored. */
    public static boolean Update(DeviceInfo info) {
        synchronized (_Lock) {
            if (info == null)
                return false;
            int i = IndexOf(info.UID);
            if (i < 0)
                return false;
            _Devices.set(i, info);
            return true;
        }
    }

    /**
     * Removes the UID's record, which holds all its channels (so the channel is not looked at).
     * Returns the removed record, or null when the UID is not stored.
     */
    public static DeviceInfo Remove(String uid, int channel) {
        synchronized (_Lock) {
            int i = IndexOf(uid);
            return i < 0 ? null : _Devices.remove(i);
        }
    }

    /** Loads the devices and settings from the file; false when there is no usable file. */
    public static boolean LoadData(String path) {
        synchronized (_Lock) {
            File file = new File(path);
            if (!file.isFile())
                return false;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                if (in.readInt() != FILE_MAGIC || in.readInt() != FILE_VERSION)
                    return false;
                String prevSelected = in.readUTF();
                boolean debuggerMode = in.readBoolean();
                int count = in.readInt();
                ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
                for (int i = 0; i < count; i++) {
                    DeviceInfo info = new DeviceInfo(0, in.readUTF(), in.readUTF(), null, in.readUTF(), in.readUTF(),
                            "", 0, 0, 0, null);
                    info.ChannelIndex = in.readInt();
                    info.TpnsInterval = in.readInt();
                    int snapshots = in.readInt();
                    for (int ch = 0; ch < snapshots; ch++) {
                        int size = in.readInt();
                        if (size <= 0)
                            continue;
                        byte[] png = new byte[size];
                        in.readFully(png);
                        if (ch < P2PTunnel.CHANNEL_COUNT)
                            info.Snapshots[ch] = BitmapFactory.decodeByteArray(png, 0, size);
                    }
                    devices.add(info);
                }
                _Devices.clear();
                _Devices.addAll(devices);
                _SystemInfo._PrevSelectedDevice = prevSelected;
                _SystemInfo._IsDebuggerMode = debuggerMode;
                Tools.Log.Print(2, "LoadData : " + count + " devices from " + path);
                return true;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return false;
        }
    }

    /**
     * Imports the devices of the previous store. With bAppend false they replace the current list;
     * a UID already in the list is not added twice.
     */
    public static boolean LoadData(DatabaseManagerV1 dbv1, boolean bAppend) {
        if (dbv1 == null)
            return false;
        ArrayList<DeviceInfo> devices = dbv1.ReadDevices();
        synchronized (_Lock) {
            if (!bAppend)
                _Devices.clear();
            for (DeviceInfo info : devices)
                if (IndexOf(info.UID) < 0)
                    _Devices.add(info);
            Tools.Log.Print(2, "LoadData V1 : " + devices.size() + " devices");
        }
        return true;
    }

    /** Writes the devices, their snapshots as PNG and the settings to the file. */
    public static boolean SaveData(String path) {
        synchronized (_Lock) {
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
                    out.writeInt(FILE_MAGIC);
                    out.writeInt(FILE_VERSION);
                    out.writeUTF(_SystemInfo._PrevSelectedDevice == null ? "" : _SystemInfo._PrevSelectedDevice);
                    out.writeBoolean(_SystemInfo._IsDebuggerMode);
                    out.writeInt(_Devices.size());
                    for (DeviceInfo info : _Devices) {
                        out.writeUTF(info.UID);
                        out.writeUTF(info.NickName == null ? "" : info.NickName);
                        out.writeUTF(info.View_Account == null ? "" : info.View_Account);
                        out.writeUTF(info.View_Password == null ? "" : info.View_Password);
                        out.writeInt(info.ChannelIndex);
                        out.writeInt(info.TpnsInterval);
                        out.writeInt(P2PTunnel.CHANNEL_COUNT);
                        for (int ch = 0; ch < P2PTunnel.CHANNEL_COUNT; ch++) {
                            byte[] png = ToPng(info.Snapshots[ch]);
                            out.writeInt(png.length);
                            out.write(png);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return false;
        }
    }

    private static int IndexOf(String uid) {
        for (int i = 0; i < _Devices.size(); i++)
            if (_Devices.get(i).UID.equals(uid))
                return i;
        return -1;
    }

    private static byte[] ToPng(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return new byte[0];
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
