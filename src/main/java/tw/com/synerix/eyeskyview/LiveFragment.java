/*
 * Shows a vertical list of camera channel tiles and plays the live stream of one channel at a
 * time. A static table of 16-byte channel entries read from the device decides which tiles are
 * shown and counted. RefreshUI rebinds every tile through ResetChannelView whenever that table,
 * the playing channel or a snapshot changes. PlayVideo stops the current stream on a worker, then
 * StartStream registers VideoCallback, whose decoded bitmaps reach OnVideoFrame and are posted to
 * the tile or the full-screen ImageView. While a stream runs, a handler-driven check asks after
 * 120 seconds whether to continue, and battery levels are polled every 15 drawn frames. Much state
 * is static, so _this must point at the live instance: it is set in onCreateView and onResume and
 * cleared in onPause.
 */
package tw.com.synerix.eyeskyview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;
import com.torsavio.partial.RenderTools;

import java.util.ArrayList;
import java.util.Timer;

public class LiveFragment extends Fragment
{
	/**
	 * Indexed by the battery level byte the device reports; only levels 0 to 5 pick an image here,
	 * and any other value falls back to battery_init in ResetChannelView.
	 */
	public static int[] BatteryDrawble =
			{
					R.drawable.battery_0,
					R.drawable.battery_1,
					R.drawable.battery_2,
					R.drawable.battery_3,
					R.drawable.battery_4,
					R.drawable.battery_5
			};

	//------------------------------------------------------------------------------
	private VideoCallback _VideoCallback = new VideoCallback();
	private AudioCallback _AudioCallback = new AudioCallback();
	/**
	 * Posts _CameraTimeOutStatusChecker, and StopCameraTimeOutTask removes it from this same
	 * handler, so both must use this one instance.
	 */
	private Handler _CameraTimeOutStatusCheckHandler = new Handler();
	/**
	 * Receives the active render view and the video size once known; StopStream clears its render
	 * when the playing channel stops.
	 */
	private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

	//------------------------------------------------------------------------------
	private long _StreamingStartTime = -1; //in milliseconds
	/**
	 * Interrupted and cleared whenever a mapping table reaches RefreshPirCameraUIControl.
	 */
	private Thread _GetCameraPairTimeOut = null;

	//------------------------------------------------------------------------------
	private static P2PTunnelSetting m_setting = new P2PTunnelSetting();
	/**
	 * Latest battery reply, copied so the UI-thread loop in UpdateBatteryStatus reads an array the
	 * caller cannot change afterwards.
	 */
	private static byte[] _BatteryValueByte = null;
	/**
	 * One trimmed name per channel from the device's pairing table; an empty entry means the slot
	 * is free and its tile is hidden. There are four slots, so every channel index used against it
	 * must be 0 to 3.
	 */
	private static String[] _ItemMapTable = { "", "", "", "" };
	
	/**
	 * Static so the holders and their inflated views outlive view recreation; onCreateView reuses
	 * them by position and inflates only the missing ones.
	 */
	public static ArrayList<ViewHolder> _holderArrays = new ArrayList<ViewHolder>();
	/**
	 * Number of non-empty mapping entries, rebuilt by ResetCameraMappingTable and zeroed by
	 * ClearCameraList; it decides whether the Add button shows.
	 */
	public static int _EnableCameraCount = 0;
	/**
	 * Current attached instance for the static methods; while it is null, between onPause and
	 * onResume, RefreshUI and the rebinding in ResetCameraMappingTable do nothing.
	 */
	public static LiveFragment _this = null;
	/**
	 * When true, frames go to the activity's full-screen view instead of the tile's ImageView.
	 */
	private static boolean _FullScreen = false;
	/**
	 * Set when a frame draw is posted to the UI thread and cleared when that draw ends, so frames
	 * that arrive meanwhile are dropped instead of queued.
	 */
	private static boolean _Drawing = false;
	public static LinearLayout _CameraListView = null;
	/**
	 * -1 when no stream runs; otherwise the channel whose tile shows the audio button, resolution
	 * and battery.
	 */
	public int _PlayingCH = -1;
	public ImageView _PlayingRender = null;
	public Button btnAdd = null;
	public Button btnReconnect = null;
	/**
	 * Counts drawn frames; every 15th starts a battery poll. Both counters are reset on each play
	 * click.
	 */
	public long videoframeCounter = 0;
	public long videoframeCounter2 = 0;
	/**
	 * Cancelled and cleared on each drawn frame.
	 */
	private Timer getOutofrangeTimer = null;
	//------------------------------------------------------------------------------
	public class ViewHolder
	{
		/**
		 * Channel shown by this tile, or -1 when the tile is hidden; GetViewHolder searches on
		 * this value, not on list position.
		 */
		public int CH = -1;
		/**
		 * Last battery level for the tile, -1 until a reply arrives for it.
		 */
		public int BatteryStatus = -1;
		
		/**
		 * Zero means the size is not known yet; OnVideoFrame sets it from the first frame, and
		 * ResetRenderSize, OnVideoChange and play clicks zero it to force that again.
		 */
		public int _VideoWidth = 0;
		public int _VideoHeight = 0;

		/**
		 * Last still image, shown in the tile while it is not streaming.
		 */
		public Bitmap _SnapShot = null;
		/**
		 * Inflated once per holder and moved into each new list view on recreation.
		 */
		public View ChannelView = null;

		public RelativeLayout layoutRender = null;
		public ImageView ImageBattery = null;
		public TextView TextCH = null;
		public TextView TextResolution = null;
		public ProgressBar WaitingCircle = null;
		public ImageView ImageRender = null;
		public ImageButton btnPlay = null;
		public ImageButton btnAudio = null;
		public ImageButton btnEvent = null;
		public ImageButton btnArmed = null;
		public TextView TextCHOutofrange = null;
	};

