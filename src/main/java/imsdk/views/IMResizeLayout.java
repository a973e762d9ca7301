package imsdk.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the chat layout. It reports its size changes, from which the chat views learn the soft
 * keyboard's height, and changes of the system font size.
 */
public class IMResizeLayout extends LinearLayout {

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);

        void OnFontSizeChanged();
    }

    private OnResizeListener listener;
    private float fontScale;

    public IMResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The starting scale, so a later configuration change can tell whether the font size
        // changed.
        fontScale = getResources().getConfiguration().fontScale;
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.OnResize(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes also arrive for rotation and other settings; only a different font
        // scale is reported.
        if (listener != null && newConfig.fontScale != fontScale) {
            listener.OnFontSizeChanged();
        }
        // Stored even without a listener, so the next comparison is against the current scale.
        fontScale = newConfig.fontScale;
    }
}
