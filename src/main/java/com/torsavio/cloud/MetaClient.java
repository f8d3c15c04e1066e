/*
 * Runs per-channel readers over a device tunnel's AV indexes and passes their output to registered
 * listeners. A Client starts one live Reader per channel through the tunnel's stream control, or a
 * single playback Reader on a channel the device opens for a recording. Each Reader runs a video
 * thread and an audio thread that receive frames until stopped. Video frames are run-length RGB565
 * rows after a fixed header; they are decoded to Bitmaps and given, with a copy of the raw bytes,
 * to every video callback. Audio chunks lose the header and go to an AudioTrack when the channel's
 * sound is on, and to every audio callback either way.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Media side of the P2P client: reads the live and playback streams of a device's tunnel, turns
 * the video into Bitmaps and the audio into PCM chunks, and hands both to the registered callbacks
 * on its own reader threads.
 */
public class MetaClient {

    /**
     * State shared with the reader threads is touched only under _Lock, and no Reader is stopped
     * or tunnel call made while it is held; the callback lists are copy-on-write, so readers
     * iterate them without the lock.
     */
    public static class Client {
        /** Frame type of OnDecodedData when the data is a Bitmap. */
        public static final int FRAME_TYPE_BITMAP = 0x71;
        // How long a stopped reader's threads are waited for.
        private static final int STOP_WAIT_MS = 300;

        private final P2PTunnel _Tunnel;
        /**
         * Guards _Live, _Playback, _AudioEnabled, _LastFrame and _ShareLiveview; reader threads
         * take it while handling frames and chunks, so it is held only briefly.
         */
        private final Object _Lock = new Object();
        /**
         * A reader iterates a snapshot of the list, so a callback added or removed during delivery
         * takes effect from the next frame or chunk.
         */
        private final CopyOnWriteArrayList<AbstractObject.IVideoDataCallback> _VideoCallbacks = new CopyOnWriteArrayList<AbstractObject.IVideoDataCallback>();
        private final CopyOnWriteArrayList<AbstractObject.IAudioDataCallback> _AudioCallbacks = new CopyOnWriteArrayList<AbstractObject.IAudioDataCallback>();

        /**
         * Indexed by channel number; null or a reader whose video thread has ended means no live
         * stream.
         */
        private final Reader[] _Live = new Reader[P2PTunnel.CHANNEL_COUNT];
        /**
         * At most one playback for the whole client; its Channel is the recorded channel given to
         * StartPlayback_NEW, not the device's playback channel.
         */
        private Reader _Playback = null;
        /**
         * False by default, so sound stays off until SetAudioEnable; the audio threads read it on
         * every chunk.
         */
        private final boolean[] _AudioEnabled = new boolean[P2PTunnel.CHANNEL_COUNT];
        /**
         * Filled only by live readers, so playback frames never replace a snapshot; nothing clears
         * it when a stream stops.
         */
        private final Bitmap[] _LastFrame = new Bitmap[P2PTunnel.CHANNEL_COUNT];
        /**
         * One-shot: the next StartPlayback_NEW reads and clears it.
         */
        private boolean _ShareLiveview = false;

        public Client(P2PTunnel tunnel) {
            _Tunnel = tunnel;
        }

        // -----------------------------------------------------------------------------------------
        // Callbacks

        public void AddVideoCallback(AbstractObject.IVideoDataCallback cb) {
            // Nulls are dropped and duplicates ignored, so a callback is invoked once per frame
            // however often it is added.
            if (cb != null)
                _VideoCallbacks.addIfAbsent(cb);
        }

        public void RemoveVideoCallback(AbstractObject.IVideoDataCallback cb) {
            _VideoCallbacks.remove(cb);
        }

        public void AddAudioCallback(AbstractObject.IAudioDataCallback cb) {
            if (cb != null)
                _AudioCallbacks.addIfAbsent(cb);
        }

