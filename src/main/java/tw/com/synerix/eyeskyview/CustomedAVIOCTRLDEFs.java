/*
 * Holds command type constants for a paged AVI record download over P2PCommand, with a builder for
 * the 20-byte request and a parser for the response fields.
 */
package tw.com.synerix.eyeskyview;

import com.torsavio.cloud.P2PCommand;

public class CustomedAVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS = 0x00001072;
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_RESP = 0x00001073;
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_PAYLOAD = 0x00001074;

    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_CMD_START = 0x10;
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_CMD_GETPAYLOAD = 0x11;
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_CMD_END = 0x12;
    public static final int IOTYPE_USER_IPCAM_AVI_DOWNLOAS_CMD_TEST_DATA = 0x13;

    /**
     * 要下載的 AVI 資訊
     */
    public static class SMsgAVIoctrlDownloadRecord {
        /**
         * Packs the channel at bytes 0-3, the page index at 4-7, the page size at 8-11 and the
         * encoded day at 12-19; each encoding must supply at least the bytes copied, or arraycopy
         * throws.
         */
        public static byte[] parseContent(int channel, int pageIndex, int pageSize, P2PCommand.STimeDay day) {
            byte[] buf = new byte[20];

            byte[] bufChannel = P2PCommand.Packet.intToByteArray_Little(channel);
            byte[] bufPageIndex = P2PCommand.Packet.intToByteArray_Little(pageIndex);
            byte[] bufPageSize = P2PCommand.Packet.intToByteArray_Little(pageSize);
            byte[] bufStime = P2PCommand.STimeDay.parseContent(day.year,
                    day.month, day.day, day.wday, day.hour, day.minute, day.second);

            System.arraycopy(bufChannel, 0, buf, 0, 4);
            System.arraycopy(bufPageIndex, 0, buf, 4, 4);
            System.arraycopy(bufPageSize, 0, buf, 8, 4);
            System.arraycopy(bufStime, 0, buf, 12, 8);

            return buf;
        }
    }

    /**
     * 回應下載 AVI 的資訊
     */
    public static class SMsgAVIoctrlDownloadRecordResp {
        public int Result;
        public int AVI_Size;
        public int AVI_LoadPage;
        public int AVI_OnePageSize;

        /**
         * Reads four ints at offsets 0, 4, 8 and 12 through P2PCommand.Packet, so data must hold
         * at least 16 bytes.
         */
        public SMsgAVIoctrlDownloadRecordResp(byte[] data) {
            Result = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
            AVI_Size = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
            AVI_LoadPage = P2PCommand.Packet.byteArrayToInt_Little(data, 8);
            AVI_OnePageSize = P2PCommand.Packet.byteArrayToInt_Little(data, 12);
        }
    }
}
