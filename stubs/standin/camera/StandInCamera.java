// Stand-in for a camera device, which can't be had here.
package standin.camera;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.Tools;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * Stand-in for one camera device (a receiver with up to four paired cameras), which can't be had
 * here. It keeps the device's state, answers every IO-control request of P2PCommand from it on
 * its own thread, sends live and playback streams (a plain picture sized by the quality, and a
 * PCM tone) and runs firmware transfers and reboots. Reached through the IOTC/AV stand-ins.
 */
public class StandInCamera {
    /** A client AV channel as the device sees it. */
    public interface Link {
        int GetSession();

        int GetChannel();

        boolean IsOpen();

        void SendIOCtrl(int type, byte[] data);

        void SendVideo(byte[] frame);

        void SendAudio(byte[] chunk);
    }

    /** One recording on the SD card; Time is device-local time as UTC milliseconds. */
    public static class Recording {
        public final int Channel;
        public final long Time;
        public final int Seconds;
        public final int Event;
        public final boolean Readable;

        public Recording(int channel, long time, int seconds, int event, boolean readable) {
            Channel = channel;
            Time = time;
            Seconds = seconds;
            Event = event;
            Readable = readable;
        }
    }

    private static final String ACCOUNT = "admin";
    public static final int CHANNELS = 4;
    private static final int TICK_MS = 200;
    private static final int PAIR_MS = 500;
    private static final int REBOOT_MS = 1500;
    private static final int LIVEVIEW_TIMEOUT_MS = 180 * 1000;
    private static final int FW_STEP_MS = 150;
    private static final int FW_IMAGE_SIZE = 64 * 1024;
    private static final int FW_CHUNK = 16 * 1024;
    private static final int RECORDING_MB_PER_10S = 5;
    private static final int SD_BASE_USED_MB = 1024;
    private static final String BLANK_NAME = "                ";
    /** RGB565 background per channel. */
    private static final int[] CHANNEL_COLORS = {0x1A7F, 0x2E8B, 0xB9E3, 0x8010};
    private static final int[][] QUALITY_SIZES = {{1920, 1080}, {1600, 900}, {1280, 720}, {960, 540}, {640, 360}};

    // --------------------------------------------------------------------------------------------
    // State. Changed only under the camera's lock; public for tests to read.
    private final String _UID;
    private final int _Port;
    public String Code;
    public final String[] Names = new String[CHANNELS];
    public final int[] Battery = new int[CHANNELS];
    public final int[] Quality = new int[CHANNELS];
    public final int[] Brightness = new int[CHANNELS];
    public final int[] Environment = new int[CHANNELS];
    public final int[] Motion = new int[CHANNELS];
    public final int[] PIR = new int[CHANNELS];
    public final byte[] RecordSeconds = new byte[CHANNELS];
    public final long[] LiveViewDeadline = new long[CHANNELS];
    public final int[] LiveViewRenewals = new int[CHANNELS];
    public int RECAudio = 1;
    public int Overwrite = 1;
    public int TimeZoneMinutes = 0;
    public String TimeZoneName = "Greenwich Mean Time";
    public int Daylight = 0;
    public final byte[] Arm = new byte[4];
    public final byte[] Weekly = new byte[56];
    public String ModelPrefix;
    public String ModelSuffix;
    public int Firmware;
    public final int[] CamFirmware = new int[CHANNELS];
    /** Newer firmware held on the SD card and on the server (receiver, then each camera). */
    public int NewFirmware;
    public final int[] NewCamFirmware = new int[CHANNELS];
    /** SD card: 0 none, 1 ready, 2 failing, 3 full. */
    public int SdStatus;
    public int SdNeedFormat = 0;
    public int SdTotalMB;
    public final ArrayList<Recording> Recordings = new ArrayList<Recording>();

    private boolean _Online = true;
    private int _BootCount = 0;
    private int _FwSource = 1;
    private boolean _FwRunning = false;
    private int _StagedFirmware = -1;
    private final int[] _StagedCamFirmware = {-1, -1, -1, -1};

    private final ArrayList<Link> _Links = new ArrayList<Link>();
    private final ArrayList<Stream> _Live = new ArrayList<Stream>();
    private final ArrayList<Playback> _Playbacks = new ArrayList<Playback>();
    private int _NextPlaybackChannel = 16;

    private final ScheduledExecutorService _Worker;

    /** A camera channel's picture and tone, sent tick by tick to a client channel: a live view, or a playback's base. */
    private static class Stream {
        Link Link;
        int Channel;
        int FrameNo;
        long Pts;
        double Phase;
    }

    /** A recording played to a session on its own playback channel (Link once that is open). */
    private static class Playback extends Stream {
        int Session;
        int PlayChannel;
        Recording Rec;
        boolean Paused;
        boolean Ended;
    }

