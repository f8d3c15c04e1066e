/*
 * A SeekBar that ignores touch. onTouchEvent always returns false, so dragging never moves the
 * thumb, and only code can change its progress.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar
{
      public MySeekBar(Context context)
 		{
 			super(context);
 		}
         public MySeekBar(Context context, AttributeSet attrs)
         {
                 // Passing seekBarStyle as the default style keeps the standard seek bar look when
                 // the bar is inflated from XML.
                 this(context, attrs, android.R.attr.seekBarStyle);
         }
         public MySeekBar(Context context, AttributeSet attrs, int defStyle)
         {
                 super(context, attrs, defStyle);
         }
         @Override
         public boolean onTouchEvent(MotionEvent event)
         {
                 // Returning false reports the touch as unhandled, so the bar never reacts to the
                 // user.
                 return false;
         }
}
