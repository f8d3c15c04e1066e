/*
 * Holds one alert event's fields, with -1 and empty defaults, and maps event codes to display
 * text.
 */
package tw.com.synerix.eyeskyview;

import com.torsavio.cloud.P2PCommand;

public class AlertEvent {
	public String id = "";
	public String title = "";
	public P2PCommand.STimeDay eventTime = null;
	public long timeOffset = 0;
	public int channelDisplay = -1;
	public int channel = -1;
	public int event = -1;
	public int status = -1;
	public boolean hadPlayed = false;
	
	/**
	 * Codes 0 to 6, 16 and 17 have names; any other code, such as 7, returns "Unknow".
	 */
	public static String GetEventDescription(int event)
	{
		switch(event)
		{
			case 0:
				return "Normal";
			case 1:
				return "Motion Detect";
			case 2:
				return "Video Lost";
			case 3:
				return "IO Alarm";
			case 4:
				return "Motion Pass";
			case 5:
				return "Video Resume";
			case 6:
				return "IO Alarm Pass";
			case 16:
				return "Reboot";
			case 17:
				return "SDCard Fault";
		}
		
		return "Unknow";
	}
}
