package com.torsavio.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The messages between the app and a device: IO-control request types (each reply is the request
 * type + 1 unless noted), the frame header of the AV streams, the time record and byte helpers.
 * The device side reads and writes the same layouts.
 */
public class P2PCommand {
    // ---------------------------------------------------------------------------------------------
    // IO-control types. Integers in payloads are little-endian 4-byte values. Every request payload
    // starts with a sequence number (SEQ_SIZE bytes) and every reply to it starts with the same
    // number, so a reply finds its own request; the unsolicited IOTYPE_DEVICE_NOTIFY and
    // IOTYPE_CHECK_FW_RESP carry none. The payloads below are given without it.

    /** Bytes of the sequence number in front of a request or reply payload (see Packet.withSeq). */
    public static final int SEQ_SIZE = 4;

    /** - -> 64 bytes: 4 x 16-byte camera names, blank when free. */
    public static final int IOTYPE_GET_PAIR_CAMERA_REQ = 0x1001;
    /** ch, waitMs -> result. */
    public static final int IOTYPE_SET_PAIR_CAMERA_REQ = 0x1003;
    /** ch -> result. */
    public static final int IOTYPE_DEL_PAIR_CAMERA_REQ = 0x1005;
    /** ch -> UTF-8 JSON (model, storage, network). */
    public static final int IOTYPE_GET_DEVICE_INFO_REQ = 0x1007;
    /** - -> UTF-8 JSON (versions). */
    public static final int IOTYPE_GET_DEVICE_INFO_EX_REQ = 0x1009;
    /** - -> UTF-8 JSON (SD card status). */
    public static final int IOTYPE_GET_SDCARD_STATUS_REQ = 0x100B;
    /** ch, value -> result. */
    public static final int IOTYPE_FORMAT_STORAGE_REQ = 0x100D;
    /** 32-byte old code, 32-byte new code -> result. */
    public static final int IOTYPE_SET_PASSWORD_REQ = 0x100F;
    /** - -> 8 bytes: 4 valid flags, 4 levels. */
    public static final int IOTYPE_GET_BATTERY_REQ = 0x1011;
    /** 4 bytes, one per channel -> result. */
    public static final int IOTYPE_SET_LIVEVIEW_TIMEOUT_REQ = 0x1013;
    /** ch -> result. */
    public static final int IOTYPE_START_STREAM_REQ = 0x1015;
    /** ch -> result. */
    public static final int IOTYPE_STOP_STREAM_REQ = 0x1017;
    /** Get: ch -> value. Set: ch, value -> result. The same for the next two pairs. */
    public static final int IOTYPE_GET_STREAMCTRL_REQ = 0x101D;
    public static final int IOTYPE_SET_STREAMCTRL_REQ = 0x101F;
    public static final int IOTYPE_GET_BRIGHTNESS_REQ = 0x1021;
    public static final int IOTYPE_SET_BRIGHTNESS_REQ = 0x1023;
    public static final int IOTYPE_GET_ENVIRONMENT_REQ = 0x1025;
    public static final int IOTYPE_SET_ENVIRONMENT_REQ = 0x1027;
    /** Unsolicited device notice (no request): 8 bytes, byte 6 = 0x02 after a firmware reboot. */
    public static final int IOTYPE_DEVICE_NOTIFY = 0x1029;
    /** 1 byte source (0 SD card, 1 server) -> IOTYPE_CHECK_FW_RESP through the command path. */
    public static final int IOTYPE_CHECK_FW_REQ = 0x102A;
    /** 5 bytes: source state (2 = no SD card), then one newer-available flag per camera. */
    public static final int IOTYPE_CHECK_FW_RESP = 0x102B;
    /** 1 byte mode -> a stream of progress replies (FW_PROGRESS_SIZE bytes each). */
    public static final int IOTYPE_FW_UPDATE_REQ = 0x102C;
    /** - -> result; the device then reboots. */
    public static final int IOTYPE_FW_REBOOT_REQ = 0x102E;
    /** Get: - -> value. Set: value (0 or 1) -> result. */
    public static final int IOTYPE_GET_DAYLIGHT_REQ = 0x1031;
    public static final int IOTYPE_SET_DAYLIGHT_REQ = 0x1033;
    /** - -> offset minutes, then the zone name bytes. */
    public static final int IOTYPE_GET_TIMEZONE_REQ = 0x1035;
    /** flag, offset minutes, zone name bytes -> result. */
    public static final int IOTYPE_SET_TIMEZONE_REQ = 0x1037;
    /**
     * Get: ch -> value. Set: ch, value -> result. The same for the next three pairs; REC audio and
     * overwrite are one value for the whole device, whatever the ch.
     */
    public static final int IOTYPE_GET_MD_REQ = 0x1039;
    public static final int IOTYPE_SET_MD_REQ = 0x103B;
    public static final int IOTYPE_GET_PIR_REQ = 0x103D;
    public static final int IOTYPE_SET_PIR_REQ = 0x103F;
    public static final int IOTYPE_GET_REC_AUDIO_REQ = 0x1041;
    public static final int IOTYPE_SET_REC_AUDIO_REQ = 0x1043;
    public static final int IOTYPE_GET_OVERWRITE_REQ = 0x1045;
    public static final int IOTYPE_SET_OVERWRITE_REQ = 0x1047;
    /** - -> 4 bytes, seconds per channel. Set: the 4 bytes -> result. */
    public static final int IOTYPE_GET_RECORD_TIME_REQ = 0x1049;
    public static final int IOTYPE_SET_RECORD_TIME_REQ = 0x104B;
    /** ch -> 4 bytes. Set: ch, 4 bytes -> result. */
    public static final int IOTYPE_GET_ARM_REQ = 0x104D;
    public static final int IOTYPE_SET_ARM_REQ = 0x104F;
    /** - -> 56 bytes (7 days x 8 slots). Set: the 56 bytes -> result. */
    public static final int IOTYPE_GET_WEEKLY_REQ = 0x1051;
    public static final int IOTYPE_SET_WEEKLY_REQ = 0x1053;
    /** ch, start time, end time -> count, then count x EVENT_RECORD_SIZE records. */
    public static final int IOTYPE_LIST_EVENT_REQ = 0x1055;
    /** ch, PLAYBACK_* command, time -> result, duration ms, playback channel. */
    public static final int IOTYPE_PLAYBACK_REQ = 0x1057;
    /** ch, time -> result. */
    public static final int IOTYPE_DELETE_EVENT_REQ = 0x1059;