        public void RemoveAudioCallback(AbstractObject.IAudioDataCallback cb) {
            _AudioCallbacks.remove(cb);
        }

        // -----------------------------------------------------------------------------------------
        // Live view

        /** Starts the channel's live stream; false when not connected or refused. */
        public boolean StartStream(int ch) {
            // ch indexes _Live without a range check here, so it must lie in 0..CHANNEL_COUNT-1.
            if (!_Tunnel.IsConnected(ch))
                return false;
            synchronized (_Lock) {
                // A running reader makes the call succeed without asking the device again; a
                // reader whose video thread ended is replaced below.
                if (_Live[ch] != null && _Live[ch].IsRunning())
                    return true;
            }
            // The device is asked outside the lock, since this round trip can block and the
            // readers need the lock meanwhile.
            if (!_Tunnel.StreamControl(ch, true, 3000))
                return false;
            int av = _Tunnel.GetAVIndex(ch);
            if (av < 0)
                return false;
            synchronized (_Lock) {
                // Checked again because another caller may have started a reader while the lock
                // was released; the existing reader is then kept.
                if (_Live[ch] == null || !_Live[ch].IsRunning()) {
                    _Live[ch] = new Reader(ch, av, false);
                    _Live[ch].Start();
                }
            }
            return true;
        }

        /** Stops the channel's live stream. */
        public void StopStream(int ch) {
            StopStream(ch, true);
        }

        /**
         * Stops the channel's live and playback readers; tellDevice also asks the device to stop
         * sending the live stream.
         */
        public void StopStream(int ch, boolean tellDevice) {
            // Out-of-range channels are ignored rather than throwing.
            if (ch < 0 || ch >= P2PTunnel.CHANNEL_COUNT)
                return;
            Reader live, playback = null;
            // Readers are detached under the lock but stopped after it is released: Stop joins
            // their threads for up to STOP_WAIT_MS each, and those threads take _Lock while
            // handling frames, so stopping inside the lock could stall them until the join times
            // out.
            synchronized (_Lock) {
                live = _Live[ch];
                _Live[ch] = null;
                // Playback is matched by the recorded channel, so stopping a channel also ends a
                // playback of its recording.
                if (_Playback != null && _Playback.Channel == ch) {
                    playback = _Playback;
                    _Playback = null;
                }
            }
            if (live != null)
                live.Stop();
            if (playback != null)
                playback.Stop();
            // The device is told only when a live reader was set, so a channel with no live
            // reader, or with only a playback, sends nothing.
            if (tellDevice && live != null)
                _Tunnel.StopStream(ch);
        }

        /** The last live frame of the channel, or null. */
        public Bitmap GetSnapshot(int ch) {
            synchronized (_Lock) {
                // The Bitmap returned is the same object handed to OnDecodedData, not a copy.
                return (ch >= 0 && ch < P2PTunnel.CHANNEL_COUNT) ? _LastFrame[ch] : null;
            }
        }

        public boolean IsAudioEnable(int ch) {
            synchronized (_Lock) {
                return ch >= 0 && ch < P2PTunnel.CHANNEL_COUNT && _AudioEnabled[ch];
            }
        }

        /** Turns sound output of the channel's streams on or off. */
        public void SetAudioEnable(int ch, boolean on) {
            synchronized (_Lock) {
                // Takes effect on the next audio chunk of each reader of the channel, live or
                // playback, where the track is opened or released.
                if (ch >= 0 && ch < P2PTunnel.CHANNEL_COUNT)
                    _AudioEnabled[ch] = on;
            }
        }

        /** Closes every stream of the client and drops its callbacks; it may be used again. */
        public void Close() {
            // Each in-range channel is stopped with the device told; this also ends a playback
            // whose channel is in range, and a playback under any other number is taken by the
            // block below.
            for (int ch = 0; ch < P2PTunnel.CHANNEL_COUNT; ch++)
                StopStream(ch, true);
            Reader playback;
            synchronized (_Lock) {
                playback = _Playback;
                _Playback = null;
                for (int ch = 0; ch < P2PTunnel.CHANNEL_COUNT; ch++)
                    _AudioEnabled[ch] = false;
                _ShareLiveview = false;
            }
            if (playback != null)
                playback.Stop();
            // Only readers, flags and callbacks are reset; the tunnel and the last frames remain,
            // so streams can be started again.
            _VideoCallbacks.clear();
            _AudioCallbacks.clear();
        }

