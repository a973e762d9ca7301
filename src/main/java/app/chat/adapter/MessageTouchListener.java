package app.chat.adapter;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching a text row asks the chat view to redraw it; the touch itself goes on.
 */
final class MessageTouchListener implements View.OnTouchListener {

    private final ChatAdapter adapter;

    MessageTouchListener(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        adapter.actionEvent.updataUI(v);
        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false;
    }
}
