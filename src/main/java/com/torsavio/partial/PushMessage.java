package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.torsavio.cloud.Tools;

/**
 * Posts push alerts as notifications.
 */
public class PushMessage
{
	private static final String CHANNEL_ID = "push_alerts";

	/**
	 * Posts a notification under the tag uuid (one per device, a newer alert replaces the older)
	 * whose tap opens activity.
	 *
	 * @param id notification id within the tag
	 * @param when time of the alert in milliseconds
	 * @param color accent colour (ARGB)
	 * @param defaults Notification.DEFAULT_* flags (-1 = all); channels decide this on API 26+
	 */
	public static void SendNotification( Context context, int id, String title, String text, long when, int smallIcon, int color, int largeIcon, String uuid, int defaults, Class<?> activity )
	{
		try
		{
			NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			Intent intent = new Intent( context, activity );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			PendingIntent pending = PendingIntent.getActivity( context, uuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

			Notification.Builder builder;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, context.getApplicationInfo().loadLabel( context.getPackageManager() ), NotificationManager.IMPORTANCE_HIGH ) );
				builder = new Notification.Builder( context, CHANNEL_ID );
			}
			else
				builder = new Notification.Builder( context ).setDefaults( defaults );

			builder.setSmallIcon( smallIcon )
					.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), largeIcon ) )
					.setColor( color )
					.setContentTitle( title )
					.setContentText( text )
					.setWhen( when )
					.setShowWhen( true )
					.setAutoCancel( true )
					.setContentIntent( pending );
			manager.notify( uuid, id, builder.build() );
			Tools.Log.Print( 2, "PushMessage SendNotification : " + uuid + " -> " + text );
		}
		catch( Exception e ) { Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() ); }
	}
}
