package app.chat.adapter2;

import am.b.d.team.TeamMessage;
import app.emoticon.AppLog;

import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Item 的更新器
 * 
 */
final class ItemUpdateObserver implements Observer {

    /**
     * 消息
     */
    private final TeamMessage message;
    /**
     * 位置
     */
    private final int position;
    /**
     * 条目视图
     */
    private final View view;

    private ChatAdapter adapter;

    ItemUpdateObserver(ChatAdapter adapter, TeamMessage message, int position, View view) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;
        this.view = view;
    }

    @Override
    public final void update(Observable observable, Object data) {

        AppLog.log("", "=== " + message.errorCount);
        // The row is rebound with the view and position captured when the observer was added. The
        // adapter removes this observer when it gives the view to another row.
        adapter.bindItem(position, view, message);
    }

}
