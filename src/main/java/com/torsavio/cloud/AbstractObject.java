package com.torsavio.cloud;

import org.json.JSONObject;

/**
 * Callback bases of the P2P client library. Subclasses override what they need; the defaults
 * ignore the data.
 */
public class AbstractObject {

    /** Video sink: the stream format, then each frame (0x71 = decoded Bitmap). */
    public static class IVideoDataCallback {
        public IVideoDataCallback() {
        }

        protected void OnProbeVideo(int channel, String codec, int width, int height) {
        }

        protected boolean OnDecodedData(int channel, int frameType, Object data, int size, long ptsMs) {
            return false;
        }

        protected boolean OnRawData(int channel, int frameType, Object rawData, int rawDataSize, long ptsMs) {
            return false;
        }
    }

    /** Audio sink: the format (sample rate, channels, bits per sample, flags), then PCM chunks. */
    public static class IAudioDataCallback {
        public IAudioDataCallback() {
        }

        protected void OnProbeAudio(int channel, String codec, int sampleRate, int channels, int bits, int flags) {
        }

        protected boolean OnRawData(int channel, int frameNo, Object data, int size, long ptsMs) {
            return false;
        }
    }

    /** Firmware update progress, reported repeatedly during the transfer. */
    public static class IFwUpdateCallback {
        public IFwUpdateCallback() {
        }

        protected void OnResults(JSONObject response) {
        }
    }
}
