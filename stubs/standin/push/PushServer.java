// Stand-in for the push server, which can't be had here.
package standin.push;

import android.content.Context;
import android.content.Intent;

import com.torsavio.cloud.Tools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tw.com.synerix.eyeskyview.AlertEvent;

/**
 * Stand-in for the push server (the real one can't be had here), in-process. It keeps the phone's
 * registration and, per UID, the subscription with its interval in seconds (0 every event, -1 off).
 * A camera event reaches the phone as a push message broadcast to the app's push receiver, at most
 * once per interval.
 */
public class PushServer
{
	/** Action of the push messages; the app's push receiver listens for it. */
	public static final String ACTION_PUSH = "com.u.eyeskyview.PUSH";

	private static class Subscription
	{
		String Name;
		int Interval;
		long LastAlert = -1;
	}

	private static Context _Phone = null;
	private static String _Token = null;
	private static final Map<String, Subscription> _Subscriptions = new HashMap<>();

	/**
	 * Registers the phone (its app Context) and returns its new token. A new registration replaces
	 * the previous one and drops the subscriptions made under it.
	 */
	public static synchronized String Register( Context phone, String senderId, String packageName )
	{
		_Phone = phone;
		_Token = UUID.randomUUID().toString();
		_Subscriptions.clear();
		return _Token;
	}

	/** Subscribes uid for the phone holding token, or changes its name and interval. */
	public static synchronized boolean Subscribe( String token, String uid, String name, int interval )
	{
		if( _Token == null || !_Token.equals( token ) )
			return false;
		Subscription sub = _Subscriptions.get( uid );
		if( sub == null )
		{
			sub = new Subscription();
			_Subscriptions.put( uid, sub );
		}
		sub.Name = name;
		sub.Interval = interval;
		return true;
	}

	public static synchronized boolean Unsubscribe( String token, String uid )
	{
		if( _Token == null || !_Token.equals( token ) )
			return false;
		return _Subscriptions.remove( uid ) != null;
	}

	/** The interval uid is subscribed with, or null when it is not subscribed. */
	public static synchronized Integer Interval( String uid )
	{
		Subscription sub = _Subscriptions.get( uid );
		return sub == null ? null : sub.Interval;
	}

	/** A stand-in camera recorded an event: forward it to the subscribed phone as the interval allows. */
	public static void CameraEvent( String uid, int channel, int eventType, long timeMillis )
	{
		Context phone;
		String name;
		synchronized( PushServer.class )
		{
			Subscription sub = _Subscriptions.get( uid );
			if( sub == null || _Phone == null || sub.Interval < 0 )
				return;
			if( sub.Interval > 0 && sub.LastAlert >= 0 && timeMillis - sub.LastAlert < sub.Interval * 1000L )
				return;
			sub.LastAlert = timeMillis;
			phone = _Phone;
			name = sub.Name == null ? uid : sub.Name;
		}
		try
		{
			JSONObject message = new JSONObject();
			message.put( "uuid", uid );
			message.put( "name", name );
			message.put( "alert", AlertEvent.GetEventDescription( eventType ) + " (CH" + ( channel + 1 ) + ")" );
			message.put( "timestamp", String.valueOf( timeMillis ) );
			Intent intent = new Intent( ACTION_PUSH );
			intent.setPackage( phone.getPackageName() );
			intent.putExtra( "message", message.toString() );
			phone.sendBroadcast( intent );
		}
		catch( Exception e ) { Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() ); }
	}
}
