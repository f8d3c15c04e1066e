package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The P2P connection to one device (UID, account, security code): a session with one AV channel
 * per camera channel, the IO-control request/reply path with timeouts, the command callback for
 * unsolicited device commands, and the frame counters of the streams read through it.
 */
public class P2PTunnel {
    /** Per-channel status codes. */
    private static final int STATUS_FAILED = -6;
    private static final int STATUS_OFFLINE = -5;
    private static final int STATUS_WRONG_PASSWORD = -4;
    private static final int STATUS_DISCONNECTED = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;

    public static final int CHANNEL_COUNT = 4;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int IO_BUFFER_SIZE = 256 * 1024;

    private static final ArrayList<P2PTunnel> _Tunnels = new ArrayList<P2PTunnel>();

    /** Receives unsolicited device commands (4137, 4139) on the tunnel's command thread. */
    public static class ICommandCallback {
        public ICommandCallback() {
        }

        public void OnData(int cmd, int ch, byte[] payload) {
        }
    }

    // A pending request: the replies of replyType carrying its sequence number are put in its queue.
    private static class Waiter {
        final int ReplyType;
        final int Seq;
        final LinkedBlockingQueue<byte[]> Replies = new LinkedBlockingQueue<byte[]>();

        Waiter(int replyType, int seq) {
            ReplyType = replyType;
            Seq = seq;
        }
    }

    private final String _UID;
    private String _Account;
    private String _Password;

    private final Object _Lock = new Object();
    private int _Generation = 0;
    private int _SID = -1;
    // The AV channel index of each camera channel, -1 while it is not open. The tunnel is alive
    // while channel 0, which carries the IO control, is open.
    private final int[] _AVIndex = {-1, -1, -1, -1};
    // The status of each channel while its AV channel is not open; an open one is STATUS_CONNECTED.
    private final int[] _Status = new int[CHANNEL_COUNT];
    private volatile boolean _Creating = false;
    private boolean _Released = false;

    private final ArrayList<Waiter> _Waiters = new ArrayList<Waiter>();
    private int _LastSeq = 0;

    private volatile ICommandCallback _CommandCallback = null;
    private final LinkedBlockingQueue<byte[]> _Commands = new LinkedBlockingQueue<byte[]>();
    private Thread _CommandThread = null;

    // Stream counters, kept by the readers of this tunnel's channels.
    private volatile int _BufferSize = 512 * 1024;
    private volatile boolean _AVSync = true;
    private long _CounterStart = System.currentTimeMillis();
    private int _FrameCount, _FailCount;
    private long _ByteCount;
    private volatile int _FPS, _FailFPS;
    private volatile long _BPS;

