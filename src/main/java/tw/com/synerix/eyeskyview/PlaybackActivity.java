/*
 * Plays back one recorded event (the static _CurrentEvent) from a device over the shared
 * MainActivity client and tunnel, and shows the decoded frames in an ImageView with a seek bar and
 * time labels. onResume calls PlayVideo, whose worker thread waits for any pending stop, starts
 * playback and registers the video and audio callbacks. Those callbacks feed OnVideoFrame and
 * OnAudioFrame, and each frame's timestamp moves the seek bar through UpdatePlaybackStatus, which
 * schedules StopVideo two seconds after the position nears the end. StopVideo unregisters the
 * callbacks, then on a chained worker stops the playback, reconnects after a read failure and
 * resets the tunnel buffer. The static _Channel carries the outcome between these threads.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlaybackActivity extends AppCompatActivity
{
	//region Instance Variables
	private static final String TAG = "PlaybackActivity";
	/**
	 * -2 means no playback is allocated; it is set before each start attempt and after each stop.
	 * -1 is reported as a file-read failure and triggers a reconnect in StopVideo. Any other value
	 * is the channel from the start reply. It is static, so it outlives a single activity
	 * instance.
	 */
	private static int _Channel = -2;
	/** The latest StopVideo worker; the next stop and PlayVideo's worker wait for it. */
	private static Thread _StopThread = null;
	private int _VideoWidth = 0;
	private int _VideoHeight = 0;
	/**
	 * Toggled only by a successful PausePlayback call, and reset to false whenever a playback
	 * start succeeds.
	 */
	private boolean _IsPause = false;

	/**
	 * Buffer sizes in bytes passed to the tunnel: 2 MiB, 1 MiB and 512 KiB.
	 */
	private static final int _nsSmooth = 2 * 1024 * 1024;
	private static final int _nsNormal = 1024 * 1024;
	private static final int _nsStable = 512 * 1024;

	/**
	 * Tag values kept on btnPlay; the tag decides what a tap does and which icon
	 * CheckPlayButtonStatus shows.
	 */
	private final String MEDIA_STATE_STOPPED = "stop";
	private final String MEDIA_STATE_PLAYING = "play";
	private final String MEDIA_STATE_PAUSED = "pause";

	private FrameLayout monitorLayout;
	private ImageView monitor;
	private TextView txtEventType, txtEventTime;
	private TextView txtEndTime, txtStartTime;
	private ImageButton btnPlay, btnAudio, btnDelete;
	/**
	 * Its max is the duration in whole seconds, and its tag holds the duration in milliseconds.
	 */
	private MySeekBar _SeekBar = null;
	//endregion

	private long _CurrentNetSpeed = 0;
	/**
	 * Running byte count of received audio, reset to zero when a playback starts.
	 */
	private int _ReceivedAudioDataSize = 0;

	//region Advanced Decoded information
	private TextView txtFrameCount, txtIncompleteFrameCount, txtResolution, txtFrameRate, txtBitRate;
	private int mSeekbarCounter = 0;
	/**
	 * Duration in milliseconds from the start reply's "duration" field, and the highest frame
	 * timestamp seen so far. Both are static and reset by PlayVideo.
	 */
	private static int _CurrentDuration = 0;
	private static int _CurrentPTS = 0;
	//endregion

	//region Event & Monitor Callbacks
	public static AlertEvent _CurrentEvent;
	/**
	 * Titles of events whose playback was started; PlayVideo also uses this list as its lock.
	 */
	public static ArrayList<String> _PlayedList = new ArrayList<String>();

	/**
	 * Created in onCreate and bound to this activity through _Parent. PlayVideo registers them
	 * with the client and StopVideo removes them.
	 */
	private VideoCallback _VideoCallback = null;
	private AudioCallback _AudioCallback = null;

	/**
	 * Non-null while an end-of-playback stop is pending; UpdatePlaybackStatus schedules one only
	 * when this is null.
	 */
	private Handler _PrepareEndPlaybackHandler = null;

	/**
	 * Forwards stream probes and decoded bitmap frames to the parent activity. It also writes raw
	 * frames to _DumpStream whenever that stream is set.
	 */
	private class VideoCallback extends AbstractObject.IVideoDataCallback
	{
		private PlaybackActivity _Parent = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;

		public VideoCallback()
		{

		}

		@Override
		protected void OnProbeVideo(int _channelID, String _format, int _width, int _height)
		{
			try
			{
				if (_Parent != null)
					_Parent.OnVideoChange(_channelID, _format, _width, _height);
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int _channelID, int _frameType, Object _rawData, int _rawDataSize, long _timeStampInMS)
		{
			try
			{
				// The raw data is cast to a byte array, and the stream is flushed after every
				// frame so nothing stays buffered.
				if (_DumpStream != null) { _DumpStream.write((byte[])_rawData); _DumpStream.flush(); }
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}

			return false;
		}

		@Override
		protected boolean OnDecodedData(int _channelID, int _frameType, Object _rawBitmap, int _rawDataSize, long _timeStampInMS)
		{
			try
			{
				// Only bitmap frames reach the activity; every other decoded frame type is dropped
				// here.
				if (_Parent != null)
				{
					// 113 : decoded bitmap frame
					if (_frameType == MetaClient.Client.FRAME_TYPE_BITMAP)
						_Parent.OnVideoFrame(_channelID, (Bitmap)_rawBitmap, _timeStampInMS);
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}

			return true;
		}
	}

	/**
	 * Passes raw audio bytes to OnAudioFrame and ignores the audio probe.
	 */
	private class AudioCallback extends AbstractObject.IAudioDataCallback
	{
		private PlaybackActivity _Parent = null;

		public AudioCallback()
		{

		}

		@Override
		protected void OnProbeAudio(int _channelID, String _format, int _samplesPerSecond, int _bytesPerSample, int _frameLength, int _reserved)
		{

		}

		@Override
		protected boolean OnRawData(int _channelID, int _frameType, Object _rawData, int _rawDataSizeInByte, long _timeStampInMS)
		{
			try
			{
				if (_Parent != null)
					_Parent.OnAudioFrame(_channelID, (byte[]) _rawData, _timeStampInMS);
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}

			return true;
		}
	}
	//endregion

	private int isFilePlaying = 0;

	//region Activity Delegate
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.playback_portrait);

			// Full screen and keep-screen-on stay in effect for the whole page, so the display
			// does not dim during playback.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Tools.Log.Print(2, "Create and PlayVideo");

			_VideoCallback = new VideoCallback();
			_AudioCallback = new AudioCallback();
			// _Parent must be set before PlayVideo registers the callbacks; while it is null, the
			// callbacks drop every frame.
			_VideoCallback._Parent = this;
			_AudioCallback._Parent = this;

			// Binds views and lays them out for the current orientation; playback itself starts
			// later, from onResume.
			ResetLayout();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();
			// onStop usually queues a stop before this one. The second worker waits for the first,
			// which leaves _Channel at -2, so it skips the stop calls.
			StopVideo();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();

			// Turns audio off for the event's channel before stopping, but only when the channel
			// number is not negative.
			if (MainActivity._Client != null && _CurrentEvent != null && _CurrentEvent.channel >= 0)
				MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, false);

			StopVideo();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			// Starts playback each time the page returns to the foreground; PlayVideo's worker
			// first joins the stop that onStop queued.
			PlayVideo();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void ResetLayout()
	{
		try
		{
			SetView();

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = getWindowManager();
			wm.getDefaultDisplay().getMetrics(metrics);

			// Orientation is judged from pixel size. For example, 1080x1920 counts as portrait,
			// while a square screen counts as landscape.
			if (metrics.widthPixels < metrics.heightPixels)
				SetupViewInPortraitLayout();
			else
				SetupViewInLandscapeLayout();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration _config)
	{
		try
		{
			super.onConfigurationChanged(_config);
			// Reruns ResetLayout so the bars shown or hidden match the new orientation.
			ResetLayout();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void SetView()
	{
		try
		{
			txtEventType = (TextView) findViewById(R.id.txtEventType);
			txtStartTime = (TextView) findViewById(R.id.txt_now_time);
			txtEndTime = (TextView) findViewById(R.id.txt_total_time);

			monitorLayout = (FrameLayout) findViewById(R.id.monitorLayout);
			monitor = (ImageView) findViewById(R.id.monitor);
			_SeekBar = (MySeekBar) findViewById(R.id.seekbar);

			// The null checks attach each listener once, even though ResetLayout calls SetView
			// again on every configuration change. A null or stopped tag starts playback; a
			// playing or paused tag goes to PauseVideo, which toggles between the two.
			if (btnPlay == null)
			{
				btnPlay = (ImageButton) findViewById(R.id.play_and_pause);
				btnPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (btnPlay.getTag() == null || btnPlay.getTag().equals(MEDIA_STATE_STOPPED))
							PlayVideo();
						else
							PauseVideo();
					}
				});
			}

			if (btnAudio == null)
			{
				// Audio for the event's channel starts off when the audio button is first bound.
				if (MainActivity._Client != null && _CurrentEvent != null)
					MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, false);

				btnAudio = (ImageButton) findViewById(R.id.btnAudio);
				btnAudio.setEnabled(true);
				btnAudio.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Audio can be toggled only while _Channel is 0 or more, so before a start
						// and after a stop or read failure the tap does nothing. The icon then
						// follows the client's state after the toggle.
						if (_Channel >= 0 && MainActivity._Client != null)
						{
							boolean _status = MainActivity._Client.IsAudioEnable(_CurrentEvent.channel);
							MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, !_status);

							btnAudio.setBackgroundResource(MainActivity._Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
							Tools.Log.Print(2, "btnAudio click : " + MainActivity._Client.IsAudioEnable(_CurrentEvent.channel));
						}
					}
				});
			}

			if (btnDelete == null)
			{
				btnDelete = (ImageButton) findViewById(R.id.btnDeletplayback);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this);
						builder.setTitle(getString(R.string.tips_warning));
						builder.setMessage(getString(R.string.delete_videofile));
						builder.setPositiveButton(getString(R.string.dlgDeleteSnapshotYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The delete call runs on a worker thread, not the UI thread.
								new Tools.SafeThread(PlaybackActivity.this, new Object().getClass().getName()) {
									@Override
									public void Processor() {
										if (MainActivity._Client != null && _CurrentEvent!=null) {
											// The page is exited whatever the delete call returns,
											// but only when the client and event are present.
											if(MainActivity._Tunnel.DeletePlayback_FW2(_CurrentEvent.channel,_CurrentEvent.eventTime,1,3000)){
												ExitThisPage();
											}else{
												ExitThisPage();
											}
										}
									}
									@Override
									public void PostProcessorUI() {
										// Resets the event list's day view once the worker has
										// finished.
										EventFragment._this.resetDay(EventFragment._this.tvView);
									}
								}.start();
							}
						});
						builder.setNegativeButton(getString(R.string.dlgDeleteSnapshotNo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//nothing
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	//endregion

	//region Layout
	private void SetupViewInLandscapeLayout()
	{
		try
		{
			Tools.Log.Print(2, "Playback SetupViewInLandscapeLayout");
			LinearLayout layout_title = (LinearLayout) findViewById(R.id.titleLayout);
			LinearLayout layout_time = (LinearLayout) findViewById(R.id.timeLayout);
			LinearLayout layout_action = (LinearLayout) findViewById(R.id.controlLayout);

			// Landscape hides the title, time and control bars, leaving the video area alone on
			// screen.
			layout_title.setVisibility(View.GONE);
			layout_time.setVisibility(View.GONE);
			layout_action.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void SetupViewInPortraitLayout()
	{
		try
		{
			Tools.Log.Print(2, "Playback SetupViewInPortraitLayout");
			LinearLayout layout_title = (LinearLayout) findViewById(R.id.titleLayout);
			LinearLayout layout_time = (LinearLayout) findViewById(R.id.timeLayout);
			LinearLayout layout_action = (LinearLayout) findViewById(R.id.controlLayout);

			layout_title.setVisibility(View.VISIBLE);
			layout_time.setVisibility(View.VISIBLE);
			layout_action.setVisibility(View.VISIBLE);

			// Labels and the play button are refreshed only when an event is set; the title shows
			// "CH " plus the event's display channel.
			if (_CurrentEvent != null)
			{
				CheckPlayButtonStatus();

				Calendar _cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				_cal.setTimeInMillis(_CurrentEvent.eventTime.getTimeInMillis(true) + _CurrentEvent.timeOffset);
				txtEventType.setText("CH " + _CurrentEvent.channelDisplay);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	//endregion

	//region Playback sub methods
	private void CheckNetSpeedStatus()
	{
		try
		{
			long _value = MainActivity._Tunnel.GetPlaybackCBR(3000);

			Log.i("_value", _value + "...");
			// A reading of zero or below keeps the previous speed value.
			if (_value <= 0)
				return;
			else
				_CurrentNetSpeed = _value;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void CheckPlayButtonStatus()
	{
		try
		{
			if (btnPlay != null)
			{
				// A missing tag is treated as stopped. The pause icon shows only while playing;
				// the stopped and paused states both show the play icon.
				if (btnPlay.getTag() == null)
					btnPlay.setTag(MEDIA_STATE_STOPPED);

				if (btnPlay.getTag().equals(MEDIA_STATE_PLAYING))
					btnPlay.setBackgroundResource(R.drawable.ic_menu_pause_inverse);
				else
					btnPlay.setBackgroundResource(R.drawable.play);

				btnPlay.setEnabled(true);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void SetPlayButtonStatus(final String _status)
	{
		try
		{
			// Posted to the UI thread because the worker threads in PlayVideo and StopVideo call
			// this method.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (btnPlay != null)
						{
							btnPlay.setTag(_status);
							CheckPlayButtonStatus();
						}
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
					}
				}
			});
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	//endregion

	//region Play & Pause & Stop Methods
	private void PlayVideo()
	{
		// The lock covers only showing the dialog and starting the worker; the worker body runs
		// after the lock is released.
		synchronized (_PlayedList)
		{
			try
			{
				if (btnPlay == null || _CurrentEvent == null) return;
				Tools.Log.Print(2, "Try to playback : " + _CurrentEvent.channel);
				// The dialog is closed by PostProcessorUI, and again by UpdatePlaybackStatus when
				// a frame at position 0 or less arrives.
				Tools.ShowWaitingDialog(PlaybackActivity.this, "", getString(R.string.loading));
				new Tools.SafeThread(PlaybackActivity.this, Tools.GetFunctionName(new Object().getClass())) {
					@Override
					public void Processor() {
						// A stop still running (onStop's, when the page is left and come back to)
						// ends before this playback starts.
						try {
							if (_StopThread != null)
								_StopThread.join();
						} catch (InterruptedException e) {
							Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
						}
						// Reset first so that a null start reply leaves -2, which makes
						// PostProcessorUI show the no-playback image.
						_Channel = -2;
						_CurrentPTS = 0;

						JSONObject _json = null;
						int _tryCount = 0;

						if (MainActivity._Client != null && _CurrentEvent != null) {
							boolean _audioEnabled = MainActivity._Client.IsAudioEnable(_CurrentEvent.channel);

							// With a bound of 1, the loop makes a single start attempt.
							for (int i = 0; i < 1; i++) {
								// _nsStable is 512 KiB. ResetRenderSize raises it to _nsSmooth,
								// 2 MiB, once video is probed.
								MainActivity._Tunnel.SetBufferSize(_nsStable);
								MainActivity._Client.SetShareLiveviewChannelEnable();
								_json = MainActivity._Client.StartPlayback_NEW(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000);
								if (_json != null) {
									_tryCount++;
									if (i == 0 || _tryCount == 2) break;
									_CurrentPTS = 0;
									_CurrentDuration = _json.optInt("duration", 0);
									_Channel = _json.optInt("channel", 0);
									StopVideo();
								}
							}

							// The reply supplies "duration" in milliseconds and "channel"; a
							// missing field becomes 0.
							if (_json != null) {
								_CurrentPTS = 0;
								_CurrentDuration = _json.optInt("duration", 0);
								_Channel = _json.optInt("channel", 0);
								// Callbacks are registered only for a channel above 0. A channel
								// of 0 still reaches the playing branch of PostProcessorUI, but no
								// frames arrive.
								if (_Channel > 0) {
									_PlayedList.add(_CurrentEvent.title);
									_CurrentEvent.hadPlayed = true;

									MainActivity._Client.AddVideoCallback(_VideoCallback);
									MainActivity._Client.AddAudioCallback(_AudioCallback);
									_ReceivedAudioDataSize = 0;
									EventFragment.Refresh();
									// The audio state read before the start is restored after it.
									MainActivity._Client.SetAudioEnable(_CurrentEvent.channel, _audioEnabled);
									Tools.Log.Print(2, "Allocate PlayVideo channel : " + _Channel);

									// For example, a duration of 95000 ms gives a max of 95 and a
									// tag of 95000.
									if (_SeekBar != null)
										_SeekBar.setProgress(0);
									if (_SeekBar != null)
										_SeekBar.setMax(_CurrentDuration / 1000);
									if (_SeekBar != null)
										_SeekBar.setTag(Integer.valueOf(_CurrentDuration));
								}
							}
						}
					}
					@Override
					public void PostProcessorUI() {
						Tools.CloseWaitingDialog();

						// There are three outcomes. -1 shows a read-failure toast, and -2 shows a
						// locale-specific message image (Japanese for "ja"). Any other value sets
						// the audio icon and end time and marks the button as playing.
						if (_Channel == -1) showToast(PlaybackActivity.this, Gravity.CENTER, getString(R.string.txtReadFileFail));
						else if (_Channel == -2) {
							String _language = Locale.getDefault().getLanguage();
							if (monitor != null) {
								if ("ja".equals(_language)) {
									monitor.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.playback_msg320_jp));
								} else {
									monitor.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.playback_msg320));
								}
							}
						} else {
							if (btnAudio != null) {
								btnAudio.setBackgroundResource(MainActivity._Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
							}

							txtEndTime.setText(TimeDuration(_CurrentDuration));

							// A started playback plays, so the next tap pauses it.
							_IsPause = false;
							SetPlayButtonStatus(MEDIA_STATE_PLAYING);
						}
					}
				}.start();
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}
		}
	}

	private void PauseVideo()
	{
		try
		{
			if (btnPlay != null && MainActivity._Client != null && _CurrentEvent != null)
			{
				if (MainActivity._Client.PausePlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000))
				{
					// The same PausePlayback call both pauses and resumes, so the flag flips only
					// when it succeeds. For example, playing, then a tap gives paused, and another
					// tap gives playing again.
					_IsPause = !_IsPause;
					SetPlayButtonStatus(_IsPause ? MEDIA_STATE_PAUSED : MEDIA_STATE_PLAYING);
				}
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void StopVideo()
	{
		try
		{
			// Callbacks are removed at once on the calling thread, so no more frames reach the
			// activity while the stop worker waits its turn.
			if (MainActivity._Client != null)
			{
				MainActivity._Client.RemoveVideoCallback(_VideoCallback);
				MainActivity._Client.RemoveAudioCallback(_AudioCallback);
			}

			// The stop calls and the reconnect wait run on a worker thread, so the UI thread (onStop,
			// the delete dialog, the end-of-playback handler) never waits on them. Each stop first
			// waits for the one before it.
			final Thread _previous = _StopThread;
			_StopThread = new Tools.SafeThread(PlaybackActivity.this, Tools.GetFunctionName(new Object().getClass())) {
				@Override
				public void Processor() {
					try
					{
						if (_previous != null)
							_previous.join();

						// A _Channel of -2 means nothing is allocated, so the stop calls are
						// skipped.
						if (MainActivity._Client != null && _CurrentEvent != null && _Channel >= -1)
						{
							Tools.Log.Print(2, "Try to Stop Playback");
							if(isFilePlaying==0){
								// Up to ten stop attempts are made, ending at the first success;
								// if all ten fail, the button keeps its state.
								for (int i = 1; i < 11; i++) {
									if (MainActivity._Client.StopPlayback_NEW(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000)) {
										SetPlayButtonStatus(MEDIA_STATE_STOPPED);
										Tools.Log.Print(2, "Stop Playback SUCCESS");
										break;
									}
								}
								// After a read failure the stream and client are closed and reconnected. The
								// 6000 ms sleep blocks this worker, and so the next stop or playback start.
								if (_Channel == -1) {
									MainActivity._Client.StopStream(_CurrentEvent.channel, false);
									MainActivity._Client.Close();
									MainActivity.Reconnectafterplayback(MainActivity._Device);
									Thread.sleep(6000);
								}

								// Clearing the handler, its pending stop removed, lets UpdatePlaybackStatus
								// schedule the end-of-playback stop again in the next session.
								if (_PrepareEndPlaybackHandler != null)
									_PrepareEndPlaybackHandler.removeCallbacksAndMessages(null);
								_PrepareEndPlaybackHandler = null;

								// The buffer goes back to 512 KiB, the size every start begins
								// with.
								MainActivity._Tunnel.SetBufferSize(_nsStable);
							}

							// Set even when every stop attempt failed, so the next stop or audio
							// tap treats the session as ended.
							_Channel =  -2;

							Tools.Log.Print(2, "Stop Playback End");
						}
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
					}
				}
			};
			_StopThread.start();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	//endregion

	//region Event & Monitor Handler
	private void OnVideoChange(final int _channelID, final String _format, final int _width, final int _height)
	{
		try
		{
			// The probed format and size are only logged; the one effect is raising the tunnel
			// buffer.
			ResetRenderSize();
			Tools.Log.Print(2, "Video stream changing : " + _width + "x" + _height);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	/**
	 * Static, so it can be called without an activity instance; it raises the tunnel buffer to 2
	 * MiB.
	 */
	public static void ResetRenderSize()
	{
		try
		{
			MainActivity._Tunnel.SetBufferSize(_nsSmooth);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void OnVideoFrame(final int _channelID, final Bitmap _bitmap, final long _pts)
	{
		try
		{
			// Frames arrive on the library's callback thread, so the view and the seek bar are
			// touched only on the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (monitor != null)
							monitor.setImageBitmap(_bitmap);
						// The timestamp is in milliseconds and is narrowed to int for the position
						// logic.
						UpdatePlaybackStatus((int) _pts);
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
					}
				}
			});
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void OnAudioFrame(int _channelID, byte[] _pcmData, long _pts)
	{
		try
		{
			_ReceivedAudioDataSize += _pcmData.length;
			// When audio is disabled, the callback thread is held for the buffer's length at 16000
			// bytes per second. For example, 3200 bytes gives 3200 * 1000 / 16000 = 200 ms,
			// busy-waiting in 1 ms sleeps.
			if (MainActivity._Client != null && _CurrentEvent != null && !MainActivity._Client.IsAudioEnable(_CurrentEvent.channel))
			{
				int _duration = (_pcmData.length * 1000 / 16000);
				long _now = System.currentTimeMillis();
				while (System.currentTimeMillis() - _now < _duration) Thread.sleep(1);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void RefreshTimeStamp(int _value)
	{
		try
		{
			// Re-finds the seek bar if it is not bound yet, so a refresh that comes before SetView
			// still works.
			if (_SeekBar == null)
				_SeekBar = (MySeekBar) findViewById(R.id.seekbar);
			if (_SeekBar != null)
				_SeekBar.setProgress(_value / 1000);
			if (_SeekBar != null)
				_SeekBar.setMax(_CurrentDuration / 1000);

			if (txtStartTime != null) txtStartTime.setText(TimeDuration(_value));
			if (txtEndTime != null) txtEndTime.setText(TimeDuration(_CurrentDuration));
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void UpdatePlaybackStatus(int _position)
	{
		try
		{
			if (_CurrentEvent == null)
				return;

			// A frame at position 0 or less, which is normally the first frame, closes the loading
			// dialog.
			if (_position <= 0)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Tools.CloseWaitingDialog();
						}
						catch (Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
						}
					}
				});
			}

			// Only forward positions count, and a timestamp below the highest one seen is ignored.
			// _CurrentPTS starts at 0 for each playback.
			if (_position >= _CurrentPTS)
			{
				_CurrentPTS = _position;
				RefreshTimeStamp(_CurrentPTS);

				// For example, with a duration of 60000 and a position of 58500, 60500 > 60000, so
				// a stop is scheduled 2000 ms later. The Handler binds to the UI thread, because
				// this method runs inside OnVideoFrame's UI runnable.
				if (_position + 2000 > _CurrentDuration && _PrepareEndPlaybackHandler == null)
				{
					Tools.Log.Print(2, "UpdatePlaybackStatus to prepre to END playback");
					_PrepareEndPlaybackHandler = new Handler();
					_PrepareEndPlaybackHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Tools.Log.Print(2, "UpdatePlaybackStatus to the END");
								// The position display goes back to 0 before the stop, so the page
								// shows the start again.
								RefreshTimeStamp(0);
								StopVideo();
							}
							catch (Exception e)
							{
								Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
							}
						}
					}, 2000);
				}
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	//endregion

	@Override
	public void onBackPressed()
	{
		try
		{
			// Shows a quitting dialog and exits from a worker thread; StopVideo then starts its
			// own stop worker before finish is called.
			Tools.ShowWaitingDialog(PlaybackActivity.this, "", getString(R.string.quit));
			new Tools.SafeThread(PlaybackActivity.this, new Object().getClass().getName())
			{
				@Override
				public void Processor()
				{
					try
					{
						ExitThisPage();
						Tools.CloseWaitingDialog();
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
					}
				}
			}.start();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	private void ExitThisPage()
	{
		try
		{
			StopVideo();
			finish();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds; for example, 95000 gives "01:35". The minutes field
	 * wraps at 60, so 3700000 ms shows as "01:40".
	 */
	private String TimeDuration(long d)
	{
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		// durations are offsets, not wall-clock times
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(d));
	}

	private View.OnClickListener OnNetQualityClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{

			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
			}
		}
	};

	/**
	 * Shows a long toast at the given gravity, using the custom_toast layout in place of the
	 * default view.
	 */
	public void showToast(Context context, int gravity, String message) {
		try {
			final Toast toast = new Toast(context);
			toast.setGravity(gravity, 0, 0);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
			TextView tvMessageToast = (TextView)layout.findViewById(R.id.tv_message_toast);
			tvMessageToast.setText(message);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
}