    public static final int PLAYBACK_START = 1;
    public static final int PLAYBACK_PAUSE = 2;
    public static final int PLAYBACK_STOP = 3;

    /** Reply result: accepted. Any other value is refused. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;

    /** Bytes of one record of the event list: ch, time (8), event, duration ms. */
    public static final int EVENT_RECORD_SIZE = 20;
    /** The values of a firmware progress reply, as 7 ints in this order. */
    public static final String[] FW_PROGRESS_KEYS = {"ServerDownload", "DownloadSchedule", "MD5Check",
            "UpdateTx", "UpdateCam_Number", "UpdateTxStatus", "RxTxUpdateFinish"};
    /** Bytes of one firmware progress reply. */
    public static final int FW_PROGRESS_SIZE = 28;

    // ---------------------------------------------------------------------------------------------
    // AV frames: a FRAME_HEADER_SIZE header, then the body.
    //   0 width (int16), 2 height (int16), 4 pts ms (int32), 8 frame no (int16); 0 x 0 for audio.
    // Video body: rows, each a run count (int16) and then the runs, each a pixel count (int16)
    // and an RGB565 color (int16). Audio body: PCM 16-bit little-endian mono at AUDIO_SAMPLE_RATE.

    public static final int FRAME_HEADER_SIZE = 10;
    /** The frame type given with raw video frames (the run-length RGB565 body above). */
    public static final int CODEC_VIDEO_RLE565 = 0x4E;
    public static final int AUDIO_SAMPLE_RATE = 8000;

    // ---------------------------------------------------------------------------------------------
    /** A calendar time of the device (its local time, treated as UTC). */
    public static class STimeDay {
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay() {
        }

