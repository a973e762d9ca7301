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
    private final TeamMessage tag;
    /**
     * 位置
     */
    private final int position;
    /**
     * 条目视图
     */
    private final View view;

    private ChatAdapter api;

    ItemUpdateObserver(ChatAdapter api, TeamMessage tag, int position, View view) {
        this.api = api;
        this.tag = tag;
        this.position = position;
        this.view = view;
    }

    @Override
    public final void update(Observable arg0, Object arg1) {

        AppLog.log("", "=== " + tag.errorCount);
        // The row is rebound with the view and position captured when the observer was added. The
        // adapter removes this observer when it gives the view to another row.
        api.bindItem(position, view, tag);
    }

}