        // -----------------------------------------------------------------------------------------
        // Playback

        /** The next playback takes over the live view: its live streams are stopped first. */
        public void SetShareLiveviewChannelEnable() {
            synchronized (_Lock) {
                _ShareLiveview = true;
            }
        }

        /**
         * Starts playing the channel's recording at the time: {"duration" ms, "channel"}, channel
         * being the playback channel (>0) or -1 when the device can't read the file; null when
         * there is no such playback or no reply.
         */
        public JSONObject StartPlayback_NEW(int ch, P2PCommand.STimeDay time, int p, int timeoutMs) {
            try {
                boolean share;
                Reader old;
                synchronized (_Lock) {
                    // Consuming the flag and detaching the old playback happen in one locked step,
                    // so two concurrent calls cannot both see the flag set.
                    share = _ShareLiveview;
                    _ShareLiveview = false;
                    old = _Playback;
                    _Playback = null;
                }
                if (old != null)
                    old.Stop();
                // With the flag set, each channel's live stream is stopped and the device told
                // before the playback is requested.
                if (share)
                    for (int i = 0; i < P2PTunnel.CHANNEL_COUNT; i++)
                        StopStream(i, true);
                // The reply is read as r[0] result, r[1] duration in ms and r[2] device playback
                // channel; a missing reply or a result other than RESULT_OK gives null, though the
                // old playback is already stopped by then.
                int[] r = _Tunnel.PlaybackControl(ch, P2PCommand.PLAYBACK_START, time, timeoutMs);
                if (r == null || r[0] != P2PCommand.RESULT_OK)
                    return null;
                int playCh = r[2];
                // Only a positive channel is opened; 0 or a negative value is returned as it
                // stands with no reader. If opening fails the reply reports -1, e.g. r = {0,
                // 60000, 5} with OpenChannel failing gives {"duration":60000,"channel":-1}.
                if (playCh > 0) {
                    int av = _Tunnel.OpenChannel(playCh, timeoutMs);
                    if (av < 0) {
                        playCh = -1;
                    } else {
                        // The reader carries the recorded channel ch, so its frames reach the
                        // callbacks under ch; as a playback reader it leaves _LastFrame alone and
                        // stops its AV index on Stop.
                        Reader reader = new Reader(ch, av, true);
                        synchronized (_Lock) {
                            _Playback = reader;
                        }
                        reader.Start();
                    }
                }
                JSONObject json = new JSONObject();
                json.put("duration", r[1]);
                json.put("channel", playCh);
                return json;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                return null;
            }
        }

        /** Pauses, or resumes, the playback; true when the device accepted. */
        public boolean PausePlayback(int ch, P2PCommand.STimeDay time, int p, int timeoutMs) {
            // Only the device is asked; the local reader keeps running and waiting for data.
            int[] r = _Tunnel.PlaybackControl(ch, P2PCommand.PLAYBACK_PAUSE, time, timeoutMs);
            return r != null && r[0] == P2PCommand.RESULT_OK;
        }

        /** Stops the playback; true when the device accepted. */
        public boolean StopPlayback_NEW(int ch, P2PCommand.STimeDay time, int p, int timeoutMs) {
            Reader reader;
            synchronized (_Lock) {
                // The local reader is stopped first, and the device is asked even when there was
                // none, so the result reflects only the device's reply.
                reader = _Playback;
                _Playback = null;
            }
            if (reader != null)
                reader.Stop();
            int[] r = _Tunnel.PlaybackControl(ch, P2PCommand.PLAYBACK_STOP, time, timeoutMs);
            return r != null && r[0] == P2PCommand.RESULT_OK;
        }