        /** 8 bytes: year (int16 LE), month, day, weekday, hour, minute, second. */
        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            byte[] buf = new byte[8];
            buf[0] = (byte) (year & 0xFF);
            buf[1] = (byte) ((year >> 8) & 0xFF);
            buf[2] = (byte) month;
            buf[3] = (byte) day;
            buf[4] = (byte) wday;
            buf[5] = (byte) hour;
            buf[6] = (byte) minute;
            buf[7] = (byte) second;
            return buf;
        }

        /** Reads the 8-byte form written by parseContent. */
        public static STimeDay from(byte[] data, int offset) {
            STimeDay t = new STimeDay();
            t.year = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
            t.month = data[offset + 2];
            t.day = data[offset + 3];
            t.wday = data[offset + 4];
            t.hour = data[offset + 5];
            t.minute = data[offset + 6];
            t.second = data[offset + 7];
            return t;
        }

        /** The time from epoch milliseconds, taken in UTC. */
        public static STimeDay from(long millis) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(millis);
            STimeDay t = new STimeDay();
            t.year = c.get(Calendar.YEAR);
            t.month = c.get(Calendar.MONTH) + 1;
            t.day = c.get(Calendar.DAY_OF_MONTH);
            t.wday = c.get(Calendar.DAY_OF_WEEK) - 1;
            t.hour = c.get(Calendar.HOUR_OF_DAY);
            t.minute = c.get(Calendar.MINUTE);
            t.second = c.get(Calendar.SECOND);
            return t;
        }

        public byte[] toBytes() {
            return parseContent(year, month, day, wday, hour, minute, second);
        }

        /** Epoch milliseconds of the fields, read as UTC when utc is true, else in local time. */
        public long getTimeInMillis(boolean utc) {
            Calendar c = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        }
    }

    // ---------------------------------------------------------------------------------------------
    /** Little-endian byte helpers. */
    public static class Packet {
        public static byte[] intToByteArray_Little(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }

        public static int byteArrayToInt_Little(byte[] data, int offset) {
            return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                    | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
        }

        public static short byteArrayToShort_Little(byte[] data, int offset) {
            return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
        }

        public static void putShort_Little(byte[] data, int offset, int value) {
            data[offset] = (byte) value;
            data[offset + 1] = (byte) (value >> 8);
        }

        public static void putInt_Little(byte[] data, int offset, int value) {
            System.arraycopy(intToByteArray_Little(value), 0, data, offset, 4);
        }

        /** The given ints, each as 4 little-endian bytes. */
        public static byte[] ints(int... values) {
            byte[] buf = new byte[values.length * 4];
            for (int i = 0; i < values.length; i++)
                putInt_Little(buf, i * 4, values[i]);
            return buf;
        }

        /** The payload with the sequence number in front, as requests and replies are sent. */
        public static byte[] withSeq(int seq, byte[] payload) {
            return concat(intToByteArray_Little(seq), payload);
        }

        /** The payload after the sequence number of a request or reply of at least SEQ_SIZE bytes. */
        public static byte[] withoutSeq(byte[] data) {
            byte[] buf = new byte[data.length - SEQ_SIZE];
            System.arraycopy(data, SEQ_SIZE, buf, 0, buf.length);
            return buf;
        }

        /** a followed by b. */
        public static byte[] concat(byte[] a, byte[] b) {
            byte[] buf = new byte[a.length + b.length];
            System.arraycopy(a, 0, buf, 0, a.length);
            System.arraycopy(b, 0, buf, a.length, b.length);
            return buf;
        }

        /** s as UTF-8 in a zero-padded field of size bytes. */
        public static byte[] fixedString(String s, int size) {
            byte[] buf = new byte[size];
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, buf, 0, Math.min(size, b.length));
            return buf;
        }

        /** The zero-padded string field at offset. */
        public static String readFixedString(byte[] data, int offset, int size) {
            int n = 0;
            while (n < size && offset + n < data.length && data[offset + n] != 0)
                n++;
            return new String(data, offset, n, StandardCharsets.UTF_8);
        }
    }
}