    public P2PTunnel(String uid, String account, String password) {
        _UID = uid;
        _Account = account;
        _Password = password;
        synchronized (_Tunnels) {
            _Tunnels.add(this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // P2P library

    /** Tears the P2P library down; every tunnel is disconnected first. */
    public static void DeInit() {
        StopAllConnection();
        IOTCAPIs.IOTC_DeInitialize();
    }

    /** Brings the P2P library up (again) and waits up to timeoutMs for it; true when ready. */
    public static boolean WaitForP2PLibReady(int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
        do {
            int ret = IOTCAPIs.IOTC_Initialize();
            if (ret == IOTCAPIs.IOTC_ER_NoERROR || ret == IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED)
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Stops every tunnel. */
    public static void StopAllConnection() {
        ArrayList<P2PTunnel> list;
        synchronized (_Tunnels) {
            list = new ArrayList<P2PTunnel>(_Tunnels);
        }
        for (P2PTunnel t : list)
            t.Stop();
    }

    /** The devices answering on the local network, each {uid, ipaddr, port}. */
    public static JSONArray SearchByLan(int timeoutMs) {
        JSONArray list = new JSONArray();
        try {
            WaitForP2PLibReady(timeoutMs);
            for (IOTCAPIs.LanSearchResult r : IOTCAPIs.IOTC_Lan_Search(timeoutMs)) {
                JSONObject item = new JSONObject();
                item.put("uid", r.UID);
                item.put("ipaddr", r.IP);
                item.put("port", r.Port);
                list.put(item);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Connection life

    /** Starts connecting on the tunnel's own thread and returns at once. */
    public void Start() {
        final int gen;
        synchronized (_Lock) {
            if (_Released || _Creating || AliveLocked())
                return;
            _Creating = true;
            gen = ++_Generation;
            for (int i = 0; i < CHANNEL_COUNT; i++)
                _Status[i] = STATUS_CONNECTING;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Connect(gen);
            }
        }, "P2PTunnel-connect-" + _UID);
        t.setDaemon(true);
        t.start();
    }

    private void Connect(int gen) {
        int sid = -1;
        try {
            if (!WaitForP2PLibReady(CONNECT_TIMEOUT_MS)) {
                SetAllStatus(gen, STATUS_FAILED);
                return;
            }
            sid = IOTCAPIs.IOTC_Connect_ByUID(_UID);
            if (sid < 0) {
                Tools.Log.Print(4, "P2PTunnel connect " + _UID + " : " + sid);
                SetAllStatus(gen, sid == IOTCAPIs.IOTC_ER_DEVICE_OFFLINE ? STATUS_OFFLINE : STATUS_FAILED);
                return;
            }
            synchronized (_Lock) {
                if (gen != _Generation) {
                    IOTCAPIs.IOTC_Session_Close(sid);
                    return;
                }
                _SID = sid;
            }
            for (int ch = 0; ch < CHANNEL_COUNT; ch++) {
                int av = AVAPIs.avClientStart(sid, _Account, _Password, CONNECT_TIMEOUT_MS, ch);
                if (av == AVAPIs.AV_ER_WRONG_VIEWACCorPWD) {
                    Tools.Log.Print(4, "P2PTunnel wrong password : " + _UID);
                    Disconnect(gen, STATUS_WRONG_PASSWORD);
                    return;
                }
                synchronized (_Lock) {
                    if (gen != _Generation) {
                        if (av >= 0)
                            AVAPIs.avClientStop(av);
                        return;
                    }
                    if (av < 0) {
                        _Status[ch] = STATUS_FAILED;
                        continue;
                    }
                    _AVIndex[ch] = av;
                    if (ch == 0)
                        StartIOReader(gen, av);
                }
            }
            Tools.Log.Print(2, "P2PTunnel connected : " + _UID + " / " + GetConnectionCount());
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            Disconnect(gen, STATUS_FAILED);
        } finally {
            synchronized (_Lock) {
                if (gen == _Generation) {
                    _Creating = false;
                    if (!AliveLocked() && _SID >= 0)
                        DisconnectLocked(STATUS_FAILED);
                }
            }
        }
    }

    private void SetAllStatus(int gen, int status) {
        synchronized (_Lock) {
            if (gen != _Generation)
                return;
            for (int i = 0; i < CHANNEL_COUNT; i++)
                _Status[i] = status;
        }
    }

    private void Disconnect(int gen, int status) {
        synchronized (_Lock) {
            if (gen != _Generation)
                return;
            DisconnectLocked(status);
        }
    }

    // Closes the channels and the session, setting every channel to status.
    private void DisconnectLocked(int status) {
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            if (_AVIndex[i] >= 0)
                AVAPIs.avClientStop(_AVIndex[i]);
            _AVIndex[i] = -1;
            _Status[i] = status;
        }
        if (_SID >= 0)
            IOTCAPIs.IOTC_Session_Close(_SID);
        _SID = -1;
    }

    /** Disconnects; a connection under way is given up. */
    public void Stop() {
        synchronized (_Lock) {
            _Generation++;
            _Creating = false;
            DisconnectLocked(STATUS_DISCONNECTED);
        }
    }

    /** Disconnects for good; the tunnel is not started again. */
    public void Release() {
        Stop();
        synchronized (_Lock) {
            _Released = true;
        }
        SetGetCommandCallback(null);
        StopAllCommandCallback();
        synchronized (_Tunnels) {
            _Tunnels.remove(this);
        }
    }

    /** Reconnects with new credentials. */
    public void Reset(String uid, String account, String password) {
        Stop();
        synchronized (_Lock) {
            _Account = account;
            _Password = password;
        }
        Start();
    }

    public boolean IsCreating() {
        return _Creating;
    }

    private boolean AliveLocked() {
        return _AVIndex[0] >= 0;
    }

    public boolean IsAlive() {
        synchronized (_Lock) {
            return AliveLocked();
        }
    }

    public boolean IsConnected(int ch) {
        synchronized (_Lock) {
            return AliveLocked() && ch >= 0 && ch < CHANNEL_COUNT && _AVIndex[ch] >= 0;
        }
    }

    public boolean IsAllChannelConnected() {
        return GetConnectionCount() >= CHANNEL_COUNT;
    }

    public int GetConnectionCount() {
        synchronized (_Lock) {
            if (!AliveLocked())
                return 0;
            int n = 0;
            for (int i = 0; i < CHANNEL_COUNT; i++)
                if (_AVIndex[i] >= 0)
                    n++;
            return n;
        }
    }

    public int GetConnectStatus(int ch) {
        synchronized (_Lock) {
            if (ch < 0 || ch >= CHANNEL_COUNT)
                ch = 0;
            return _AVIndex[ch] >= 0 ? STATUS_CONNECTED : _Status[ch];
        }
    }

    /** The AV channel index of a camera channel, or -1 when it is not connected. */
    int GetAVIndex(int ch) {
        synchronized (_Lock) {
            return (AliveLocked() && ch >= 0 && ch < CHANNEL_COUNT) ? _AVIndex[ch] : -1;
        }
    }

    /** Opens an extra AV channel of the session (a playback channel); -1 when it can't. */
    int OpenChannel(int channel, int timeoutMs) {
        int sid;
        String account, password;
        synchronized (_Lock) {
            if (!AliveLocked())
                return -1;
            sid = _SID;
            account = _Account;
            password = _Password;
        }
        int av = AVAPIs.avClientStart(sid, account, password, timeoutMs, channel);
        return av < 0 ? -1 : av;
    }

    // ---------------------------------------------------------------------------------------------
    // IO-control request/reply path

    private void StartIOReader(final int gen, final int av) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int[] type = new int[1];
                byte[] buf = new byte[IO_BUFFER_SIZE];
                while (true) {
                    synchronized (_Lock) {
                        if (gen != _Generation)
                            return;
                    }
                    int n = AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 500);
                    if (n == AVAPIs.AV_ER_TIMEOUT)
                        continue;
                    if (n < 0) {
                        // The device closed the session (e.g. a reboot) or the channel is gone.
                        Tools.Log.Print(3, "P2PTunnel session lost : " + _UID + " / " + n);
                        Disconnect(gen, STATUS_DISCONNECTED);
                        return;
                    }
                    byte[] data = new byte[n];
                    System.arraycopy(buf, 0, data, 0, n);
                    Dispatch(type[0], data);
                }
            }
        }, "P2PTunnel-io-" + _UID);
        t.setDaemon(true);
        t.start();
    }

