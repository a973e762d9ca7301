package imsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners, used for the user photos of the chat rows.
 */
public class RoundedImageView extends ImageView {

    private int cornerRadius;
    /**
     * The path and rectangle are reused across draws, so onDraw allocates nothing.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Radius in pixels; 0 draws square corners. */
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            path.reset();
            // Rebuilt on every draw, since the view's size may have changed since the last one.
            rect.set(0, 0, getWidth(), getHeight());
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            // The clip must come before super.onDraw so the image itself is drawn inside the
            // rounded shape.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
