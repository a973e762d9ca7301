package app.chat.adapter2;

import app.message.user.UserMessage;

import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * A BindObserver rebinds an existing message view when the observed message changes.
 */
final class BindObserver implements Observer {

    private UserChatAdapter adapter;


    /**
     * Holds the exact view and message from the moment of binding. The adapter removes this
     * observer when it gives the view to another message.
     */
    BindObserver(UserChatAdapter adapter, int position, View view, UserMessage message) {
        this.adapter = adapter;
        this.position = position;
        itemView = view;
        this.message = message;
    }

    /**
     * Rebind the observed message view
     */
    @Override
    public final void update(Observable observable, Object data) {
        adapter.bindView(position, itemView, message);
    }

    private final int position;
    private final View itemView;
    private final UserMessage message;
}