    private void Dispatch(int type, byte[] data) {
        if (type == P2PCommand.IOTYPE_DEVICE_NOTIFY || type == P2PCommand.IOTYPE_CHECK_FW_RESP) {
            synchronized (_Commands) {
                if (_CommandThread != null)
                    _Commands.offer(P2PCommand.Packet.concat(P2PCommand.Packet.intToByteArray_Little(type), data));
            }
            return;
        }
        // A reply whose request has timed out finds no waiter and is dropped.
        if (data.length >= P2PCommand.SEQ_SIZE) {
            int seq = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
            synchronized (_Waiters) {
                for (Waiter w : _Waiters) {
                    if (w.ReplyType == type && w.Seq == seq) {
                        w.Replies.offer(P2PCommand.Packet.withoutSeq(data));
                        return;
                    }
                }
            }
        }
        Tools.Log.Print(0, "P2PTunnel reply without request : " + type);
    }

    // A waiter with a new sequence number (never 0, which SendCommand uses).
    private Waiter AddWaiter(int replyType) {
        synchronized (_Waiters) {
            if (++_LastSeq == 0)
                _LastSeq = 1;
            Waiter w = new Waiter(replyType, _LastSeq);
            _Waiters.add(w);
            return w;
        }
    }

    private void RemoveWaiter(Waiter w) {
        synchronized (_Waiters) {
            _Waiters.remove(w);
        }
    }

    private boolean Send(int type, int seq, byte[] payload) {
        int av = GetAVIndex(0);
        if (av < 0)
            return false;
        byte[] data = P2PCommand.Packet.withSeq(seq, payload);
        return AVAPIs.avSendIOCtrl(av, type, data, data.length) >= 0;
    }

