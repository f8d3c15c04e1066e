/*
 * Shows AlertEvent items as rows with a date line and a title line, inflating a fresh row view on
 * each call rather than reusing convertView.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class AlertListAdapter extends ArrayAdapter<AlertEvent> {
	private DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlertEvent alertEvent = getItem(position);
		String content = alertEvent.title + "";

		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_alert_report_list_item, parent, false);

		TextView target = (TextView) convertView.findViewById(R.id.alertEventCreateDatetime);
		// String concatenation turns a null eventTime into the text "null" and otherwise uses its
		// toString.
		target.setText(alertEvent.eventTime + "");

		target = (TextView) convertView.findViewById(R.id.alertEventTitle);
		target.setText(content);

		return convertView;
	}

	public AlertListAdapter(Context context, int resource, ArrayList alertEvents) {
		super(context, resource, alertEvents);

		// The formatter is set to UTC once, at construction.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
