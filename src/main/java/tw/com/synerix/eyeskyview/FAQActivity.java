/*
 * Shows the activity_faq layout and nothing else; an exception while building it is caught and
 * logged through Tools.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.os.Bundle;

import com.torsavio.cloud.Tools;

/**
 * The frequently asked questions, as one scrolling text.
 */
public class FAQActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_faq);
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }
}