    /** Sends a request and waits up to timeoutMs for its reply; null on no reply. */
    private byte[] Request(int type, byte[] payload, int timeoutMs) {
        if (GetAVIndex(0) < 0)
            return null;
        Waiter w = AddWaiter(type + 1);
        try {
            if (!Send(type, w.Seq, payload))
                return null;
            return w.Replies.poll(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        } finally {
            RemoveWaiter(w);
        }
    }

    /** The first int of the reply, or -1 on no reply. */
    private int RequestInt(int type, byte[] payload, int timeoutMs) {
        byte[] reply = Request(type, payload, timeoutMs);
        if (reply == null || reply.length < 4)
            return -1;
        return P2PCommand.Packet.byteArrayToInt_Little(reply, 0);
    }

    /** True when the device answered RESULT_OK. */
    private boolean RequestOK(int type, byte[] payload, int timeoutMs) {
        return IsOK(Request(type, payload, timeoutMs));
    }

    private static boolean IsOK(byte[] reply) {
        return reply != null && reply.length >= 4 && P2PCommand.Packet.byteArrayToInt_Little(reply, 0) == P2PCommand.RESULT_OK;
    }

    private JSONObject RequestJSON(int type, byte[] payload, int timeoutMs) {
        byte[] reply = Request(type, payload, timeoutMs);
        if (reply == null)
            return null;
        try {
            return new JSONObject(new String(reply, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            return null;
        }
    }

    private static byte[] Ints(int... values) {
        return P2PCommand.Packet.ints(values);
    }

    /** Playback control for MetaClient: result, duration, playback channel; null on no reply. */
    int[] PlaybackControl(int ch, int command, P2PCommand.STimeDay time, int timeoutMs) {
        byte[] reply = Request(P2PCommand.IOTYPE_PLAYBACK_REQ, P2PCommand.Packet.concat(Ints(ch, command), time.toBytes()), timeoutMs);
        if (reply == null || reply.length < 12)
            return null;
        return new int[]{P2PCommand.Packet.byteArrayToInt_Little(reply, 0),
                P2PCommand.Packet.byteArrayToInt_Little(reply, 4),
                P2PCommand.Packet.byteArrayToInt_Little(reply, 8)};
    }

    /** Live stream control for MetaClient. */
    boolean StreamControl(int ch, boolean start, int timeoutMs) {
        return RequestOK(start ? P2PCommand.IOTYPE_START_STREAM_REQ : P2PCommand.IOTYPE_STOP_STREAM_REQ, Ints(ch), timeoutMs);
    }

    // ---------------------------------------------------------------------------------------------
    // Commands

    /** Sends an IO-control command without waiting; replies come to the command callback. */
    public boolean SendCommand(int ch, int cmd, byte[] payload, int p) {
        return Send(cmd, 0, payload);
    }

    public void SetGetCommandCallback(ICommandCallback cb) {
        _CommandCallback = cb;
    }

    /** Starts the thread that hands unsolicited commands to the command callback. */
    public void StartAllCommandCallback() {
        synchronized (_Commands) {
            if (_CommandThread != null)
                return;
            _Commands.clear();
            _CommandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        byte[] item;
                        try {
                            item = _Commands.take();
                        } catch (InterruptedException e) {
                            return;
                        }
                        synchronized (_Commands) {
                            if (_CommandThread != Thread.currentThread())
                                return;
                        }
                        int cmd = P2PCommand.Packet.byteArrayToInt_Little(item, 0);
                        byte[] payload = new byte[item.length - 4];
                        System.arraycopy(item, 4, payload, 0, payload.length);
                        ICommandCallback cb = _CommandCallback;
                        try {
                            if (cb != null)
                                cb.OnData(cmd, 0, payload);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                        }
                    }
                }
            }, "P2PTunnel-command-" + _UID);
            _CommandThread.setDaemon(true);
            _CommandThread.start();
        }
    }

    public void StopAllCommandCallback() {
        synchronized (_Commands) {
            if (_CommandThread != null)
                _CommandThread.interrupt();
            _CommandThread = null;
            _Commands.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Device, password, SD card

    /** Changes the device's security code; later connections use the new one. */
    public boolean SetPassword(int ch, String oldPwd, String newPwd, int timeoutMs) {
        boolean ok = RequestOK(P2PCommand.IOTYPE_SET_PASSWORD_REQ,
                P2PCommand.Packet.concat(P2PCommand.Packet.fixedString(oldPwd, 32), P2PCommand.Packet.fixedString(newPwd, 32)), timeoutMs);
        if (ok) {
            synchronized (_Lock) {
                _Password = newPwd;
            }
        }
        Tools.Log.Print(ok ? 2 : 4, "SetPassword " + _UID + " : " + ok);
        return ok;
    }

    /** Model, storage (MB) and network facts. */
    public JSONObject GetDeviceInfo(int ch, int timeoutMs) {
        return RequestJSON(P2PCommand.IOTYPE_GET_DEVICE_INFO_REQ, Ints(ch), timeoutMs);
    }

    /** Firmware versions of the SD card and the cameras. */
    public JSONObject GetDeviceInfoEx(int timeoutMs) {
        return RequestJSON(P2PCommand.IOTYPE_GET_DEVICE_INFO_EX_REQ, new byte[0], timeoutMs);
    }

    public JSONObject GetSDcardStatus(int timeoutMs) {
        return RequestJSON(P2PCommand.IOTYPE_GET_SDCARD_STATUS_REQ, new byte[0], timeoutMs);
    }

    /** Formats the SD card; true on error (refused or no reply). */
    public boolean SetFormatStorage(int ch, int value, int timeoutMs) {
        return !RequestOK(P2PCommand.IOTYPE_FORMAT_STORAGE_REQ, Ints(ch, value), timeoutMs);
    }

    // ---------------------------------------------------------------------------------------------
    // Pairing

    /** 4 x 16-byte camera names, blank when free; null on no reply. */
    public byte[] GetPairCamera(int timeoutMs) {
        return Request(P2PCommand.IOTYPE_GET_PAIR_CAMERA_REQ, new byte[0], timeoutMs);
    }

    /** Pairs a camera onto a free channel, waiting up to timeoutMs for one. */
    public boolean SetPairCamera(int ch, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_PAIR_CAMERA_REQ, Ints(ch, timeoutMs), timeoutMs);
    }

    /** Unpairs the channel; the device's reply, or null when refused or on no reply. */
    public byte[] DeletePairCamera(int ch, int timeoutMs) {
        byte[] reply = Request(P2PCommand.IOTYPE_DEL_PAIR_CAMERA_REQ, Ints(ch), timeoutMs);
        return IsOK(reply) ? reply : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Streams

    /** 8 bytes: a valid flag per channel, then a level 0..5 per channel. */
    public byte[] GetBatteryStatus(int p, int timeoutMs) {
        return Request(P2PCommand.IOTYPE_GET_BATTERY_REQ, new byte[0], timeoutMs);
    }

    /** Renews the device's live-view time for the channels set to 1. */
    public boolean SetLiveViewTimeOut(byte[] perChannel, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_LIVEVIEW_TIMEOUT_REQ, perChannel, timeoutMs);
    }

    /** Stops the device's live stream of the channel. */
    public void StopStream(int ch) {
        if (ch >= 0 && ch < CHANNEL_COUNT)
            StreamControl(ch, false, 3000);
    }

    /** Largest frame accepted by the readers; larger frames are dropped and counted as lost. */
    public void SetBufferSize(int bytes) {
        _BufferSize = bytes;
    }

    int GetBufferSize() {
        return _BufferSize;
    }

    /** With sync on, video frames are paced by their time stamps. */
    public void SetAVSync(boolean on) {
        _AVSync = on;
    }

    boolean GetAVSync() {
        return _AVSync;
    }

    /** Counts a frame read from a channel of this tunnel (lost when not ok). */
    void CountFrame(int bytes, boolean ok) {
        synchronized (_Lock) {
            RollCounters();
            if (ok)
                _FrameCount++;
            else
                _FailCount++;
            _ByteCount += bytes;
        }
    }

    private void RollCounters() {
        long now = System.currentTimeMillis();
        long span = now - _CounterStart;
        if (span < 1000)
            return;
        if (span >= 2000) {
            // A whole second went by without frames.
            _FrameCount = _FailCount = 0;
            _ByteCount = 0;
        }
        _FPS = _FrameCount;
        _FailFPS = _FailCount;
        _BPS = _ByteCount;
        _FrameCount = _FailCount = 0;
        _ByteCount = 0;
        _CounterStart = now;
    }

    private void RefreshCounters() {
        synchronized (_Lock) {
            RollCounters();
        }
    }

    /** Frames per second received over the last second. */
    public int GetFPS() {
        RefreshCounters();
        return _FPS;
    }

    /** Frames per second lost over the last second. */
    public int GetFailFPS() {
        RefreshCounters();
        return _FailFPS;
    }

    /** Bytes per second received over the last second. */
    public long GetBPS() {
        RefreshCounters();
        return _BPS;
    }

    /** Bytes per second received over the last second, read while a playback runs. */
    public long GetPlaybackCBR(int timeoutMs) {
        return GetBPS();
    }

    /** Session mode: 0 P2P, 1 relay, 2 LAN; -1 when not connected. */
    public int GetSessionMode() {
        int sid;
        synchronized (_Lock) {
            sid = _SID;
        }
        if (sid < 0)
            return -1;
        int mode = IOTCAPIs.IOTC_Session_Check(sid);
        return mode < 0 ? -1 : mode;
    }

    /** Users connected to the device, as it reports. */
    public int GetOnLineUserCount() {
        int sid;
        synchronized (_Lock) {
            sid = _SID;
        }
        return sid < 0 ? 0 : Math.max(0, IOTCAPIs.IOTC_Session_UserCount(sid));
    }

    // ---------------------------------------------------------------------------------------------
    // Settings

    /** Video quality, 1-based; -1 on no reply. */
    public int GetStreamCtrl(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_STREAMCTRL_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetStreamCtrl(int ch, int quality, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_STREAMCTRL_REQ, Ints(ch, quality), timeoutMs);
    }

    public int GetVideoBrighness(int ch, int p, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_BRIGHTNESS_REQ, Ints(ch), timeoutMs);
    }

    /** 0 when set, -1 when refused or on no reply. */
    public int SetVideoBrighness(int ch, int level, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_BRIGHTNESS_REQ, Ints(ch, level), timeoutMs) ? 0 : -1;
    }

    public int GetVideoEnvironmentMode(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_ENVIRONMENT_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetVideoEnviromentMode(int ch, int mode, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_ENVIRONMENT_REQ, Ints(ch, mode), timeoutMs);
    }

    public int GetDaylight(int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_DAYLIGHT_REQ, new byte[0], timeoutMs);
    }

    public boolean SetDaylight(int on, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_DAYLIGHT_REQ, Ints(on), timeoutMs);
    }

    /** {"time_zone": zone name}; null on no reply. */
    public JSONObject GetTimeZone(int timeoutMs) {
        byte[] reply = Request(P2PCommand.IOTYPE_GET_TIMEZONE_REQ, new byte[0], timeoutMs);
        if (reply == null || reply.length < 4)
            return null;
        try {
            JSONObject json = new JSONObject();
            json.put("time_zone", new String(reply, 4, reply.length - 4, StandardCharsets.UTF_8));
            return json;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            return null;
        }
    }

    public boolean SetTimeZone(int p, int offsetMinutes, byte[] zoneName, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_TIMEZONE_REQ, P2PCommand.Packet.concat(Ints(p, offsetMinutes), zoneName), timeoutMs);
    }

    public int GetMDStatus(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_MD_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetMDStatus(int ch, int status, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_MD_REQ, Ints(ch, status), timeoutMs);
    }

    public int GetPIRStatus(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_PIR_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetPIRStatus(int ch, int level, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_PIR_REQ, Ints(ch, level), timeoutMs);
    }

    public int GetRECaudiogMode(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_REC_AUDIO_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetRECaudiogMode(int ch, int mode, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_REC_AUDIO_REQ, Ints(ch, mode), timeoutMs);
    }

    public int GetOverWritingMode(int ch, int timeoutMs) {
        return RequestInt(P2PCommand.IOTYPE_GET_OVERWRITE_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetOverWritingMode(int ch, int mode, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_OVERWRITE_REQ, Ints(ch, mode), timeoutMs);
    }

    /** Recording time in seconds per channel (4 bytes); null on no reply. */
    public byte[] GetEventRecordingTime(int timeoutMs) {
        return Request(P2PCommand.IOTYPE_GET_RECORD_TIME_REQ, new byte[0], timeoutMs);
    }

    public boolean SetEventRecordingTime(byte[] seconds, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_RECORD_TIME_REQ, seconds, timeoutMs);
    }

    /** The arm schedule mode of a channel (4 bytes); null on no reply. */
    public byte[] GetArmSchedule(int ch, int timeoutMs) {
        return Request(P2PCommand.IOTYPE_GET_ARM_REQ, Ints(ch), timeoutMs);
    }

    public boolean SetArmSchedule(int ch, byte[] value, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_ARM_REQ, P2PCommand.Packet.concat(Ints(ch), value), timeoutMs);
    }

    /** The weekly schedule, 7 days x 8 slots (56 bytes); null on no reply. */
    public byte[] GetWeeklySchedule(int timeoutMs) {
        return Request(P2PCommand.IOTYPE_GET_WEEKLY_REQ, new byte[0], timeoutMs);
    }

    public boolean SetWeeklySchedule(byte[] schedule, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_SET_WEEKLY_REQ, schedule, timeoutMs);
    }

    // ---------------------------------------------------------------------------------------------
    // SD card recordings

    /**
     * The channel's recordings between two times, each {event, duration (ms), year, month, day,
     * wday, hour, minute, second}; null on no reply.
     */
    public JSONArray GetEventList(int ch, P2PCommand.STimeDay start, P2PCommand.STimeDay end, int timeoutMs) {
        byte[] reply = Request(P2PCommand.IOTYPE_LIST_EVENT_REQ,
                P2PCommand.Packet.concat(Ints(ch), P2PCommand.Packet.concat(start.toBytes(), end.toBytes())), timeoutMs);
        if (reply == null || reply.length < 4)
            return null;
        try {
            int count = P2PCommand.Packet.byteArrayToInt_Little(reply, 0);
            JSONArray list = new JSONArray();
            for (int i = 0; i < count; i++) {
                int off = 4 + i * P2PCommand.EVENT_RECORD_SIZE;
                if (off + P2PCommand.EVENT_RECORD_SIZE > reply.length)
                    break;
                P2PCommand.STimeDay t = P2PCommand.STimeDay.from(reply, off + 4);
                JSONObject item = new JSONObject();
                item.put("event", P2PCommand.Packet.byteArrayToInt_Little(reply, off + 12));
                item.put("duration", P2PCommand.Packet.byteArrayToInt_Little(reply, off + 16));
                item.put("year", t.year);
                item.put("month", t.month);
                item.put("day", t.day);
                item.put("wday", t.wday);
                item.put("hour", t.hour);
                item.put("minute", t.minute);
                item.put("second", t.second);
                list.put(item);
            }
            return list;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            return null;
        }
    }

    /** Deletes the recording of the channel at the time; true when deleted. */
    public boolean DeletePlayback_FW2(int ch, P2PCommand.STimeDay eventTime, int p, int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_DELETE_EVENT_REQ, P2PCommand.Packet.concat(Ints(ch), eventTime.toBytes()), timeoutMs);
    }

    // ---------------------------------------------------------------------------------------------
    // Firmware

    /**
     * Runs the firmware update from the source of the last check and reports each progress reply
     * to cb until the transfer finishes or fails, or timeoutMs passes without a reply.
     */
    public boolean setFwUpdateStatus(byte mode, AbstractObject.IFwUpdateCallback cb, int timeoutMs) {
        if (GetAVIndex(0) < 0)
            return false;
        Waiter w = AddWaiter(P2PCommand.IOTYPE_FW_UPDATE_REQ + 1);
        try {
            if (!Send(P2PCommand.IOTYPE_FW_UPDATE_REQ, w.Seq, new byte[]{mode}))
                return false;
            while (true) {
                byte[] reply = w.Replies.poll(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
                if (reply == null || reply.length < P2PCommand.FW_PROGRESS_SIZE)
                    return false;
                JSONObject json = new JSONObject();
                for (int i = 0; i < P2PCommand.FW_PROGRESS_KEYS.length; i++)
                    json.put(P2PCommand.FW_PROGRESS_KEYS[i], P2PCommand.Packet.byteArrayToInt_Little(reply, i * 4));
                if (cb != null)
                    cb.OnResults(json);
                if (json.getInt("RxTxUpdateFinish") == 2)
                    return true;
                if (json.getInt("MD5Check") == 0xef || json.getInt("UpdateTxStatus") == 0xef)
                    return false;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            return false;
        } finally {
            RemoveWaiter(w);
        }
    }

    /** Tells the device to reboot into the new firmware; true when it accepted. */
    public boolean GetFwUpdateReboot(int timeoutMs) {
        return RequestOK(P2PCommand.IOTYPE_FW_REBOOT_REQ, new byte[0], timeoutMs);
    }
}