        // -----------------------------------------------------------------------------------------
        // Readers

        private void OnVideoFrame(int ch, byte[] frame, int size, int width, int height, long pts, boolean live) {
            // frame is the reader's reused receive buffer and size the received byte count, header
            // included.
            Bitmap bmp = Decode(frame, size, width, height);
            if (bmp == null) {
                // A frame that fails to decode is counted as failed and reaches no callback, not
                // even as raw data.
                _Tunnel.CountFrame(size, false);
                return;
            }
            _Tunnel.CountFrame(size, true);
            if (live) {
                synchronized (_Lock) {
                    _LastFrame[ch] = bmp;
                }
            }
            // The receive buffer is overwritten by the next frame, so the raw bytes, header
            // included, are copied once and that one copy is shared by every callback.
            byte[] raw = new byte[size];
            System.arraycopy(frame, 0, raw, 0, size);
            // Each callback gets the raw frame first and the Bitmap second; an exception is logged
            // and the next callback still runs, but if OnRawData throws, that callback's
            // OnDecodedData is skipped.
            for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks) {
                try {
                    cb.OnRawData(ch, P2PCommand.CODEC_VIDEO_RLE565, raw, size, pts);
                    cb.OnDecodedData(ch, FRAME_TYPE_BITMAP, bmp, size, pts);
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
            }
        }

        // Decodes the rows of runs after the frame header into a Bitmap; null when malformed.
        private static Bitmap Decode(byte[] frame, int size, int width, int height) {
            try {
                if (width <= 0 || height <= 0)
                    return null;
                // Pixels that no run reaches stay 0, which is fully transparent.
                int[] pixels = new int[width * height];
                int off = P2PCommand.FRAME_HEADER_SIZE;
                for (int y = 0; y < height; y++) {
                    // Counts and colors are unsigned 16-bit, hence the mask: a stored 0xFFFF reads
                    // as 65535, not -1.
                    int runs = P2PCommand.Packet.byteArrayToShort_Little(frame, off) & 0xFFFF;
                    off += 2;
                    int x = 0;
                    for (int r = 0; r < runs; r++) {
                        int count = P2PCommand.Packet.byteArrayToShort_Little(frame, off) & 0xFFFF;
                        int c = P2PCommand.Packet.byteArrayToShort_Little(frame, off + 2) & 0xFFFF;
                        off += 4;
                        // Each field is scaled to 0..255 with full alpha, e.g. 0xF800 gives red
                        // 31*255/31 = 255 and nothing else, so 0xFFFF0000, while 0x0400 gives
                        // green 32*255/63 = 129 by integer division, so 0xFF008100.
                        int argb = 0xFF000000 | (((c >> 11) & 0x1F) * 255 / 31) << 16
                                | (((c >> 5) & 0x3F) * 255 / 63) << 8 | ((c & 0x1F) * 255 / 31);
                        // Pixels past the row's width are dropped, but off has already moved past
                        // the whole run, so the next run is still read from the right place.
                        for (int i = 0; i < count && x < width; i++)
                            pixels[y * width + x++] = argb;
                    }
                    // Checked once per row against the received size; a read beyond the end of the
                    // array throws instead, and the catch below also returns null.
                    if (off > size)
                        return null;
                }
                // Mutable, so a viewer may draw over the frame.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.setPixels(pixels, 0, width, 0, 0, width, height);
                return bmp;
            } catch (Exception e) {
                return null;
            }
        }

        /** Reads one AV channel: video on one thread, audio on another, until stopped. */
        private class Reader {
            /**
             * The recorded channel that frames and chunks are reported under.
             */
            final int Channel;
            /**
             * Passed to every receive call; a playback reader also stops it in Stop.
             */
            final int AVIndex;
            final boolean Playback;
            /**
             * Shared by both threads: Stop clears it, and the video thread clears it when it
             * exits, which ends the audio thread at its next check; the audio thread exiting
             * leaves it set.
             */
            private volatile boolean _Running = false;
            private Thread _VideoThread, _AudioThread;