    StandInCamera(String uid, String code, int port) {
        _UID = uid;
        _Port = port;
        Code = code;
        Arrays.fill(Names, BLANK_NAME);
        Arrays.fill(Battery, 5);
        Arrays.fill(Quality, 3);
        Arrays.fill(Brightness, 2);
        Arrays.fill(Motion, 1);
        Arrays.fill(PIR, 1);
        Arrays.fill(RecordSeconds, (byte) 10);
        Arrays.fill(Arm, (byte) 1);
        _Worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StandInCamera-" + _UID);
                t.setDaemon(true);
                return t;
            }
        });
        _Worker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Switches the device off for good: offline, its thread ended. */
    synchronized void Shutdown() {
        _Online = false;
        _BootCount++;
        _Worker.shutdownNow();
    }

    public String GetUID() {
        return _UID;
    }

    public int GetPort() {
        return _Port;
    }

    public synchronized boolean IsOnline() {
        return _Online;
    }

    public synchronized int GetBootCount() {
        return _BootCount;
    }

    public synchronized boolean Login(String account, String password) {
        return ACCOUNT.equals(account) && Code.equals(password);
    }

    /** The device's model name, carrying its firmware version. */
    public synchronized String GetModel() {
        return ModelPrefix + String.format("V%04d", Firmware) + ModelSuffix;
    }

    /** The current device-local time (this machine's zone) as UTC milliseconds. */
    static long Now() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    // --------------------------------------------------------------------------------------------
    // Sessions and channels

    /** The camera channels 0..3 of every session, and the playback channels given to a session. */
    public synchronized boolean HasChannel(int session, int number) {
        if (number >= 0 && number < CHANNELS)
            return true;
        for (Playback p : _Playbacks)
            if (p.Session == session && p.PlayChannel == number)
                return true;
        return false;
    }

    public synchronized void Attach(Link link) {
        _Links.add(link);
        for (Playback p : _Playbacks)
            if (p.Session == link.GetSession() && p.PlayChannel == link.GetChannel())
                p.Link = link;
    }

    public synchronized void Detach(Link link) {
        _Links.remove(link);
        for (Iterator<Stream> it = _Live.iterator(); it.hasNext(); )
            if (it.next().Link == link)
                it.remove();
        for (Iterator<Playback> it = _Playbacks.iterator(); it.hasNext(); )
            if (it.next().Link == link)
                it.remove();
    }

    /** The session is gone: everything it had open goes with it. */
    public synchronized void CloseSession(int session) {
        for (Link link : new ArrayList<Link>(_Links))
            if (link.GetSession() == session)
                Detach(link);
        for (Iterator<Playback> it = _Playbacks.iterator(); it.hasNext(); )
            if (it.next().Session == session)
                it.remove();
    }

    /** Sessions with an open channel. */
    public synchronized int GetUserCount() {
        ArrayList<Integer> sessions = new ArrayList<Integer>();
        for (Link link : _Links)
            if (!sessions.contains(link.GetSession()))
                sessions.add(link.GetSession());
        return sessions.size();
    }

    private Link FindLink(int session, int number) {
        for (Link link : _Links)
            if (link.GetSession() == session && link.GetChannel() == number && link.IsOpen())
                return link;
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // IO control

    /**
     * A request from a client channel; answered on the camera's thread, each reply carrying the
     * request's sequence number. A request without one is dropped.
     */
    public void OnIOCtrl(final Link from, final int type, byte[] data) {
        if (data.length < P2PCommand.SEQ_SIZE)
            return;
        final int seq = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
        final byte[] body = P2PCommand.Packet.withoutSeq(data);
        try {
            _Worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Handle(from, seq, type, body);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            });
        } catch (Exception e) {
            // The worker is gone; the request is lost as on a dead device.
        }
    }

    private static int Int(byte[] data, int index) {
        int off = index * 4;
        if (data == null || data.length < off + 4)
            return -1;
        return P2PCommand.Packet.byteArrayToInt_Little(data, off);
    }

    private static boolean ValidChannel(int ch) {
        return ch >= 0 && ch < CHANNELS;
    }

    private boolean Paired(int ch) {
        return ValidChannel(ch) && !Names[ch].trim().isEmpty();
    }

    private static void Reply(Link to, int seq, int type, byte[] data) {
        to.SendIOCtrl(type + 1, P2PCommand.Packet.withSeq(seq, data));
    }

    private static void ReplyResult(Link to, int seq, int type, boolean ok) {
        Reply(to, seq, type, P2PCommand.Packet.ints(ok ? P2PCommand.RESULT_OK : P2PCommand.RESULT_FAIL));
    }

    private static void ReplyInt(Link to, int seq, int type, int value) {
        Reply(to, seq, type, P2PCommand.Packet.ints(value));
    }

    private static void ReplyJSON(Link to, int seq, int type, JSONObject json) {
        Reply(to, seq, type, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Get: one value of a channel (channels outside 0..3 read channel 0).
    private static int Read(int[] values, int ch) {
        return values[ValidChannel(ch) ? ch : 0];
    }

    // Set: one channel; false when the channel or the value is out of range.
    private static boolean Write(int[] values, int ch, int value, int min, int max) {
        if (value < min || value > max || !ValidChannel(ch))
            return false;
        values[ch] = value;
        return true;
    }

    // Set: a 0/1 setting of the device; false (and left as it is) for any other value.
    private static boolean SetFlag(int value, IntConsumer setting) {
        if (value != 0 && value != 1)
            return false;
        setting.accept(value);
        return true;
    }

    private synchronized void Handle(Link from, int seq, int type, byte[] data) throws Exception {
        if (!_Online || !from.IsOpen())
            return;
        int ch = Int(data, 0);
        switch (type) {
            case P2PCommand.IOTYPE_GET_PAIR_CAMERA_REQ:
                Reply(from, seq, type, PairTable());
                break;
            case P2PCommand.IOTYPE_SET_PAIR_CAMERA_REQ:
                Pair(from, seq, ch, Int(data, 1));
                break;
            case P2PCommand.IOTYPE_DEL_PAIR_CAMERA_REQ: {
                boolean ok = Paired(ch);
                if (ok) {
                    Names[ch] = BLANK_NAME;
                    StopLive(-1, ch);
                }
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_GET_DEVICE_INFO_REQ:
                ReplyJSON(from, seq, type, DeviceInfo());
                break;
            case P2PCommand.IOTYPE_GET_DEVICE_INFO_EX_REQ:
                ReplyJSON(from, seq, type, DeviceInfoEx());
                break;
            case P2PCommand.IOTYPE_GET_SDCARD_STATUS_REQ: {
                JSONObject json = new JSONObject();
                json.put("Sdcard_status", SdStatus);
                json.put("SdcardNeedManualFormat", SdNeedFormat);
                ReplyJSON(from, seq, type, json);
                break;
            }
            case P2PCommand.IOTYPE_FORMAT_STORAGE_REQ: {
                boolean ok = SdStatus != 0;
                if (ok) {
                    Recordings.clear();
                    _Playbacks.clear();
                    SdStatus = 1;
                    SdNeedFormat = 0;
                }
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_SET_PASSWORD_REQ: {
                String oldCode = P2PCommand.Packet.readFixedString(data, 0, 32);
                String newCode = P2PCommand.Packet.readFixedString(data, 32, 32);
                boolean ok = Code.equals(oldCode) && !newCode.isEmpty();
                if (ok)
                    Code = newCode;
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_GET_BATTERY_REQ: {
                byte[] table = new byte[8];
                for (int i = 0; i < CHANNELS; i++) {
                    table[i] = (byte) (Paired(i) ? 1 : 0);
                    table[4 + i] = (byte) Battery[i];
                }
                Reply(from, seq, type, table);
                break;
            }
            case P2PCommand.IOTYPE_SET_LIVEVIEW_TIMEOUT_REQ:
                for (int i = 0; i < CHANNELS && i < data.length; i++) {
                    if (data[i] == 1) {
                        LiveViewDeadline[i] = System.currentTimeMillis() + LIVEVIEW_TIMEOUT_MS;
                        LiveViewRenewals[i]++;
                    }
                }
                ReplyResult(from, seq, type, true);
                break;
            case P2PCommand.IOTYPE_START_STREAM_REQ: {
                Link link = ValidChannel(ch) ? FindLink(from.GetSession(), ch) : null;
                boolean ok = link != null && Paired(ch);
                if (ok && FindLive(link) == null) {
                    Stream s = new Stream();
                    s.Link = link;
                    s.Channel = ch;
                    _Live.add(s);
                    LiveViewDeadline[ch] = System.currentTimeMillis() + LIVEVIEW_TIMEOUT_MS;
                }
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_STOP_STREAM_REQ:
                StopLive(from.GetSession(), ch);
                ReplyResult(from, seq, type, ValidChannel(ch));
                break;
            case P2PCommand.IOTYPE_GET_STREAMCTRL_REQ:
                ReplyInt(from, seq, type, Read(Quality, ch));
                break;
            case P2PCommand.IOTYPE_SET_STREAMCTRL_REQ:
                ReplyResult(from, seq, type, Write(Quality, ch, Int(data, 1), 1, QUALITY_SIZES.length));
                break;
            case P2PCommand.IOTYPE_GET_BRIGHTNESS_REQ:
                ReplyInt(from, seq, type, Read(Brightness, ch));
                break;
            case P2PCommand.IOTYPE_SET_BRIGHTNESS_REQ:
                ReplyResult(from, seq, type, Write(Brightness, ch, Int(data, 1), 0, 4));
                break;
            case P2PCommand.IOTYPE_GET_ENVIRONMENT_REQ:
                ReplyInt(from, seq, type, Read(Environment, ch));
                break;
            case P2PCommand.IOTYPE_SET_ENVIRONMENT_REQ:
                ReplyResult(from, seq, type, Write(Environment, ch, Int(data, 1), 0, 1));
                break;
            case P2PCommand.IOTYPE_GET_MD_REQ:
                ReplyInt(from, seq, type, Read(Motion, ch));
                break;
            case P2PCommand.IOTYPE_SET_MD_REQ:
                ReplyResult(from, seq, type, Write(Motion, ch, Int(data, 1), 0, 1));
                break;
            case P2PCommand.IOTYPE_GET_PIR_REQ:
                ReplyInt(from, seq, type, Read(PIR, ch));
                break;
            case P2PCommand.IOTYPE_SET_PIR_REQ:
                ReplyResult(from, seq, type, Write(PIR, ch, Int(data, 1), 0, 2));
                break;
            case P2PCommand.IOTYPE_GET_REC_AUDIO_REQ:
                ReplyInt(from, seq, type, RECAudio);
                break;
            case P2PCommand.IOTYPE_SET_REC_AUDIO_REQ:
                ReplyResult(from, seq, type, SetFlag(Int(data, 1), v -> RECAudio = v));
                break;
            case P2PCommand.IOTYPE_GET_OVERWRITE_REQ:
                ReplyInt(from, seq, type, Overwrite);
                break;
            case P2PCommand.IOTYPE_SET_OVERWRITE_REQ:
                ReplyResult(from, seq, type, SetFlag(Int(data, 1), v -> Overwrite = v));
                break;
            case P2PCommand.IOTYPE_GET_DAYLIGHT_REQ:
                ReplyInt(from, seq, type, Daylight);
                break;
            case P2PCommand.IOTYPE_SET_DAYLIGHT_REQ:
                ReplyResult(from, seq, type, SetFlag(ch, v -> Daylight = v));
                break;
            case P2PCommand.IOTYPE_GET_TIMEZONE_REQ:
                Reply(from, seq, type, P2PCommand.Packet.concat(P2PCommand.Packet.ints(TimeZoneMinutes),
                        TimeZoneName.getBytes(StandardCharsets.UTF_8)));
                break;
            case P2PCommand.IOTYPE_SET_TIMEZONE_REQ: {
                int minutes = Int(data, 1);
                boolean ok = data.length > 8 && minutes >= -12 * 60 && minutes <= 14 * 60;
                if (ok) {
                    TimeZoneMinutes = minutes;
                    TimeZoneName = new String(data, 8, data.length - 8, StandardCharsets.UTF_8).trim();
                }
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_GET_RECORD_TIME_REQ:
                Reply(from, seq, type, RecordSeconds.clone());
                break;
            case P2PCommand.IOTYPE_SET_RECORD_TIME_REQ: {
                boolean ok = data.length == CHANNELS;
                for (int i = 0; ok && i < CHANNELS; i++)
                    ok = data[i] >= 10 && data[i] <= 60;
                if (ok)
                    System.arraycopy(data, 0, RecordSeconds, 0, CHANNELS);
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_GET_ARM_REQ:
                Reply(from, seq, type, Arm.clone());
                break;
            case P2PCommand.IOTYPE_SET_ARM_REQ: {
                boolean ok = data.length == 4 + Arm.length;
                for (int i = 4; ok && i < data.length; i++)
                    ok = data[i] >= 0 && data[i] <= 2;
                if (ok)
                    System.arraycopy(data, 4, Arm, 0, Arm.length);
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_GET_WEEKLY_REQ:
                Reply(from, seq, type, Weekly.clone());
                break;
            case P2PCommand.IOTYPE_SET_WEEKLY_REQ: {
                boolean ok = data.length == Weekly.length;
                if (ok)
                    System.arraycopy(data, 0, Weekly, 0, Weekly.length);
                ReplyResult(from, seq, type, ok);
                break;
            }
            case P2PCommand.IOTYPE_LIST_EVENT_REQ:
                Reply(from, seq, type, EventList(ch, data));
                break;
            case P2PCommand.IOTYPE_PLAYBACK_REQ:
                PlaybackControl(from, seq, ch, Int(data, 1), data);
                break;
            case P2PCommand.IOTYPE_DELETE_EVENT_REQ: {
                Recording rec = data.length >= 12 ? FindRecording(ch, P2PCommand.STimeDay.from(data, 4)) : null;
                if (rec != null)
                    Recordings.remove(rec);
                ReplyResult(from, seq, type, rec != null);
                break;
            }
            case P2PCommand.IOTYPE_CHECK_FW_REQ:
                _FwSource = data.length > 0 ? data[0] : 1;
                from.SendIOCtrl(P2PCommand.IOTYPE_CHECK_FW_RESP, FirmwareCheck());
                break;
            case P2PCommand.IOTYPE_FW_UPDATE_REQ:
                if (!_FwRunning)
                    StartFirmwareTransfer(from, seq);
                break;
            case P2PCommand.IOTYPE_FW_REBOOT_REQ:
                ReplyResult(from, seq, type, true);
                Reboot();
                break;
            default:
                break;
        }
    }

    private byte[] PairTable() {
        byte[] table = new byte[CHANNELS * 16];
        for (int i = 0; i < CHANNELS; i++)
            System.arraycopy(Names[i].getBytes(StandardCharsets.US_ASCII), 0, table, i * 16, 16);
        return table;
    }

    // A free channel finds its camera after a short search; a paired one is refused at once.
    private void Pair(final Link from, final int seq, final int ch, int waitMs) {
        if (!ValidChannel(ch) || Paired(ch)) {
            ReplyResult(from, seq, P2PCommand.IOTYPE_SET_PAIR_CAMERA_REQ, false);
            return;
        }
        _Worker.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInCamera.this) {
                    boolean ok = _Online && !Paired(ch);
                    if (ok) {
                        Names[ch] = String.format("%-16s", "CAM" + (ch + 1));
                        Battery[ch] = 5;
                        CamFirmware[ch] = NewCamFirmware[ch];
                    }
                    ReplyResult(from, seq, P2PCommand.IOTYPE_SET_PAIR_CAMERA_REQ, ok);
                }
            }
        }, Math.min(PAIR_MS, Math.max(0, waitMs)), TimeUnit.MILLISECONDS);
    }

    private int SdUsedMB() {
        int used = SD_BASE_USED_MB;
        for (Recording r : Recordings)
            used += Math.max(1, r.Seconds * RECORDING_MB_PER_10S / 10);
        return used;
    }

    private JSONObject DeviceInfo() throws Exception {
        JSONObject json = new JSONObject();
        json.put("model", GetModel());
        boolean card = SdStatus != 0;
        json.put("storage_total", card ? SdTotalMB : 0);
        json.put("storage_free", card ? Math.max(0, SdTotalMB - SdUsedMB()) : 0);
        json.put("device_ipaddr", "127.0.0.1");
        int h = _UID.hashCode();
        // Not a hardware address: a 02:00 prefix (the locally administered bit set) followed by
        // the four bytes of the UID's String hash, so a UID keeps the same value from run to run.
        json.put("device_MACaddr", String.format("02:00:%02X:%02X:%02X:%02X", (h >> 24) & 0xFF, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF));
        json.put("gateway_ipaddr", "127.0.0.1");
        json.put("netmask", "255.0.0.0");
        return json;
    }

    private JSONObject DeviceInfoEx() throws Exception {
        JSONObject json = new JSONObject();
        // The receiver firmware held on the SD card, when there is a card.
        json.put("sdcard_version", SdStatus != 0 ? String.format("V%04d", NewFirmware) : "");
        for (int i = 0; i < CHANNELS; i++)
            json.put("cam" + (i + 1) + "_version", Paired(i) ? CamVersion(i, CamFirmware[i]) : "");
        return json;
    }

    // 10 characters of camera type, then the version.
    private static String CamVersion(int ch, int version) {
        return String.format("IPC-H07-C%d", ch + 1) + String.format("V%04d", version);
    }

    // --------------------------------------------------------------------------------------------
    // Recordings and playback

    private Recording FindRecording(int ch, P2PCommand.STimeDay time) {
        long t = time.getTimeInMillis(true);
        for (Recording r : Recordings)
            if (r.Channel == ch && r.Time == t)
                return r;
        return null;
    }

    private byte[] EventList(int ch, byte[] data) {
        if (data.length < 20)
            return P2PCommand.Packet.ints(0);
        long start = P2PCommand.STimeDay.from(data, 4).getTimeInMillis(true);
        long end = P2PCommand.STimeDay.from(data, 12).getTimeInMillis(true);
        ArrayList<Recording> found = new ArrayList<Recording>();
        for (Recording r : Recordings)
            if (r.Channel == ch && r.Time >= start && r.Time <= end)
                found.add(r);
        byte[] reply = new byte[4 + found.size() * P2PCommand.EVENT_RECORD_SIZE];
        P2PCommand.Packet.putInt_Little(reply, 0, found.size());
        for (int i = 0; i < found.size(); i++) {
            Recording r = found.get(i);
            int off = 4 + i * P2PCommand.EVENT_RECORD_SIZE;
            P2PCommand.Packet.putInt_Little(reply, off, r.Channel);
            System.arraycopy(P2PCommand.STimeDay.from(r.Time).toBytes(), 0, reply, off + 4, 8);
            P2PCommand.Packet.putInt_Little(reply, off + 12, r.Event);
            P2PCommand.Packet.putInt_Little(reply, off + 16, r.Seconds * 1000);
        }
        return reply;
    }

    private Playback FindPlayback(int session, Recording rec) {
        for (Playback p : _Playbacks)
            if (p.Session == session && p.Rec == rec)
                return p;
        return null;
    }

    // Reply: result, duration ms, playback channel (-1 when the file can't be read).
    private void PlaybackControl(Link from, int seq, int ch, int command, byte[] data) {
        int type = P2PCommand.IOTYPE_PLAYBACK_REQ;
        Recording rec = data.length >= 16 ? FindRecording(ch, P2PCommand.STimeDay.from(data, 8)) : null;
        Playback p = rec == null ? null : FindPlayback(from.GetSession(), rec);
        int result = P2PCommand.RESULT_FAIL, duration = 0, playCh = -1;
        switch (command) {
            case P2PCommand.PLAYBACK_START:
                if (rec != null && SdStatus != 0 && SdStatus != 2) {
                    result = P2PCommand.RESULT_OK;
                    duration = rec.Seconds * 1000;
                    if (p != null)
                        _Playbacks.remove(p);
                    if (rec.Readable) {
                        p = new Playback();
                        p.Session = from.GetSession();
                        p.PlayChannel = _NextPlaybackChannel++;
                        p.Rec = rec;
                        p.Channel = rec.Channel;
                        _Playbacks.add(p);
                        playCh = p.PlayChannel;
                    }
                }
                break;
            case P2PCommand.PLAYBACK_PAUSE:
                if (p != null && !p.Ended) {
                    p.Paused = !p.Paused;
                    result = P2PCommand.RESULT_OK;
                }
                break;
            case P2PCommand.PLAYBACK_STOP:
                // Stopping what has already ended (or was never started) is fine.
                if (p != null)
                    _Playbacks.remove(p);
                result = P2PCommand.RESULT_OK;
                break;
            default:
                break;
        }
        Reply(from, seq, type, P2PCommand.Packet.ints(result, duration, playCh));
    }

    /** Records a motion event on a channel now (tests and tries) and tells the push server. */
    public void RecordEvent(int ch) {
        synchronized (this) {
            if (!Paired(ch))
                return;
            if (SdStatus == 1 || (SdStatus == 3 && Overwrite == 1 && !Recordings.isEmpty())) {
                // A full card with overwrite on gives up its oldest recording.
                if (SdStatus == 3) {
                    Recording oldest = Recordings.get(0);
                    for (Recording r : Recordings)
                        if (r.Time < oldest.Time)
                            oldest = r;
                    Recordings.remove(oldest);
                }
                Recordings.add(new Recording(ch, Now() / 1000 * 1000, RecordSeconds[ch], 1, true));
            }
        }
        standin.push.PushServer.CameraEvent(_UID, ch, 1, System.currentTimeMillis());
    }

    // --------------------------------------------------------------------------------------------
    // Streams

    private Stream FindLive(Link link) {
        for (Stream s : _Live)
            if (s.Link == link)
                return s;
        return null;
    }

    // Stops the channel's live streams of a session (-1: of every session).
    private void StopLive(int session, int ch) {
        for (Iterator<Stream> it = _Live.iterator(); it.hasNext(); ) {
            Stream s = it.next();
            if (s.Channel == ch && (session == -1 || s.Link.GetSession() == session))
                it.remove();
        }
    }

    private synchronized void Tick() {
        try {
            if (!_Online)
                return;
            long now = System.currentTimeMillis();
            for (Iterator<Stream> it = _Live.iterator(); it.hasNext(); ) {
                Stream s = it.next();
                // The device ends a live view that was not renewed in time; the app never renews
                // a NORM channel's, so that one has no deadline.
                boolean late = now > LiveViewDeadline[s.Channel] && !Names[s.Channel].trim().equals("NORM");
                if (!s.Link.IsOpen() || !Paired(s.Channel) || late) {
                    it.remove();
                    continue;
                }
                Step(s, QUALITY_SIZES[Math.max(1, Math.min(QUALITY_SIZES.length, Quality[s.Channel])) - 1], -1, true);
            }
            for (Playback p : _Playbacks) {
                if (p.Link == null || p.Paused || p.Ended || !p.Link.IsOpen())
                    continue;
                long duration = p.Rec.Seconds * 1000L;
                p.Ended = p.Pts >= duration;
                Step(p, QUALITY_SIZES[2], duration, !p.Ended);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    // One tick of a stream: a frame of the size, the tone when asked, and the time moved on. A
    // playback passes its duration (its frames show no later time), a live view -1.
    private void Step(Stream s, int[] size, long duration, boolean tone) {
        long pts = duration < 0 ? s.Pts : Math.min(s.Pts, duration);
        s.Link.SendVideo(Frame(s.Channel, size[0], size[1], pts, duration, s.FrameNo++));
        if (tone)
            s.Link.SendAudio(Tone(s.Channel, s.Pts, s.FrameNo, s.Phase));
        s.Phase += Math.PI * 2 * ToneHz(s.Channel) * TICK_MS / 1000.0;
        s.Pts += TICK_MS;
    }

    private static byte[] Header(int width, int height, long pts, int frameNo, int bodySize) {
        byte[] buf = new byte[P2PCommand.FRAME_HEADER_SIZE + bodySize];
        P2PCommand.Packet.putShort_Little(buf, 0, width);
        P2PCommand.Packet.putShort_Little(buf, 2, height);
        P2PCommand.Packet.putInt_Little(buf, 4, (int) pts);
        P2PCommand.Packet.putShort_Little(buf, 8, frameNo);
        return buf;
    }

    // The channel's color (dimmed or lit by its brightness), a white bar moving with the time and,
    // in playback, a band along the bottom as long as the part played.
    private byte[] Frame(int ch, int width, int height, long pts, long duration, int frameNo) {
        int bg = Shade(CHANNEL_COLORS[ch], Brightness[ch]);
        int barW = Math.max(4, width / 20);
        int barX = (int) ((pts / 10) % Math.max(1, width - barW));
        int bandH = duration > 0 ? Math.max(2, height / 12) : 0;
        int bandW = duration > 0 ? (int) (width * Math.min(pts, duration) / duration) : 0;
        int[][] row = {{barX, bg}, {barW, 0xFFFF}, {width - barX - barW, bg}};
        int[][] band = {{bandW, 0xFFE0}, {width - bandW, 0x0000}};
        int size = 0;
        for (int y = 0; y < height; y++)
            size += 2 + 4 * (y >= height - bandH ? band.length : row.length);
        byte[] buf = Header(width, height, pts, frameNo, size);
        int off = P2PCommand.FRAME_HEADER_SIZE;
        for (int y = 0; y < height; y++) {
            int[][] runs = y >= height - bandH ? band : row;
            P2PCommand.Packet.putShort_Little(buf, off, runs.length);
            off += 2;
            for (int[] run : runs) {
                P2PCommand.Packet.putShort_Little(buf, off, run[0]);
                P2PCommand.Packet.putShort_Little(buf, off + 2, run[1]);
                off += 4;
            }
        }
        return buf;
    }

    // Scales an RGB565 color by the brightness level 0..4 (2 = as is).
    private static int Shade(int c, int level) {
        double f = 0.5 + level * 0.25;
        int r = Math.min(31, (int) (((c >> 11) & 0x1F) * f));
        int g = Math.min(63, (int) (((c >> 5) & 0x3F) * f));
        int b = Math.min(31, (int) ((c & 0x1F) * f));
        return (r << 11) | (g << 5) | b;
    }

    private static double ToneHz(int ch) {
        return 440 + ch * 110;
    }

    // One tick of a sine tone, PCM 16-bit little-endian mono.
    private byte[] Tone(int ch, long pts, int frameNo, double phase) {
        int samples = P2PCommand.AUDIO_SAMPLE_RATE * TICK_MS / 1000;
        byte[] buf = Header(0, 0, pts, frameNo, samples * 2);
        double step = Math.PI * 2 * ToneHz(ch) / P2PCommand.AUDIO_SAMPLE_RATE;
        for (int i = 0; i < samples; i++)
            P2PCommand.Packet.putShort_Little(buf, P2PCommand.FRAME_HEADER_SIZE + i * 2, (int) (3000 * Math.sin(phase + i * step)));
        return buf;
    }

    // --------------------------------------------------------------------------------------------
    // Firmware

    // Byte 0: 2 when the SD card source has no usable card, 0x10 when the receiver has a newer
    // version there, else 0; bytes 1..4: 1 for each paired camera with a newer version.
    private byte[] FirmwareCheck() {
        byte[] payload = new byte[5];
        if (_FwSource == 0 && (SdStatus == 0 || SdStatus == 2))
            payload[0] = 2;
        else if (ReceiverHasNewer())
            payload[0] = 0x10;
        for (int i = 0; i < CHANNELS; i++)
            payload[1 + i] = (byte) (CamHasNewer(i) ? 1 : 0);
        return payload;
    }

    private boolean ReceiverHasNewer() {
        return NewFirmware > Firmware;
    }

    private boolean CamHasNewer(int ch) {
        return Paired(ch) && NewCamFirmware[ch] > CamFirmware[ch];
    }

    // The image of a firmware version: its bytes follow from the version, so its MD5 is known.
    private static byte[] Image(int version, int target) {
        // The image is computed in memory from the version with a linear congruential generator,
        // and nothing is downloaded or read from a card; the transfer only ever asks for target 0,
        // the receiver's image.
        byte[] image = new byte[FW_IMAGE_SIZE];
        long seed = version * 31L + target;
        for (int i = 0; i < image.length; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            image[i] = (byte) (seed >>> 56);
        }
        return image;
    }

    private static byte[] MD5(byte[] data, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 0, length);
            return md.digest();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // Runs the transfer from the last checked source as timed steps, each reported to the
    // requester: download (server) or read (SD card) the receiver's image by chunks, check its MD5
    // and flash it, then send each camera its image; the new versions apply at the next reboot.
    private void StartFirmwareTransfer(final Link to, final int seq) {
        _FwRunning = true;
        final boolean server = _FwSource != 0;
        final boolean receiver = ReceiverHasNewer();
        final ArrayList<Integer> cams = new ArrayList<Integer>();
        for (int i = 0; i < CHANNELS; i++)
            if (CamHasNewer(i))
                cams.add(i);
        final byte[] image = Image(NewFirmware, 0);
        final byte[] received = new byte[image.length];
        final int[] step = {0, 0};   // received bytes, camera index
        _Worker.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInCamera.this) {
                    if (!_Online || !to.IsOpen()) {
                        _FwRunning = false;
                        return;
                    }
                    boolean fail = !server && (SdStatus == 0 || SdStatus == 2);
                    int[] report;
                    boolean done = false;
                    if (fail) {
                        report = new int[]{0, 0, 0xef, 0, 0, 0, 0};
                        done = true;
                    } else if (receiver && step[0] < image.length) {
                        // Each step copies the next 16 KB of the computed image into the received
                        // buffer. A 64 KB image therefore arrives in four steps, reported as 25,
                        // 50, 75 and 100 percent, and the MD5 comparison that follows always
                        // matches.
                        int n = Math.min(FW_CHUNK, image.length - step[0]);
                        System.arraycopy(image, step[0], received, step[0], n);
                        step[0] += n;
                        report = new int[]{server ? 1 : 0, step[0] * 100 / image.length, 0, 0, 0, 0, 0};
                    } else if (receiver && step[0] == image.length) {
                        // The image arrived whole when its MD5 matches; it is then flashed.
                        step[0]++;
                        boolean ok = Arrays.equals(MD5(received, image.length), MD5(image, image.length));
                        report = new int[]{server ? 1 : 0, 100, ok ? 0x01 : 0xef, 0, 0, 0, 0};
                        done = !ok;
                    } else if (receiver && step[0] == image.length + 1) {
                        step[0]++;
                        _StagedFirmware = NewFirmware;
                        report = new int[]{server ? 1 : 0, 100, 0x02, 0, 0, 0, 0};
                    } else if (step[1] < cams.size() * 2) {
                        // No image bytes go to a camera here. Each camera takes two steps: the
                        // first reports sending, and the second reports sent and stages its new
                        // version for the next reboot.
                        int ch = cams.get(step[1] / 2);
                        boolean sent = step[1] % 2 == 1;
                        if (sent)
                            _StagedCamFirmware[ch] = NewCamFirmware[ch];
                        report = new int[]{server ? 1 : 0, 100, receiver ? 0x02 : 0, 1, ch + 1, sent ? 0x01 : 0x02, 0};
                        step[1]++;
                    } else {
                        report = new int[]{server ? 1 : 0, 100, receiver ? 0x02 : 0, cams.isEmpty() ? 0 : 1, 0, cams.isEmpty() ? 0 : 0x01, 2};
                        done = true;
                    }
                    Reply(to, seq, P2PCommand.IOTYPE_FW_UPDATE_REQ, P2PCommand.Packet.ints(report));
                    if (done)
                        _FwRunning = false;
                    else
                        _Worker.schedule(this, FW_STEP_MS, TimeUnit.MILLISECONDS);
                }
            }
        }, FW_STEP_MS, TimeUnit.MILLISECONDS);
    }

    // Tells every client, drops every session, and comes back after a while with the staged
    // firmware in place.
    private void Reboot() {
        byte[] notice = new byte[8];
        notice[6] = 0x02;
        for (Link link : _Links)
            if (link.GetChannel() == 0)
                link.SendIOCtrl(P2PCommand.IOTYPE_DEVICE_NOTIFY, notice);
        _Worker.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInCamera.this) {
                    _Online = false;
                    _BootCount++;
                    _Live.clear();
                    _Playbacks.clear();
                    _FwRunning = false;
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
        _Worker.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInCamera.this) {
                    if (_StagedFirmware >= 0)
                        Firmware = _StagedFirmware;
                    for (int i = 0; i < CHANNELS; i++)
                        if (_StagedCamFirmware[i] >= 0)
                            CamFirmware[i] = _StagedCamFirmware[i];
                    _StagedFirmware = -1;
                    Arrays.fill(_StagedCamFirmware, -1);
                    _Online = true;
                }
            }
        }, 300 + REBOOT_MS, TimeUnit.MILLISECONDS);
    }
}
