/*
 * Turns the device records in DatabaseManager into list rows, asking the database for the count
 * and the items on each call instead of caching them. getView inflates a row once with a
 * ViewHolder tag, then on every bind writes the device's connection status onto its record and
 * marks the row of MainActivity's current device as selected. Tapping a row opens
 * EditDeviceActivity for that UID. Tapping Select switches MainActivity to the device on a
 * background thread and closes the hosting activity.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

public class DeviceListAdapter
        extends BaseAdapter {
    /**
     * Hosting activity, used for inflating rows, reading strings and launching or finishing
     * screens.
     */
    private Activity _Parent = null;
    private LayoutInflater _Inflater = null;
    /**
     * Set true for the span of getView and cleared in its finally block, which also runs on early
     * returns and exceptions.
     */
    private boolean _IsUpdating = false;

    public DeviceListAdapter(Activity parent) {
        try {
            _Parent = parent;
            _Inflater = LayoutInflater.from(_Parent);
            _IsUpdating = false;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public int getCount() {
        try {
            // Read live on every call, so the list length follows the database; an exception
            // yields 0 rows.
            return DatabaseManager.DataCount();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            return DatabaseManager.Get(position);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves with its row when records shift.
        return position;
    }

    /**
     * Per-row view cache stored as the row's tag, so rebinding skips findViewById.
     */
    public final class ViewHolder {
        public TextView txtName = null;
        public TextView txtUID = null;
        public Button btnConnect = null;
        public ImageButton btnInfo = null;
        public boolean Selected = false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        try {
            _IsUpdating = true;
            // Guards against the database shrinking between getCount and drawing the row: a row
            // at hand is returned as it stands, else a new one is made and returned unbound.
            if (position >= getCount() && convertView != null) return convertView;
            if (convertView == null) {
                convertView = _Inflater.inflate(R.layout.view_device_list_item, null);

                ViewHolder holder = new ViewHolder();
                holder.txtName = (TextView) convertView.findViewById(R.id.deviceName);
                holder.txtUID = (TextView) convertView.findViewById(R.id.deviceUid);
                holder.btnConnect = (Button) convertView.findViewById(R.id.connectButton);
                holder.btnInfo = (ImageButton) convertView.findViewById(R.id.imageButton);
                // Shared by the info button and the whole row; it reads the clicked view's tag as
                // the ViewHolder, which is the tag set on the row, then takes the DeviceInfo from
                // the holder's info button.
                View.OnClickListener clickInfoEdit = new View.OnClickListener() {
                    @Override
                    public void onClick(View vi) {
                        try {
                            final ViewHolder viewHolder = (ViewHolder) vi.getTag();
                            DeviceInfo info = (DeviceInfo) (viewHolder.btnInfo.getTag());
                            if (info != null) {
                                EditDeviceActivity.UID = info.UID;
                                _Parent.startActivity(new Intent(_Parent, EditDeviceActivity.class));
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                };
                // The info button starts invisible and nothing in this class shows it, so editing
                // is reached by tapping the row.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.btnInfo.setOnClickListener(clickInfoEdit);
                holder.btnConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once to block repeated taps; it is enabled again only when
                        // the row is rebound to a device that is not the current one.
                        v.setEnabled(false);  //disable button
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The button's DeviceInfo tag is read when the thread runs, so
                                    // it is whatever record the row was last bound to.
                                    DeviceInfo info = (DeviceInfo) v.getTag();
                                    if (info != null) {
                                        Tools.ShowWaitingDialog(_Parent, "", _Parent.getString(R.string.loading));
                                        //處理完成前禁止點擊選單
                                        CameraSet.Finish();
                                        // CameraSet.Finish runs before MainActivity is given the
                                        // new device, and the list screen is finished last.
                                        MainActivity._this.SetCurrentDevice(info);
                                        _Parent.finish();
                                    }
                                } catch (Exception ex) {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                                    }.getClass());
                                }
                            }
                        }).start();
                    }
                });
                convertView.setOnClickListener(clickInfoEdit);
                convertView.setTag(holder);
            }
            // Fetched by position from the database; a null record leaves the row returned without
            // binding.
            DeviceInfo info = (DeviceInfo) DatabaseManager.Get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (info != null && holder != null) {
                // selected is true when this row is the current device; its button then reads
                // Selected and is disabled.
                boolean selected = MainActivity._Device == null ? false : info.UID.equals(MainActivity._Device.UID);
                // The status is recomputed from the device's tunnel and channel on each bind and
                // stored on the record, so a device named "Door" shows as "Door / " followed by
                // that status.
                info.Status = MainActivity.GetConnectStatus(CameraSet.GetTunnel(info.UID), info.ChannelIndex);
                holder.txtName.setText(info.NickName + " / " + info.Status);
                holder.txtUID.setText(info.UID);
                holder.btnConnect.setText(selected ? _Parent.getString(R.string.txtSelected) : _Parent.getString(R.string.txtSelect));
                // The current device's button is disabled, so it cannot be selected again.
                holder.btnConnect.setEnabled(!selected);
                // Both buttons carry the record, so their listeners need no position lookup.
                holder.btnConnect.setTag(info);
                holder.btnInfo.setTag(info);
                return convertView;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
            return convertView;
        } finally {
            _IsUpdating = false;
        }
        // Reached when the device or the holder is null; the row is returned as it stands.
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            super.notifyDataSetChanged();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }
}