            Reader(int ch, int av, boolean playback) {
                Channel = ch;
                AVIndex = av;
                Playback = playback;
            }

            boolean IsRunning() {
                return _Running;
            }

            void Start() {
                // Set before the threads start so neither loop exits at once; as daemons, the
                // threads don't keep the process alive.
                _Running = true;
                _VideoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ReadVideo();
                    }
                }, "MetaClient-video-" + Channel);
                _AudioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ReadAudio();
                    }
                }, "MetaClient-audio-" + Channel);
                _VideoThread.setDaemon(true);
                _AudioThread.setDaemon(true);
                _VideoThread.start();
                _AudioThread.start();
            }

            /**
             * Ends the threads and waits briefly for them (not when called on one of them): no
             * callback starts after they end, though one already running may still finish.
             */
            void Stop() {
                _Running = false;
                // Only a playback reader stops its AV index, the one StartPlayback_NEW opened; a
                // live reader leaves its index open.
                if (Playback)
                    AVAPIs.avClientStop(AVIndex);
                for (Thread t : new Thread[]{_VideoThread, _AudioThread}) {
                    // The current thread is skipped, so a callback that stops its own reader does
                    // not wait on itself.
                    if (t == null || t == Thread.currentThread())
                        continue;
                    // Wakes a thread waiting for data or pacing, so it sees the stop at once.
                    t.interrupt();
                    try {
                        t.join(STOP_WAIT_MS);
                    } catch (InterruptedException e) {
                        // An interrupted caller keeps its interrupt status and returns without
                        // waiting for the remaining thread.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }

            private void ReadVideo() {
                // The buffer follows the tunnel's current size, which is re-checked before each
                // receive.
                byte[] buf = new byte[_Tunnel.GetBufferSize()];
                int probedW = -1, probedH = -1;
                long firstPts = -1, firstTime = 0;
                while (_Running) {
                    if (buf.length != _Tunnel.GetBufferSize())
                        buf = new byte[_Tunnel.GetBufferSize()];
                    // The 500 ms timeout bounds how long a stop can go unnoticed when no data
                    // arrives.
                    int n = AVAPIs.avRecvFrameData(AVIndex, buf, buf.length, 500);
                    // Re-checked after the wait, so a frame arriving just after Stop is dropped.
                    if (!_Running)
                        break;
                    if (n == AVAPIs.AV_ER_TIMEOUT)
                        continue;
                    // A frame too big for the buffer is counted as a failed frame of size 0 and
                    // skipped.
                    if (n == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
                        _Tunnel.CountFrame(0, false);
                        continue;
                    }
                    // Any other error code, or a frame shorter than the header, ends the thread.
                    if (n < P2PCommand.FRAME_HEADER_SIZE)
                        break;
                    int width = P2PCommand.Packet.byteArrayToShort_Little(buf, 0) & 0xFFFF;
                    int height = P2PCommand.Packet.byteArrayToShort_Little(buf, 2) & 0xFFFF;
                    // Masked to an unsigned 32-bit value, so a pts with the top bit set is still
                    // positive.
                    long pts = P2PCommand.Packet.byteArrayToInt_Little(buf, 4) & 0xFFFFFFFFL;
                    // -1 never equals an unsigned size, so the first frame is always announced;
                    // after that, only changes are.
                    if (width != probedW || height != probedH) {
                        probedW = width;
                        probedH = height;
                        for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks) {
                            try {
                                cb.OnProbeVideo(Channel, "RLE565", width, height);
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }
                    }
                    if (_Tunnel.GetAVSync()) {
                        // Paced by the time stamps, as far as they run ahead of arrival.
                        long now = System.currentTimeMillis();
                        if (firstPts < 0 || pts < firstPts) {
                            firstPts = pts;
                            firstTime = now;
                        }
                        // Frame times are anchored to the first frame's arrival: with firstPts
                        // 1000 at time T, a frame of pts 1200 arriving at T+150 waits 50 ms. A pts
                        // below the anchor re-anchors, and a wait of 1000 ms or more is skipped,
                        // so a jump in pts does not stall the stream.
                        long wait = firstTime + (pts - firstPts) - now;
                        if (wait > 0 && wait < 1000) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException e) {
                                // An interrupt from Stop ends the loop without delivering the
                                // frame.
                                break;
                            }
                        }
                    }
                    // Checked once more because a stop may have come while the frame was being
                    // paced.
                    if (_Running)
                        OnVideoFrame(Channel, buf, n, width, height, pts, !Playback);
                }
                // Clearing the flag here ends the audio thread too and lets StartStream replace
                // this reader.
                _Running = false;
            }

            private void ReadAudio() {
                // A fixed 64 KiB buffer; unlike the video buffer, it does not follow the tunnel's
                // size.
                byte[] buf = new byte[64 * 1024];
                boolean probed = false;
                AudioTrack track = null;
                try {
                    while (_Running) {
                        int n = AVAPIs.avRecvAudioData(AVIndex, buf, buf.length, 500);
                        if (!_Running)
                            break;
                        if (n == AVAPIs.AV_ER_TIMEOUT)
                            continue;
                        // An error code or a chunk shorter than the header ends only the audio
                        // thread; the video thread and IsRunning are unaffected.
                        if (n < P2PCommand.FRAME_HEADER_SIZE)
                            break;
                        int frameNo = P2PCommand.Packet.byteArrayToShort_Little(buf, 8) & 0xFFFF;
                        long pts = P2PCommand.Packet.byteArrayToInt_Little(buf, 4) & 0xFFFFFFFFL;
                        // A new array for each chunk, so callbacks may keep it; a header-only
                        // chunk gives an empty array.
                        byte[] pcm = new byte[n - P2PCommand.FRAME_HEADER_SIZE];
                        System.arraycopy(buf, P2PCommand.FRAME_HEADER_SIZE, pcm, 0, pcm.length);
                        // The format is fixed at 8000 Hz mono 16-bit, so it is announced once, on
                        // the first chunk.
                        if (!probed) {
                            probed = true;
                            for (AbstractObject.IAudioDataCallback cb : _AudioCallbacks) {
                                try {
                                    cb.OnProbeAudio(Channel, "PCM", P2PCommand.AUDIO_SAMPLE_RATE, 1, 16, 0);
                                } catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                }
                            }
                        }
                        // The sound flag is read on every chunk: turning it on opens a track at
                        // the next chunk, turning it off releases the track, and a failed open is
                        // retried on the following chunk.
                        if (IsAudioEnable(Channel)) {
                            if (track == null)
                                track = OpenTrack();
                            if (track != null)
                                track.write(pcm, 0, pcm.length);
                        } else if (track != null) {
                            track.release();
                            track = null;
                        }
                        for (AbstractObject.IAudioDataCallback cb : _AudioCallbacks) {
                            try {
                                cb.OnRawData(Channel, frameNo, pcm, pcm.length, pts);
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                } finally {
                    // The track is released however the loop ends, including on an exception.
                    if (track != null)
                        track.release();
                }
            }

            private AudioTrack OpenTrack() {
                try {
                    // The buffer is at least 6400 bytes, which is 400 ms of 8000 Hz 16-bit mono at
                    // 16000 bytes a second; a negative error code from getMinBufferSize also
                    // yields 6400.
                    int min = AudioTrack.getMinBufferSize(P2PCommand.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, P2PCommand.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400), AudioTrack.MODE_STREAM);
                    // Playback starts before the first write, so in stream mode audio is heard as
                    // it is written.
                    track.play();
                    return track;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    return null;
                }
            }
        }
    }
}