	//------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		// Builds the list from the static holders, wires the Reconnect and Add buttons, then
		// registers this instance and refreshes the tiles.
		try
		{
			Tools.Log.Print(2, "LiveFragment onCreateView");

			// Inflated without attaching; the fragment framework attaches the returned view
			// itself.
			final View result = inflater.inflate(R.layout.activity_camera_list, container, false);
			_CameraListView = (LinearLayout) result.findViewById(R.id.CameraListView);
			_CameraListView.setVerticalScrollBarEnabled(false);
			_CameraListView.setHorizontalScrollBarEnabled(false);
			_CameraListView.setVisibility(View.VISIBLE);

			// Always builds CAMERA_MAX_LIMITS tiles, reusing holders from earlier views by
			// position.
			for (int i = 0; i < MainActivity.CAMERA_MAX_LIMITS; ++i)
			{
				ViewHolder _holder = null;

				if (i < _holderArrays.size() )
				{
					_holder = _holderArrays.get(i);
				}
				else
				{
					_holder = new ViewHolder();
				}

				//---------------------------------------------------------------
				if (_holder.ChannelView == null)
				{
					// Inflating into a throwaway LinearLayout with attach set to true returns that
					// wrapper, so ChannelView is the wrapper that holds the tile layout.
					_holder.ChannelView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.view_camera_list_item, new LinearLayout(getContext()), true);

					_holderArrays.add(i, _holder);
				}

			    // A reused ChannelView is still a child of the previous list view, and Android
			    // throws when a view that has a parent is added again, so it is detached first.
			    ViewGroup parent = (ViewGroup) _holder.ChannelView.getParent();

			    if(parent != null)
			    	parent.removeView(_holder.ChannelView);

				_CameraListView.addView(_holder.ChannelView);
			}
			//--------------------------------------------------------------------
			btnReconnect = (Button) result.findViewById(R.id.btnReconnect);
			// Hidden at start; its handler tears down every connection and rebuilds the camera
			// list.
			btnReconnect.setText(R.string.ctxReconnect);
			btnReconnect.setVisibility(View.GONE);

			btnReconnect.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// Teardown runs in order (tunnels, then connections, then the camera set),
						// with short pauses between steps, before the list is built again.
						P2PTunnel.StopAllConnection();
						Thread.sleep(100);

						MainActivity._this.DestroyAllConnection();
						Thread.sleep(100);

						CameraSet.Finish();
						MainActivity._this.InitCameraList(true);
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			//--------------------------------------------------------------------
			btnAdd = (Button) result.findViewById(R.id.btnAdd);
			btnAdd.setText(R.string.add);

			// Add is hidden when every channel is used or when none is enabled;
			// RefreshPirCameraUIControl later applies a related rule based on the database count.
			if(_EnableCameraCount == MainActivity.CAMERA_MAX_LIMITS)
				btnAdd.setVisibility(View.GONE);
			else if(_EnableCameraCount == 0)
				btnAdd.setVisibility(View.GONE);
			else
				btnAdd.setVisibility(View.VISIBLE);

			btnAdd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Tools.Log.Print(2, "Start to pair camera");
						
