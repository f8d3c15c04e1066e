package tw.com.synerix.eyeskyview;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's default TabHost shadow keeps tab indicators out of the TabWidget and never
 * switches fragments. This empty shadow replaces it, so the framework's own TabHost code runs.
 */
@Implements( TabHost.class )
public class RealTabHost extends ShadowViewGroup
{
    /** Replaces the default TabSpec shadow for the same reason. */
    @Implements( TabHost.TabSpec.class )
    public static class RealTabSpec
    {
    }
}
