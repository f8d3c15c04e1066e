/*
 * Fills the whole view with a dark blue and draws the app name centred at the view's midpoint.
 * When a version has been set, a smaller grey line goes below the name. Both paints are set up
 * once in the constructor; setVersion only stores the text and asks for a redraw.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash artwork: the app name in the middle and the version under it.
 */
public class Splash extends View {
    private final Paint _TitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _VersionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String _Version = "";

    public Splash(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text sizes are given in dp and turned into pixels by density, e.g. 32 becomes 96 px at
        // density 3.
        float density = getResources().getDisplayMetrics().density;
        _TitlePaint.setColor(Color.WHITE);
        _TitlePaint.setTextAlign(Paint.Align.CENTER);
        _TitlePaint.setTextSize(32 * density);
        _TitlePaint.setFakeBoldText(true);
        _VersionPaint.setColor(Color.LTGRAY);
        _VersionPaint.setTextAlign(Paint.Align.CENTER);
        _VersionPaint.setTextSize(16 * density);
    }

    /** The version shown, e.g. "2.31.7" drawn as "V2.31.7". */
    public void setVersion(String version) {
        // null is stored as "", which onDraw takes as no version line.
        _Version = version == null ? "" : version;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0x10, 0x20, 0x38));
        // With CENTER alignment x is the middle of the text, and y is its baseline, so the title
        // sits just above the centre line.
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawText(getContext().getString(R.string.app_name), x, y, _TitlePaint);
        // The version's baseline lies two version text sizes below the title's, e.g. 32 px lower
        // with 16 px text.
        if (_Version.length() > 0)
            canvas.drawText("V" + _Version, x, y + _VersionPaint.getTextSize() * 2, _VersionPaint);
    }
}