						// Offers pairing for the first free slot only, a free slot being an empty
						// mapping entry; e.g. entries A, empty, B, empty open the dialog for index
						// 1, which the user sees as 2.
						for (int i = 0; i < MainActivity.CAMERA_MAX_LIMITS; ++i)
						{
							if (MainActivity._Tunnel == null)
								continue;

							if (_ItemMapTable[i].length() > 0)
								continue;
							
							ShowAddChannelAlertDialog(i);
							break;
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			// Set before RefreshUI, which returns at once while _this is null.
			_this = this;
			
			RefreshUI();
			return result;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return null;
		}
	}
	/**
	 * Replaces the view's touch listener; a second pointer going down hands the current render
	 * view to the gesture listener, and returning true consumes every touch on that view.
	 */
	private void touchListener(View view)
	{
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent)
			{
				int action = motionEvent.getActionMasked();
				switch (action)
				{
					case MotionEvent.ACTION_POINTER_DOWN:
						OnRenderViewTouchListener.SetRender(_PlayingRender);
						break;

					default:
						break;

				}
				return true;
			}
		});

	}

	/**
	 * Binds one holder to a channel, then refreshes its state on the UI thread. A negative index
	 * hides the tile and drops ImageRender; because the binding block below runs only while
	 * ImageRender is null, the next call with a valid index binds the tile again, listeners
	 * included.
	 */
	private void ResetChannelView(final int channelIndex, final ViewHolder _holder)
	{
		try
		{
			if (channelIndex < 0)
			{
				_holder.ChannelView.setVisibility(View.GONE);
				_holder._SnapShot = null;
				_holder.ImageRender = null;
				return;
			}

			//-----------------------------------------------------
			final View result = _holder.ChannelView;

			// First bind after creation or after a hide: look up the views, tag them with the
			// holder, load the snapshot and attach the listeners.
			if (_holder.ImageRender == null)
			{
				Tools.Log.Print(2, "Adpater getView Init : " + channelIndex);
				result.setVisibility(View.VISIBLE);

				_holder.layoutRender = (RelativeLayout)result.findViewById(R.id.renderLayout1);
				_holder.ImageBattery = (ImageView)result.findViewById(R.id.imageBattery1);
				_holder.TextCH = (TextView)result.findViewById(R.id.CH1);
				_holder.TextResolution = (TextView)result.findViewById(R.id.text_Resolution);
				_holder.ImageRender = (ImageView)result.findViewById(R.id.monitor1);
				_holder.WaitingCircle = (ProgressBar)result.findViewById(R.id.WaitingCircle);
				_holder.WaitingCircle.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				
				_holder.btnPlay = (ImageButton)result.findViewById(R.id.playButton1);
				_holder.btnAudio = (ImageButton)result.findViewById(R.id.aduio_button1);
				_holder.btnEvent = (ImageButton)result.findViewById(R.id.event_button1);
				_holder.btnArmed = (ImageButton)result.findViewById(R.id.Armed_button1);
				_holder.TextCHOutofrange = (TextView)result.findViewById(R.id.outstring_ch1);				

				_holder.ImageBattery.setVisibility(View.INVISIBLE);

				// Each listener reads the holder back from the clicked view's tag, so shared
				// listener code finds the right channel.
				_holder.TextCH.setTag(_holder);
				_holder.btnPlay.setTag(_holder);
				_holder.btnAudio.setTag(_holder);
				_holder.btnEvent.setTag(_holder);
				_holder.btnArmed.setTag(_holder);
				_holder.ImageRender.setTag(_holder);
				_holder.TextCHOutofrange.setTag(_holder);
				
				_holder.ImageRender.setVisibility(View.VISIBLE);
				_holder.btnArmed.setVisibility(View.GONE);
				_holder.CH = channelIndex;
				
				// Channels are shown 1-based: CH 0 reads as the ch string followed by 1.
				_holder.TextCH.setText(_this.getString(R.string.ch) + (_holder.CH+1));

				// The stored snapshot for this device and channel is used only when the holder has
				// none yet.
				if (_holder.CH >= 0 && _holder._SnapShot == null)
				{
					DeviceInfo _device  =DatabaseManager.Get(MainActivity._Device.UID, _holder.CH);

					if (_device != null && _device.Snapshots[_holder.CH] != null)
					{
						Tools.Log.Print(0, "getView SnapShot : " + _device.UID + "/" + _holder.CH + " --> " + _device.Snapshots[_holder.CH].getWidth() + "x" + _device.Snapshots[_holder.CH].getHeight());
						_holder._SnapShot = _device.Snapshots[_holder.CH];
					}
				}

				final DisplayMetrics metrics = new DisplayMetrics();
				MainActivity._this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				_holder.ImageRender.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
				// Sets a 16:9 height from the screen width; e.g. 1080 px wide gives 1080*9/16 =
				// 607 px, since integer division drops the .5.
				_holder.ImageRender.getLayoutParams().height = ((metrics.widthPixels * 9) / 16);
				_holder.ImageRender.setImageBitmap(_holder._SnapShot);
				_holder.ImageRender.setOnTouchListener(null);

				_holder.btnPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Play is blocked whenever CheckDefaultPassword returns true for the
							// current device.
							if(MainActivity.CheckDefaultPassword(MainActivity._this, MainActivity._Device))
								return;

							final ViewHolder _holder = (ViewHolder) v.getTag();
							
							Tools.Log.Print(2, "Live streaming play click : " +  _holder.CH);
							// Zeroing the size makes the first frame of the new stream take the
							// resolution branch in OnVideoFrame, which hides the spinner shown
							// here.
							_holder._VideoWidth = 0;
							_holder._VideoHeight = 0;
							_holder.btnPlay.setVisibility(View.INVISIBLE);
							_holder.WaitingCircle.setVisibility(View.VISIBLE);

							videoframeCounter = 0;
							videoframeCounter2 = 0;
							_this.PlayVideo(_holder.CH);
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});

				_holder.btnAudio.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							ViewHolder _holder = (ViewHolder) v.getTag();
							// Toggles by reading the client's current audio state for this channel
							// and setting the opposite.
							boolean _enable = MainActivity._Client.IsAudioEnable(_holder.CH);

							_this.SetAudio(_holder.CH, !_enable);
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});

				_holder.btnEvent.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							ViewHolder _holder = (ViewHolder) v.getTag();
							// Passes the channel through a static field before switching to tab 1.
							EventFragment._ChannelIndex = _holder.CH;
							
							MainActivity.GetTabHost().setCurrentTab(1);
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});

				_holder.btnArmed.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							_this.startActivity(new Intent(_this.getActivity(), ArmedActivity.class));
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});

				_holder.ImageRender.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						return false;
					}
				});

				_holder.TextCH.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						try
						{
							ViewHolder _holder = (ViewHolder) v.getTag();
							// A long press on the channel label opens the delete confirmation for
							// that channel.
							DeleteCameraDevice(_holder.CH);
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}

						return false;
					}
				});
			}

			//-----------------------------------------------------
			if (_holder.CH >= 0 && _holder.ImageRender != null)
			{
				// Runs on every call, whether the tile was just bound or not, to refresh audio,
				// resolution, battery and play state from current values.
				result.setVisibility(View.VISIBLE);

				Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
				{
					@Override
					public void run()
					{
						_holder.ImageRender.setTag(_holder);

						//---------------------------------------------------
						boolean _enable = (MainActivity._Client == null) ? (false) : (MainActivity._Client.IsAudioEnable(_holder.CH));
						// The audio icon follows the client's state; with no client it shows as
						// off.
						_holder.btnAudio.setImageResource(_enable ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
						// The audio button and resolution text appear only for the playing
						// channel, and the resolution only after a frame has set the width.
						_holder.btnAudio.setVisibility(_PlayingCH == _holder.CH ? (View.VISIBLE) : (View.INVISIBLE));
						_holder.TextResolution.setText( (_PlayingCH == _holder.CH && _holder._VideoWidth != 0) ? (_holder._VideoWidth + "x" + _holder._VideoHeight) : "");
						_holder.ImageBattery.setVisibility(View.INVISIBLE);
						_holder.btnPlay.setImageResource(R.drawable.play);
						_holder.btnPlay.setEnabled(true);
						_holder.TextCHOutofrange.setVisibility(View.GONE);

						//---------------------------------------------------
						if (_PlayingCH == _holder.CH)
						{
							// The battery image shows only for the playing channel; a level
							// outside 0 to 5 sets battery_init but leaves the image hidden, since
							// it was made invisible above.
							if (_holder.BatteryStatus >= 0 && _holder.BatteryStatus < BatteryDrawble.length)
							{
								_holder.ImageBattery.setVisibility(View.VISIBLE);
								_holder.ImageBattery.setImageResource(BatteryDrawble[_holder.BatteryStatus]);
							}
							else
							{
								_holder.ImageBattery.setImageResource(R.drawable.battery_init);
							}
							
							//---------------------------------------------------------------------------
							if (_holder._VideoHeight > 0)
								OnRenderViewTouchListener.SetImageSize(_holder._VideoWidth, _holder._VideoHeight);
							//---------------------------------------------------------------------------
						}

						//-------------------------------------------------------------------------------------------------------------------
						if (MainActivity._this.IsNetworkEnable() == false || MainActivity._Tunnel.IsConnected(_holder.CH) == false)
						{
							// With no network or no tunnel connection for this channel, play is
							// disabled, and a stream on this channel is stopped.
							_holder.btnPlay.setImageResource(R.drawable.play_disable);
							_holder.btnPlay.setVisibility(View.VISIBLE);
							_holder.btnPlay.setEnabled(false);

							if(MainActivity._IsDeviceConnected == false)
							{
								Tools.Log.Print(2, "SetCurrentDevice _Tunnel:btnPlay.setEnabled(false) ");
							}

							if (_PlayingCH >= 0)
							{
								if(_PlayingCH == _holder.CH)
									_this.StopStream(_holder.CH);
							}
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	//-----------------------------------------------------
	@Override
	public void onPause()
	{
        // Stops the running stream before leaving and clears _this, so static calls made while
        // paused do nothing.
        try
        {
            super.onPause();

            if (MainActivity._Client != null && MainActivity._Tunnel != null)
            {
                if (_this != null)
                {
                    if (_this._PlayingCH >= 0)
                    {
                        _this.StopStream(_this._PlayingCH);
                    }
                }
            }

            _this = null;
        }
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void onResume()
	{
	    try
        {
            super.onResume();
            // _this is restored before RefreshUI, which needs it.
            _this = this;
            
            RefreshUI();
            // Restarts the activity's client status check two seconds later.
            MainActivity._ClientStatusCheckHandler.postDelayed(MainActivity._ClientStatusChecker, 2 * 1000);
        }
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Linear search by channel rather than position; returns the first holder whose CH matches, or
	 * null, so after ClearCameraList every lookup for a channel of 0 or above returns null.
	 */
	public ViewHolder GetViewHolder(int ch)
	{
		try
		{
			for (int i=0; i < _holderArrays.size(); ++i)
			{
				if (_holderArrays.get(i) == null)
					continue;

				if (_holderArrays.get(i).CH == ch)
					return _holderArrays.get(i);
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		return null;
	}

	/**
	 * Marks every holder unused (CH -1) so RefreshUI hides all tiles, then hides the list view;
	 * the delete flow calls it before a fresh mapping table is applied.
	 */
	public static void ClearCameraList()
	{
		try
		{
			_EnableCameraCount = 0;

			for (int k=0; k < _holderArrays.size(); ++k)
			{
				_holderArrays.get(k).CH = -1;
			}

			LiveFragment.RefreshUI();

			if (_CameraListView != null)
			{
				_CameraListView.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Polls the device off the UI thread: reads the current FPS, waits half a second, then asks
	 * for battery status with that FPS and a 3000 timeout, and passes the reply, which may be
	 * null, to UpdateBatteryStatus.
	 */
	private void GetBatteryStatus()
	{
		try
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// Nothing is polled before the tunnel exists.
						if (MainActivity._Tunnel== null || _VideoCallback == null)
							return;

						int _fps = MainActivity._Tunnel.GetFPS();
						Thread.sleep(500);

						byte[] _battery = MainActivity._Tunnel.GetBatteryStatus(_fps, 3000);
						UpdateBatteryStatus(_battery);
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			}.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Entry point for the long-press delete; the confirmation dialog does the work.
	 */
	public static void DeleteCameraDevice(int i)
	{
		try
		{
			ShowDeleteAlertDialog(i);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Puts the device into pairing mode for the given slot on a worker, then reads back the
	 * pairing table to see whether the slot was filled.
	 */
	private void WaitForPairCameraResult(final int _ch, final int _timeout)
	{
		try
		{
			Tools.SafeThread t = new Tools.SafeThread(_this.getActivity(), new Object() {}.getClass().getName())
			{
				@Override
				public void Processor()
				{
					if (MainActivity._Client != null && MainActivity._Tunnel != null)
					{
						if (_this != null)
						{
							if (_this._PlayingCH >= 0)
							{
								_this.StopStream(_this._PlayingCH);
							}
						}
					}

					Tools.ShowWaitingDialog(MainActivity._this, "", _this.getString(R.string.txtPairing30s), true);
					Tools.Log.Print(2, "WaitForPairCameraResult : " + _ch);
					// Asks the device to pair on this channel for up to 30 seconds; the waiting
					// dialog shown above is closed in PostProcessorUI.
					MainActivity._Tunnel.SetPairCamera(_ch, 30*1000);
				}

				@Override
				public void PostProcessorUI()
				{
					boolean result = false;
					byte[] _PairData = MainActivity._Tunnel.GetPairCamera(3000);

					if (_PairData != null)
					{
						// Success means the slot's entry starts with something other than a space;
						// e.g. for _ch 1 that is byte 16, the first byte of the second 16-byte
						// entry.
						result = (_PairData.length >= (_ch+1) && _PairData[_ch*16] != ' ');
					}
					
					Tools.CloseWaitingDialog();
					
					if (result == true)
					{
						Toast.makeText(_this.getActivity(), LiveFragment.this.getString(R.string.txtPairingSuccess), Toast.LENGTH_LONG).show();
						// A successful table is applied at once, so the new tile appears and Add
						// is re-evaluated.
						LiveFragment.ResetCameraMappingTable(_PairData);
					}
					else
						Toast.makeText(_this.getActivity(), LiveFragment.this.getString(R.string.txtPairingFail), Toast.LENGTH_LONG).show();
				}
			};
			
			t.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Asks the user to confirm pairing for slot _Index, shown as _Index+1; the dialog cannot be
	 * cancelled, so one of its two buttons must be pressed.
	 */
	private void ShowAddChannelAlertDialog(final int _Index)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());

			builder.setTitle(_this.getResources().getString(R.string.add_channel_title));
			builder.setCancelable(false);
			builder.setMessage(_this.getResources().getString(R.string.add_channel_message) + " " + (_Index+1) + " ?");

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
						WaitForPairCameraResult(_Index, 30*1000);
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Tools.CloseWaitingDialog();
					dialog.dismiss();
				}
			});

			AlertDialog _dlg = builder.create();
			_dlg.show();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Confirms removing channel _value; the worker deletes the pairing, then rereads the table,
	 * and the list and mapping are rebuilt only when both replies arrive.
	 */
	private static void ShowDeleteAlertDialog(final int _value)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());

			builder.setTitle(_this.getResources().getString(R.string.delete_channel_title));
			builder.setMessage(_this.getResources().getString(R.string.delete_channel_message));

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Tools.Log.Print(2, "Delete Camera : " + _value);

						if (MainActivity._Tunnel == null)
							return;

						// The two device requests run on a worker thread; the list and the toast
						// are updated on the UI thread.
						new Tools.SafeThread(_this.getActivity(), new Object() {}.getClass().getName())
						{
							byte[] _PairData = null;

							@Override
							public void Processor()
							{
								// A null reply from the delete skips the reread, so
								// PostProcessorUI sees null and shows the timeout toast.
								_PairData = MainActivity._Tunnel.DeletePairCamera(_value, 3000);

								if (_PairData != null)
								{
									_PairData = MainActivity._Tunnel.GetPairCamera(3000);
								}
							}

							@Override
							public void PostProcessorUI()
							{
								boolean result = false;

								if (_PairData != null)
								{
									// String.trim drops characters at or below space, zero
									// included, so an entry whose other bytes are spaces or zeros
									// becomes empty and its tile is hidden.
									_PairData[_value * 16] = 0;
									// Every tile is reset to unused before the table reapplies
									// channels, so the deleted slot ends up hidden.
									ClearCameraList();

									ResetCameraMappingTable(_PairData);

									Tools.Log.Print(2, "Delete Camera SUCCESS : " + _PairData);
									result = true;
								}

								if (result == true)
								{
									Toast.makeText(_this.getActivity(), _this.getString(R.string.tips_remove_camera_ok), Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(_this.getActivity(), _this.getString(R.string.tips_wifi_remote_device_timeout), Toast.LENGTH_LONG).show();
								}
							}
						}.start();
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Tools.CloseWaitingDialog();
					dialog.dismiss();
				}
			});

			AlertDialog _dlg = builder.create();
			_dlg.show();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Asks whether to keep streaming once the time limit is reached. Continue tells the device to
	 * extend the live view and restarts the 120-second count; Stop ends the stream.
	 */
	private void ShowCameraTimeOutAlertDialog()
	{
		try
		{
			if (_CameraTimeOutStatusCheckHandler != null)
			{
				// The periodic check is removed while the dialog is up so it cannot open a second
				// one.
				StopCameraTimeOutTask();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(_this.getActivity());

			builder.setTitle(_this.getResources().getString(R.string.continue_camera_title));
			builder.setCancelable(false);
			builder.setMessage(_this.getResources().getString(R.string.continue_camera_message));

			builder.setPositiveButton(R.string.continue_camera, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						SetTimeOutContinue();
						StartCameraTimeOutTask();
						dialog.dismiss();
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			
			builder.setNegativeButton(R.string.stop_camera, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						StopStream(_PlayingCH);
						dialog.dismiss();
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			
			final AlertDialog _dlg = builder.create();
			_dlg.show();
			
			//---------------------------------------
			// Stop the stream if the dialog is left unanswered
			Handler handler = new Handler();
			// After 15 seconds an unanswered dialog stops the stream itself; if a button was
			// pressed, the dialog is no longer showing and nothing happens.
			Runnable r = new Runnable()
			{
				public void run()
				{
					try
					{
						if (_dlg.isShowing() == true)
						{
							StopStream(_PlayingCH);
							_dlg.dismiss();
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			};

			handler.postDelayed(r, 15 * 1000);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Sends a four-byte flag array with 1 at the playing channel, e.g. channel 2 gives {0, 0, 1,
	 * 0}; nothing is sent when no channel plays, and a channel outside 0 to 3 throws before
	 * sending.
	 */
	private void SetTimeOutContinue()
	{
		if (_PlayingCH < 0)
			return;

		byte[] _value = new byte[]{ 0, 0, 0, 0 };
		_value[_PlayingCH] = 1;

		MainActivity._Tunnel.SetLiveViewTimeOut(_value, 3000);
	}

	/**
	 * Starts the 120-second count from now and schedules the first check one second later.
	 */
	private void StartCameraTimeOutTask()
	{
		_StreamingStartTime = System.currentTimeMillis();
		
		if (_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker != null)
			_CameraTimeOutStatusCheckHandler.postDelayed(_CameraTimeOutStatusChecker, 1 * 1000);
	}

	/**
	 * Cancels any pending check; the start time is left as it is.
	 */
	private void StopCameraTimeOutTask()
	{
		if(_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker!= null)
			_CameraTimeOutStatusCheckHandler.removeCallbacks(_CameraTimeOutStatusChecker);
	}

	/**
	 * Runs every three seconds on the handler. Once 120 seconds have passed since the start, it
	 * resets the start time, opens the continue dialog for a playing channel whose map entry is
	 * not exactly NORM, and returns without rescheduling, so checks stop until Continue calls
	 * StartCameraTimeOutTask. E.g. started at 0 s, checks run at 1, 4, 7 s and so on, and the
	 * first at or after 120 s, here 121 s, fires.
	 */
	private Runnable _CameraTimeOutStatusChecker = new Runnable()
	{
		public void run()
		{
			try
			{
				if ( (System.currentTimeMillis() - _StreamingStartTime) >= (120 * 1000) )
				{
					_StreamingStartTime = System.currentTimeMillis();
					
					if (_PlayingCH >= 0 && _ItemMapTable[_PlayingCH].equals("NORM") == false )
						ShowCameraTimeOutAlertDialog();
					
					Tools.Log.Print(2, "LiveView Display TimeOut 120s.");
					return;
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}

			try
			{
				if (_CameraTimeOutStatusCheckHandler != null && _CameraTimeOutStatusChecker != null)
					_CameraTimeOutStatusCheckHandler.postDelayed(_CameraTimeOutStatusChecker, 3 * 1000);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}
	};

	/**
	 * Rebinds every holder through ResetChannelView, then makes the list visible and invalidates
	 * it on the UI thread; does nothing while _this is null.
	 */
	public static void RefreshUI()
	{
		try
		{
			if (_this == null)
				return;

			for (int i=0; i<_this._holderArrays.size(); ++i)
			{
				ViewHolder _holder = _this._holderArrays.get(i);
				
				if (_holder == null)
					continue;
				
				_this.ResetChannelView(_holder.CH, _holder);
			}
			
			Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (_CameraListView != null)
						{
							_CameraListView.setVisibility(View.VISIBLE);
							_CameraListView.postInvalidate();
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Applies a new mapping table to the controls on the UI thread: stops the pairing timeout
	 * thread, shows Add only while free channels and saved devices both exist, and refreshes the
	 * tiles.
	 */
	private void RefreshPirCameraUIControl(final String[] _value)
	{
		Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (_value != null)
					{
						if (_GetCameraPairTimeOut != null)
							_GetCameraPairTimeOut.interrupt();

						_GetCameraPairTimeOut = null;
					}
					
					// E.g. two enabled channels with at least one saved device show Add; every
					// channel enabled, or no saved device, hides it.
					boolean _result = (_EnableCameraCount >= MainActivity.CAMERA_MAX_LIMITS || DatabaseManager.DataCount() <= 0);
					
					btnAdd.setVisibility(_result ? (View.GONE) : (View.VISIBLE));
					
					if (_CameraListView != null)
					{
						_CameraListView.setVisibility(View.VISIBLE);
						LiveFragment.RefreshUI();
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
				}
			}
		});
	}

	/**
	 * Switches the live target between tile and full screen. Zeroing the size makes the next frame
	 * take the resolution branch in OnVideoFrame, which installs the touch listener and sets the
	 * bitmap on the new target. Returns false when nothing plays or the playing channel has no
	 * holder.
	 */
	public static boolean ResetRenderSize(boolean fullscreen)
	{
		try
		{
			if (_this == null)
				return false;

			if (_this._PlayingCH < 0)
				return false;

			ViewHolder _holder = _this.GetViewHolder(_this._PlayingCH);

			if (_holder == null)
				return false;
			
			_holder._VideoWidth = 0;
			_holder._VideoHeight = 0;
			
			_FullScreen = fullscreen;
			return true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			
			return false;
		}
	}

	//------------------------------------------------------------------------
	public static void ResetCameraMappingTable(byte[] _Table)
	{
		// Turns the device's pairing table into per-channel names and rebinds the tiles. A null
		// table changes nothing; a non-empty one is split into 16-byte entries, e.g. 64 bytes give
		// entries 0 to 3 from offsets 0, 16, 32 and 48. Each entry is decoded with the platform
		// charset and trimmed; an empty result hides the tile, and anything else shows it and
		// counts it.
		if (_Table == null)
			return;

		try
		{
			if (_Table != null && _Table.length > 0)
			{
				Tools.Log.Print(2, "ResetCameraMappingTable : " + _Table);
				// Each channel entry occupies 16 bytes
				byte[] _Structure = new byte[16];
				// The table length must be a multiple of 16 and at most 64 bytes; otherwise
				// arraycopy or the table index throws and the handler below ends the update.
				for (int i=0; (i<_Table.length); i+= _Structure.length)
				{
					int _Index = (i / _Structure.length);
					System.arraycopy(_Table, i, _Structure, 0, _Structure.length);
					
					_ItemMapTable[_Index] = new String(_Structure).trim();
					Tools.Log.Print(2, "ItemMapping : " + _Index + "/" + _ItemMapTable[_Index]);
				}

				_EnableCameraCount = 0;

				// Tiles are rebound only while an instance is attached; with _this null the count
				// stays 0 until the next table arrives.
				for (int i=0; i<_holderArrays.size() && _this != null; ++i)
				{		
					if (_ItemMapTable[i].length() <= 0 || i >= _ItemMapTable.length)
					{
						_this.ResetChannelView(-1, _holderArrays.get(i));
					}
					else
					{
						_this.ResetChannelView(i, _holderArrays.get(i));
						_EnableCameraCount++;
					}
				}
			}

			// The table is always passed non-null here, so RefreshPirCameraUIControl stops the
			// pairing timeout thread.
			if (_this != null)
				_this.RefreshPirCameraUIControl(_ItemMapTable);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Takes a battery reply and refreshes the playing channel's battery icon on the UI thread;
	 * replies are ignored while detached or when null.
	 */
	public void UpdateBatteryStatus(final byte[] _battery)
	{
		try
		{
			if (_this == null)
				return;

			if (_this.getActivity() == null)
				return;

			if (_battery == null)
			{
				Tools.Log.Print(4, "UpdateBatteryStatus FAIL");
				return;
			}

			_BatteryValueByte = _battery.clone();
			
			Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						//---------------------------------------------------
						// Bytes 0-3 flag a valid value per channel, bytes 4-7 hold the level
						for (int i=0; i< _holderArrays.size(); ++i)
						{
							// Lookups are by channel, so i serves as a channel number here.
							ViewHolder _holder = GetViewHolder(i);

							if (_holder == null || _holder.CH < 0)
								continue;
							
							// E.g. with channel 2 playing, byte 2 equal to 1 and byte 6 equal to 3
							// set BatteryStatus to 3, shown as battery_3; only the playing channel
							// is updated, and the loop then ends.
							if (_BatteryValueByte[_holder.CH] != 1)
								continue;

							if (_holder.CH != _PlayingCH)
								continue;
							
							_holder.BatteryStatus = _BatteryValueByte[_holder.CH + 4];
							_this.ResetChannelView(_holder.CH, _holder);

							Tools.Log.Print(0, "BatteryStatus : " + _holder.CH + "/" + _BatteryValueByte[_holder.CH] + "/" + _BatteryValueByte[_holder.CH+4]);
							break;
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Switches streams in two steps: the worker stops whatever is playing, and the UI step starts
	 * the new stream, arms the 120-second check and refreshes the tiles.
	 */
	public void PlayVideo(final int _ch)
	{
		try
		{
			Tools.Log.Print(2, "PlayVideo CH : " + _ch);
			Tools.SafeThread t = new Tools.SafeThread(_this.getActivity(), new Object() {}.getClass().getName())
			{
				@Override
				public void Processor()
				{
					StopStream(_PlayingCH);
				}

				@Override
				public void PostProcessorUI()
				{
					AudioManager audioManager = (AudioManager) _this.getActivity().getSystemService(Context.AUDIO_SERVICE);
					int nCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

					// Lower the volume while the stream starts, then restore it
					if(nCurrentVolume > 0)
					{
						int muteVolum = 1;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, muteVolum, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}

					StartStream(_ch);
					StartCameraTimeOutTask();
					LiveFragment.RefreshUI();

					if (nCurrentVolume > 0)
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			};
			
			t.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Hands a still frame to the activity for storage, then refreshes the tiles; a null bitmap, a
	 * negative channel or a missing activity leaves everything unchanged.
	 */
	public static void UpdateSnapshot(int ch, Bitmap b, boolean fastmode)
	{
		try
		{
			if (MainActivity._this == null || ch < 0 || b == null)
				return;
			
			MainActivity._this.UpdateSnapshot(ch, b, fastmode);
			LiveFragment.RefreshUI();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private void StartStream(int ch)
	{
		try
		{
			if (MainActivity._Client == null || _VideoCallback == null)
				return;

			// Set before the worker runs, so the RefreshUI that PlayVideo calls right after
			// already treats this channel as playing.
			_PlayingCH = ch;
			// Clears any stale drawing flag so the first frame is drawn.
			_Drawing = false;

			Tools.SafeThread t = new Tools.SafeThread(this.getActivity(), new Object() {}.getClass().getName())
			{
				@Override
				public void Processor()
				{
					synchronized(MainActivity._Client)
					{
						Tools.Log.Print(2, "Start Stream CH : " + _PlayingCH);

						_VideoCallback._LiveFragment = LiveFragment.this;
						MainActivity._Client.AddVideoCallback(_VideoCallback);
						// Starts with a 512 KB buffer (524,288 bytes); OnVideoChange raises it
						// once the stream is probed.
						MainActivity._Tunnel.SetBufferSize(512 * 1024);	
						MainActivity._Tunnel.SetAVSync(false);

						if (MainActivity._Client.StartStream(_PlayingCH) == true)
						{
							// A new stream always starts with audio off.
							SetAudio(_PlayingCH, false);
						}
						else
							_PlayingCH = -1;
					}
				}

				@Override
				public void PostProcessorUI()
				{
					// On failure _PlayingCH is -1 and the waiting dialog is closed.
					if (_PlayingCH < 0)
						Tools.CloseWaitingDialog();
				}
			};
			
			t.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Stops one channel's stream: stores its last frame as the snapshot first, so the tile keeps
	 * showing it, then detaches the callbacks, turns audio off and stops the client stream. Does
	 * nothing for a negative channel or a channel without a holder.
	 */
	public void StopStream(final int _ch)
	{
	    try
        {
            if(MainActivity._Client == null || MainActivity._Tunnel == null || _VideoCallback == null)
                return;

            if (_ch < 0 || GetViewHolder(_ch) == null)
                return;

            LiveFragment.UpdateSnapshot(_ch, MainActivity._Client.GetSnapshot(_ch), false);

            // A failure while stopping is only logged, so the state reset and the UI update below
            // still run.
            try
            {
                MainActivity._Client.RemoveVideoCallback(_VideoCallback);
                MainActivity._Client.RemoveAudioCallback(_AudioCallback);
                MainActivity._Client.SetAudioEnable(_ch, false);
                MainActivity._Client.StopStream(_ch);
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            // Only stopping the playing channel clears _PlayingCH and the gesture target.
            if (_ch == _PlayingCH)
            {
                _PlayingCH = -1;
                OnRenderViewTouchListener.SetRender(null);
            }

            Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ViewHolder _holder = GetViewHolder(_ch);
                        Tools.Log.Print(2, "Stop Stream CH : " + _holder.CH);
                        _holder.btnPlay.setVisibility(View.VISIBLE);
                        _holder.TextResolution.setText("");
                    }
                    catch(Exception e)
                    {
                        Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            });
        }
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Sets the client's audio for a channel and updates that tile's speaker icon on the UI thread;
	 * the icon follows the requested value, not a value read back.
	 */
	public void SetAudio(final int _ch, final boolean _enable)
	{
		try
		{
			if ( MainActivity._Client == null  || _AudioCallback == null)
				return;

			MainActivity._Client.SetAudioEnable(_ch, _enable);

			Tools.Log.Print(2, "SetAudio CH : " + _ch + "/" + _enable);
			Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						ViewHolder _holder = GetViewHolder(_ch);

						if (_holder != null && _holder.btnAudio!= null)
							_holder.btnAudio.setImageResource(_enable ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Called when the stream is probed: polls battery, raises the buffer to 2 MB (2048*1024 =
	 * 2,097,152 bytes), closes the waiting dialog and zeroes the size so the next frame sets the
	 * resolution.
	 */
	private void OnVideoChange(int channel, String codec, int w, int h)
	{
		try
		{
			Tools.Log.Print(2, "Video stream changing : " + w + "x" + h);
			GetBatteryStatus();
			MainActivity._Tunnel.SetBufferSize(2048 *1024);

			Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Tools.CloseWaitingDialog();
						ViewHolder _holder = GetViewHolder(_PlayingCH);
						_holder._VideoHeight = 0;
						_holder._VideoWidth = 0;

						LiveFragment.RefreshUI();
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Any audio format change turns audio off for the playing channel, so the user has to enable
	 * it again.
	 */
	private void OnAudioChange(String codec, int samplerate, int numChannel, int bits, int flags)
	{
		try
		{
			SetAudio(_PlayingCH, false);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Runs on the decoder callback thread for each bitmap frame; the target is the full-screen
	 * view or the playing tile. A width change updates the stored size and posts a one-time setup,
	 * and each frame then posts one draw unless an earlier draw is still pending.
	 */
	@SuppressLint("SetTextI18n")
	private void OnVideoFrame(int channel, long pts, final Bitmap b)
	{
		try
		{
			if (_PlayingCH < 0)
				return;
			
			final ViewHolder _holder = GetViewHolder(_PlayingCH);
			_PlayingRender = (_FullScreen) ? (MainActivity._renderFullScreen) : (_holder.ImageRender);

			if (_holder == null || _PlayingRender == null)
				return;

			if (_holder._VideoWidth != b.getWidth() && b.getWidth() > 0)
			{
				_holder._VideoWidth = b.getWidth();
				// Height is taken as 16:9 of the width, not read from the frame; e.g. a 1280-wide
				// frame gives 1280*9/16 = 720.
				_holder._VideoHeight = (_holder._VideoWidth * 9) / 16;
				//--------------------------
				Tools.CloseWaitingDialog();
				//--------------------------
				Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							ViewHolder _holder = GetViewHolder(_PlayingCH);
							_holder.TextResolution.setText(_holder._VideoWidth + "x" + _holder._VideoHeight);
							_holder.WaitingCircle.setVisibility(View.INVISIBLE);

							if (_PlayingRender != null)
							{
								// The pointer listener is installed here because the target can
								// change with full screen.
								touchListener(_PlayingRender);
								_PlayingRender.setImageBitmap(b);
								_PlayingRender.requestLayout();

								Tools.Log.Print(2, "Set Video render size : " + _PlayingRender.getLayoutParams().width + "x" + _PlayingRender.getLayoutParams().height);
							}
						}
						catch(Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});
			}

			// Skip this frame while the previous one is still being drawn
			if (_Drawing == true)
				return;

			// Set before posting and cleared in finally, so even a failed draw lets later frames
			// through.
			_Drawing = true;

			Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (_PlayingRender == null)
							return;

						_PlayingRender.setImageBitmap(b);

					    if(getOutofrangeTimer != null)
                        {
                            getOutofrangeTimer.cancel();
                            getOutofrangeTimer = null;
                        }

						// Every 15 drawn frames a battery poll starts; dropped frames do not
						// count.
						videoframeCounter++;
						if(videoframeCounter == 15)
						{
							GetBatteryStatus();
							videoframeCounter = 0;
						}

						videoframeCounter2++;
						if(videoframeCounter2 != 5)
						{
							// In debugger mode, connection statistics are painted onto the frame
							// bitmap in red, one line per 48-px row, starting at y = 10 + 2*48 =
							// 106.
							if (DatabaseManager._SystemInfo._IsDebuggerMode == true && MainActivity._Tunnel != null)
							{
								final Canvas canvas = new Canvas(b);
								final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

								_paint.setColor(Color.RED);
								_paint.setTextSize(48);
								canvas.drawText("[Debug Mode]", 5, 10 + (_paint.getTextSize() * 2), _paint);
								canvas.drawText("Connect Mode : " + MainActivity._Tunnel.GetSessionMode(), 5, 10 + (_paint.getTextSize() * 3), _paint);
								canvas.drawText("FPS : " + MainActivity._Tunnel.GetFPS(), 5, 10 + (_paint.getTextSize() * 4), _paint);
								canvas.drawText("Lost : " + MainActivity._Tunnel.GetFailFPS(), 5, 10 + (_paint.getTextSize() * 5), _paint);
								canvas.drawText("Bps : " + MainActivity._Tunnel.GetBPS(), 5, 10 + (_paint.getTextSize() * 6), _paint);
								canvas.drawText("Video PTS : " + pts, 5, 10 + (_paint.getTextSize() * 7), _paint);
								canvas.drawText("OnLineNumber : " + MainActivity._Tunnel.GetOnLineUserCount(), 5, 10 + (_paint.getTextSize() * 8), _paint);
							}
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
					finally
					{
						_Drawing = false;
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Raw audio frames are accepted and dropped.
	 */
	private void OnAudioFrame(long pts, byte[] data)
	{
	}

	/**
	 * Bridges the client's decoder to this fragment; _LiveFragment is set in StartStream, and
	 * until then callbacks do nothing. Only bitmap frames are passed on, and true is returned for
	 * every frame.
	 */
	@SuppressWarnings("unused")
	private class VideoCallback extends AbstractObject.IVideoDataCallback
	{
		private LiveFragment _LiveFragment = null;

		@Override
		protected void OnProbeVideo(int channel, String codec, int width, int height)
		{
			try
			{
				if (_LiveFragment != null)
					_LiveFragment.OnVideoChange(channel, codec, width, height);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}

		@Override
		protected boolean OnDecodedData(int channel, int type, Object data, int no, long pts)
		{
			try
			{
				if (_LiveFragment != null)
				{
					if (type == MetaClient.Client.FRAME_TYPE_BITMAP)
						_LiveFragment.OnVideoFrame(channel, pts, (Bitmap)data);
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}

			return true;
		}
	};

	/**
	 * Forwards audio probes and raw audio to the fragment while _LiveFragment is set, and returns
	 * true for each buffer.
	 */
	@SuppressWarnings("unused")
	private class AudioCallback extends AbstractObject.IAudioDataCallback
	{
		private LiveFragment _LiveFragment = null;

		@Override
		protected void OnProbeAudio(int channel, String codec, int samplerate, int channels, int bits, int flags)
		{
			try
			{
				if (_LiveFragment != null)
					_LiveFragment.OnAudioChange(codec, samplerate, channels, bits, flags);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int channel, int no, Object data, int type, long pts)
		{
			try
			{
				if (_LiveFragment != null)
					_LiveFragment.OnAudioFrame(pts, (byte[])data);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}

			return true;
		}
	};
	/**
	 * Enables or disables each control of the channel's tile according to the tunnel's connection
	 * state for that channel, on the UI thread; a channel without a holder throws inside the
	 * runnable, where it is only logged.
	 */
	public void EnabledUIControl(final int _Index)
	{
		try
        {
            if (this.getActivity() == null)
                return;

            Tools.runOnUiThreadSafe(_this.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (MainActivity._Tunnel == null)
							return;

						boolean _connected = MainActivity._Tunnel.IsConnected(_Index);
						Tools.Log.Print(2, "_CameraListView _connected :" + _connected);

						GetViewHolder(_Index).ChannelView.setEnabled(_connected);
						GetViewHolder(_Index).layoutRender.setEnabled(_connected);
						GetViewHolder(_Index).ImageRender.setEnabled(_connected);
						GetViewHolder(_Index).btnPlay.setEnabled(_connected);
						GetViewHolder(_Index).btnAudio.setEnabled(_connected);
						GetViewHolder(_Index).btnEvent.setEnabled(_connected);
						GetViewHolder(_Index).btnArmed.setEnabled(_connected);
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Cancels the timeout check, stops the tunnel stream for the playing channel and puts the
	 * buffer back to 512 KB, the size StartStream begins with.
	 */
	@Override
	public void onDestroyView()
	{
		try
		{
			super.onDestroyView();
			StopCameraTimeOutTask();

			if (MainActivity._Tunnel != null)
			{
				MainActivity._Tunnel.StopStream(_PlayingCH);	
				MainActivity._Tunnel.SetBufferSize(512 * 1024);
			}

			Tools.Log.Print(2, "onDestroyView");
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
}
