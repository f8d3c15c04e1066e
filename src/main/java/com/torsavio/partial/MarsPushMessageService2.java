package com.torsavio.partial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torsavio.cloud.Tools;

/**
 * Base of the app's push message service. Each start carries one push message in its extras: the
 * service sets _Parent to itself and hands the message to the static onCustomMessage( Intent ) of
 * the handler class named in the constructor, then stops.
 */
public class MarsPushMessageService2 extends Service
{
	/** The running push service, the Context that notifications are posted with. */
	public static Context _Parent = null;

	private final String _HandlerClassName;

	/**
	 * @param handlerClassName class declaring the static onCustomMessage( Intent )
	 * @param activity the activity the notifications open; the handler passes it with each notification
	 */
	public MarsPushMessageService2( String handlerClassName, Class<?> activity )
	{
		super();
		_HandlerClassName = handlerClassName;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		try
		{
			_Parent = this;
			if( intent != null )
				Class.forName( _HandlerClassName, true, getClass().getClassLoader() ).getMethod( "onCustomMessage", Intent.class ).invoke( null, intent );
		}
		catch( Exception e ) { Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() ); }
		stopSelf( startId );
		return START_NOT_STICKY;
	}
}
