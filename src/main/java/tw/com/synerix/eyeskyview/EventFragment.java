package tw.com.synerix.eyeskyview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The video-files tab: the SD card recordings of one channel (_ChannelIndex) and one day
 * (selDayIndex, a cell of the strip of the last seven days, today last). A tap plays a recording.
 */
public class EventFragment extends Fragment
{
	private static final int DAY_COUNT = 7;

	/** Channel 0..3 to list; -1 (nothing chosen) lists channel 0. */
	public static int _ChannelIndex = -1;
	/** Day cell 0..6 of the strip; -1 (nothing chosen) selects today, the last cell. */
	public static int selDayIndex = -1;
	/** Kept while PlaybackActivity covers the tab, which reloads the day through it; cleared in onDestroy. */
	public static EventFragment _this = null;
	/** The selected day's cell. */
	public TextView tvView = null;

	private TextView _MonthText = null;
	private ListView _ListView = null;
	private final ArrayList<AlertEvent> _Events = new ArrayList<AlertEvent>();
	private AlertListAdapter _Adapter = null;
	/** Bumped by every load, so only the latest reply fills the list. */
	private int _LoadCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			_this = this;
			View view = inflater.inflate(R.layout.fragment_event, container, false);

			_MonthText = (TextView) view.findViewById(R.id.eventMonthText);
			_ListView = (ListView) view.findViewById(R.id.eventListView);
			_ListView.setEmptyView(view.findViewById(R.id.eventEmptyText));
			_Adapter = new AlertListAdapter(getActivity(), R.layout.view_alert_report_list_item, _Events);
			_ListView.setAdapter(_Adapter);
			_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					try
					{
						// PlaybackActivity reads the event from its static field.
						PlaybackActivity._CurrentEvent = _Events.get(position);
						startActivity(new Intent(getActivity(), PlaybackActivity.class));
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});

			LinearLayout dayLayout = (LinearLayout) view.findViewById(R.id.eventDayLayout);
			int selected = (selDayIndex >= 0 && selDayIndex < DAY_COUNT) ? selDayIndex : DAY_COUNT - 1;
			for (int i = 0; i < DAY_COUNT; i++)
			{
				TextView cell = new TextView(getActivity());
				cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 16, 0, 16);
				cell.setTag(i);
				cell.setText(CommonMethod.convertWeekDays(DayText(i)));
				cell.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetDay((TextView) v);
					}
				});
				dayLayout.addView(cell);
				if (i == selected)
					tvView = cell;
			}
			ShowSelectedDay();
			return view;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return null;
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			_this = this;
			LoadEvents();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Tab switches only reach onDestroyView; this is the fragment's end.
			if (_this == this)
				_this = null;
			super.onDestroy();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Selects the given day cell and lists its recordings again.
	 */
	public void resetDay(TextView view)
	{
		try
		{
			if (view != null)
				tvView = view;
			ShowSelectedDay();
			LoadEvents();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Lists the selected day again; callable from any thread.
	 */
	public static void Refresh()
	{
		try
		{
			final EventFragment fragment = _this;
			if (fragment == null)
				return;
			Tools.runOnUiThreadSafe(fragment.getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					fragment.resetDay(fragment.tvView);
				}
			});
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * The date of day cell index; the last cell is today.
	 */
	private static Calendar DayCalendar(int index)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, index - (DAY_COUNT - 1));
		return cal;
	}

	/**
	 * The date of day cell index as yyyy-MM-dd, the form CommonMethod reads.
	 */
	private static String DayText(int index)
	{
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(DayCalendar(index).getTime());
	}

	private static int GetChannel()
	{
		return _ChannelIndex >= 0 ? _ChannelIndex : 0;
	}

	private void ShowSelectedDay()
	{
		if (tvView == null)
			return;
		selDayIndex = (int) tvView.getTag();
		ViewGroup dayLayout = (ViewGroup) tvView.getParent();
		for (int i = 0; i < dayLayout.getChildCount(); i++)
		{
			TextView cell = (TextView) dayLayout.getChildAt(i);
			cell.setTextColor(cell == tvView ? Color.parseColor("#33CCFF") : Color.GRAY);
		}
		if (_MonthText != null)
			_MonthText.setText(CommonMethod.convertWeekDaysMouth(DayText(selDayIndex)) + "   CH " + (GetChannel() + 1));
	}

	/**
	 * Asks the device for the recordings of the channel between 00:00:00 and 23:59:59 of the
	 * selected day (device-local time) on a worker thread and shows them newest first.
	 */
	private void LoadEvents()
	{
		try
		{
			if (getActivity() == null || tvView == null)
				return;

			final int load = ++_LoadCount;
			final int ch = GetChannel();
			final Calendar day = DayCalendar((int) tvView.getTag());
			final ArrayList<AlertEvent> events = new ArrayList<AlertEvent>();

			new Tools.SafeThread(getActivity(), new Object() {}.getClass().getName())
			{
				@Override
				public void Processor()
				{
					P2PTunnel tunnel = MainActivity._Tunnel;
					if (tunnel == null)
						return;

					P2PCommand.STimeDay start = MakeTime(day, 0, 0, 0);
					P2PCommand.STimeDay end = MakeTime(day, 23, 59, 59);
					JSONArray list = tunnel.GetEventList(ch, start, end, 3000);
					if (list == null)
						return;

					for (int i = 0; i < list.length(); i++)
					{
						JSONObject item = list.optJSONObject(i);
						if (item == null)
							continue;
						AlertEvent event = new AlertEvent();
						event.eventTime = new P2PCommand.STimeDay();
						event.eventTime.year = item.optInt("year");
						event.eventTime.month = item.optInt("month");
						event.eventTime.day = item.optInt("day");
						event.eventTime.wday = item.optInt("wday");
						event.eventTime.hour = item.optInt("hour");
						event.eventTime.minute = item.optInt("minute");
						event.eventTime.second = item.optInt("second");
						event.event = item.optInt("event");
						event.title = AlertEvent.GetEventDescription(event.event);
						event.channel = ch;
						event.channelDisplay = ch + 1;
						events.add(event);
					}

					Collections.sort(events, new Comparator<AlertEvent>()
					{
						@Override
						public int compare(AlertEvent a, AlertEvent b)
						{
							return Long.compare(b.eventTime.getTimeInMillis(true), a.eventTime.getTimeInMillis(true));
						}
					});
				}

				@Override
				public void PostProcessorUI()
				{
					// A later load (another day, a delete) supersedes this one.
					if (load != _LoadCount)
						return;
					_Events.clear();
					_Events.addAll(events);
					if (_Adapter != null)
						_Adapter.notifyDataSetChanged();
				}
			}.start();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private static P2PCommand.STimeDay MakeTime(Calendar day, int hour, int minute, int second)
	{
		P2PCommand.STimeDay time = new P2PCommand.STimeDay();
		time.year = day.get(Calendar.YEAR);
		time.month = day.get(Calendar.MONTH) + 1;
		time.day = day.get(Calendar.DAY_OF_MONTH);
		time.wday = day.get(Calendar.DAY_OF_WEEK) - 1;
		time.hour = hour;
		time.minute = minute;
		time.second = second;
		return time;
	}
}
