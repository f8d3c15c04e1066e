/*
 * Reads a 56-byte weekly schedule through MainActivity._Tunnel, waiting up to 3000 ms. It unpacks
 * the bytes into the shared static MainActivity.weeklyarray and lists one row per day and slot, 56
 * rows in all. Each row's check box writes straight into weeklyarray, so the array is the only
 * state that is edited. The save item packs the array back in the same day-major order and sends
 * it, and the screen closes only when the device accepts. If no schedule arrives, the screen
 * closes before weeklyarray is replaced.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The device's weekly arm schedule: seven days (Sunday first) of eight three-hour slots, one
 * checked row per armed slot. It is read into MainActivity.weeklyarray and the menu's save sends
 * it back.
 */
public class WeeklyActivity extends AppCompatActivity
{
	private static final int DAYS = 7;
	private static final int SLOTS = 8;
	/**
	 * With 8 slots this is 3, so slot s covers hours 3s to 3s+3.
	 */
	private static final int SLOT_HOURS = 24 / SLOTS;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_weekly);

			Toolbar toolbar = (Toolbar) findViewById(R.id.weeklyToolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getString(R.string.title_activity_weekly) + " </font>"));
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			// Null when there is no tunnel; otherwise whatever GetWeeklySchedule returns within
			// 3000 ms, which may also be null.
			byte[] schedule = MainActivity._Tunnel == null ? null : MainActivity._Tunnel.GetWeeklySchedule(3000);
			// Nothing to edit without the device's schedule.
			if (schedule == null || schedule.length < DAYS * SLOTS)
			{
				// Without a tunnel the toast reports a disconnected device; with one it reports
				// that the command got no answer.
				Toast.makeText(this, getString(MainActivity._Tunnel == null ? R.string.tips_Device_Disconnect : R.string.tips_Not_Received_Command), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// Replaced on each open, so unsaved ticks from an earlier visit are dropped.
			MainActivity.weeklyarray = new byte[DAYS][SLOTS];
			ArrayList<WeekSets> blocks = new ArrayList<WeekSets>();
			for (int day = 0; day < DAYS; day++)
			{
				for (int slot = 0; slot < SLOTS; slot++)
				{
					// Byte index is day*8+slot, e.g. day 1 (Monday) slot 2 is byte 10.
					MainActivity.weeklyarray[day][slot] = schedule[day * SLOTS + slot];
					WeekSets block = new WeekSets();
					// The row keeps day, start hour and slot length as strings that the adapter
					// parses back; slot 2 gets tapMargin "6" and buttonHight "3".
					block.day = String.valueOf(day);
					block.tapMargin = String.valueOf(slot * SLOT_HOURS);
					block.buttonHight = String.valueOf(SLOT_HOURS);
					blocks.add(block);
				}
			}
			((ListView) findViewById(R.id.weeklyListView)).setAdapter(new SlotAdapter(this, blocks));
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					return true;
				case R.id.menu_item_list_device:
					SaveSchedule();
					return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends MainActivity.weeklyarray as 56 bytes, day by day; closes the screen once the device
	 * accepts it.
	 */
	private void SaveSchedule()
	{
		// The tunnel is read again at save time rather than kept from onCreate.
		if (MainActivity._Tunnel == null)
		{
			Toast.makeText(this, getString(R.string.tips_Device_Disconnect), Toast.LENGTH_SHORT).show();
			return;
		}
		// Packing mirrors the unpacking in onCreate: day d fills bytes d*8 to d*8+7.
		byte[] schedule = new byte[DAYS * SLOTS];
		for (int day = 0; day < DAYS; day++)
			System.arraycopy(MainActivity.weeklyarray[day], 0, schedule, day * SLOTS, SLOTS);
		// On failure the screen stays open and the edits stay in weeklyarray, so save can be
		// pressed again.
		if (MainActivity._Tunnel.SetWeeklySchedule(schedule, 3000))
			finish();
		else
			Toast.makeText(this, getString(R.string.tips_Not_Received_Command), Toast.LENGTH_SHORT).show();
	}

	/**
	 * One row per slot: the day and hours, and a check box for armed.
	 */
	private class SlotAdapter extends ArrayAdapter<WeekSets>
	{
		/**
		 * Index 0 of this array is unused and Sunday is at 1, hence the day + 1 below.
		 */
		private final String[] _DayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

		private SlotAdapter(Context context, ArrayList<WeekSets> blocks)
		{
			super(context, R.layout.view_weekly_item, blocks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// The listener is attached once per new view and finds its cell through the check box
			// tag, which is reset for every row shown, so a recycled view writes to the right
			// slot.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_weekly_item, parent, false);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.weeklyItemText);
				holder.cb = (CheckBox) convertView.findViewById(R.id.weeklyItemCheck);
				holder.cb.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						WeekSets block = (WeekSets) v.getTag();
						// Slot index is start hour / 3: tapMargin "6" gives slot 2. A tick stores
						// 1, an untick 0.
						MainActivity.weeklyarray[Integer.parseInt(block.day)][Integer.parseInt(block.tapMargin) / SLOT_HOURS] = (byte) (((CheckBox) v).isChecked() ? 1 : 0);
					}
				});
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			WeekSets block = getItem(position);
			int day = Integer.parseInt(block.day);
			int start = Integer.parseInt(block.tapMargin);
			// The last slot gives start 21 and end 24, shown as 21:00 - 24:00.
			int end = start + Integer.parseInt(block.buttonHight);
			// DateFormatSymbols counts Sunday as 1.
			holder.tv.setText(String.format(Locale.ENGLISH, "%s  %02d:00 - %02d:00", _DayNames[day + 1], start, end));
			holder.cb.setTag(block);
			// The tick comes from weeklyarray, not from the recycled view, and any nonzero byte
			// shows as armed.
			holder.cb.setChecked(MainActivity.weeklyarray[day][start / SLOT_HOURS] != 0);
			return convertView;
		}
	}
}
