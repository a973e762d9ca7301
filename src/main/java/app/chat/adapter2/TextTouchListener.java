package app.chat.adapter2;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching a text row closes the open input of the chat view; the touch itself goes on.
 */
final class TextTouchListener implements View.OnTouchListener {

    private final UserChatAdapter adapter;

    TextTouchListener(UserChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        adapter.actionEvent.hideAnyInput(v);
        return false;
    }
}
