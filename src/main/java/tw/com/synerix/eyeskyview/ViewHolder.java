/*
 * Holds one row's TextView and CheckBox references, both null until assigned.
 */
package tw.com.synerix.eyeskyview;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
    public TextView tv = null;
    public CheckBox cb = null;
}
