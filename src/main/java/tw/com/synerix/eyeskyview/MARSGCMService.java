/*
 * Turns incoming push intents into a system notification for the app. onCustomMessage gets uuid,
 * name, alert and timestamp either from separate extras or from a JSON string in the "message"
 * extra. It hands them to SendNotification only while MainActivity._this is null. Any exception is
 * logged and swallowed.
 */
package tw.com.synerix.eyeskyview;

import android.content.Intent;
import android.graphics.Color;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.MarsPushMessageService2;
import com.torsavio.partial.PushMessage;

import org.json.JSONObject;

public class MARSGCMService extends MarsPushMessageService2
{
	public MARSGCMService()
	{
		super(MARSGCMService.class.getName(), MainActivity.class);
		Tools.Log.Print(0, "MARSGCMService Create");
	}
	/**
	 * Passed unchanged to PushMessage.SendNotification as its notify type; it stays -1 unless
	 * other code assigns it.
	 */
	public static int _NotifyType = -1;

	public static void onCustomMessage(Intent intent)
	{
		try
		{
			if (intent.getExtras() == null)
				return;
			Tools.Log.Print(0, "MARSGCMService onMessage : " + intent.getExtras().toString());
			String message = null;
			String uuid = null;
			String name = null;
			String alert = null;
			String timestamp = null;
			message = intent.getStringExtra("message");
			// Once a "message" extra exists, the separate uuid/name/alert/timestamp extras are
			// never read, so the fields can only come from that message.
			if (message == null) uuid = intent.getStringExtra("uuid");
			if (message == null) name = intent.getStringExtra("name");
			if (message == null) alert = intent.getStringExtra("alert");
			if (message == null) timestamp = intent.getStringExtra("timestamp");
			if (uuid == null || alert == null)
			{
				// The payload may arrive as a JSON string in the "message" extra
				if (message != null && message.contains("{"))
				{
					try {
						JSONObject js = new JSONObject(message);
						// Falls back from "uid" to an empty string; an empty uuid later makes
						// SendNotification return early.
						uuid = js.optString("uuid", js.optString("uid", ""));
						name = js.optString("name", "");
						alert = js.optString("alert", "");
						timestamp = js.optString("timestamp", "");
					} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
				}
				// A plain-text message such as "hello" sets alert to "hello", but uuid stays null,
				// so the next check returns.
				if (message == null) return;
				if (alert == null) alert = message;
				if (uuid == null) return;
			}
			// A notification is posted only while MainActivity._this is null.
			if (MainActivity._this == null)
				SendNotification(uuid, name, alert, timestamp);
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
	}

	public static void SendNotification(String uuid, String name, String alert, String timestamp)
	{
		if (uuid == null || alert == null) return;
		try {
			// Empty strings, such as those left by missing JSON keys, also produce no
			// notification.
			if (uuid.length() <= 0 || alert.length() <= 0) return;
			// Long.parseLong throws on a null, empty or non-numeric timestamp; the catch below
			// then logs it, and no notification or level-2 log follows.
			PushMessage.SendNotification(_Parent, 0, name == null ? uuid : name, alert, Long.parseLong(timestamp), R.drawable.ic_small_launcher, Color.parseColor("#ff4500"), R.drawable.ic_launcher, uuid, _NotifyType, MainActivity.class);
			Tools.Log.Print(2, "MARSGCMService SendNotification : " + uuid + " -> " + alert + "; Time : " + timestamp);
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
	}

}
