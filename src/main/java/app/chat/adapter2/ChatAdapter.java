/*
 * Supplies list rows for one team chat history, found by parsing the hex conversation id into a
 * long. getView inflates or reuses a row and reads messages in reverse key order. For incoming
 * messages it registers an observer so a notification on the message key rebinds the row, then it
 * calls bindItem. bindItem picks the left container for outgoing messages or the right one for
 * incoming, then hands that side's views to bindContent, which fills text, a voice length with
 * animation, or a scaled photo. The playing state is shared with AudioClickListener, and the image
 * limits are static, so all adapters share them.
 */
package app.chat.adapter2;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import app.emoticon.AppLog;
import app.emoticon.ResourceLookup;
import app.emoticon.ViewFinder;
import app.im.bridge.RecordSendHandler;
import app.image.ImageCache;
import app.image.ImageFile;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.views.IMGroupChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 适配器
 * 
 */
public final class ChatAdapter extends BaseAdapter {

    /**
     * These limits are static, so each constructor call with an Activity overwrites them for every
     * adapter instance.
     */
    private static int sMaxImageWidth = 200;
    private static int sMaxImageHeight = 200;

    private Context context;
    private LayoutInflater inflater;
    private EmoticonText emoticonText;

    /**
     * 是否显示名字
     */
    private boolean showName;
    /**
     * 是否显示头像
     */
    private boolean showAvatar;

    /**
     * 头像的圆角半径
     */
    private int cornerRadius;

    /**
     * msgID => position
     */
    private HashMap<Long, Integer> positionsByMessageId;

    // 聊天界面中用到的资源ID
    private ArrayList<Integer> viewIds;

    private android.view.View.OnClickListener clickListener;

    // 重发图标的事件监听器
    private android.view.View.OnClickListener resendListener;

    private android.view.View.OnClickListener itemClickListener;

    /**
     * 消息对应的会话
     */
    private TeamChatHistory conversation;
    private String conversationId;

    public ChatAdapter(Context context, EmoticonText emoticonText,
            ArrayList<Integer> ids, boolean showName, boolean showAvatar,
            int cornerRadius, IMGroupChatView.ActionEvent actionEvent, String conversationId) {
        // With a null context the method only logs, and every field keeps its default value.
        if (context == null) {
            EmoticonText.logError();
        } else {
            // Resize by Screen-Width

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The limit is half the display width, capped at 500. A 1080-wide screen gives
                // 540, which is capped to 500. A 720-wide screen gives 360. Width and height get
                // the same value, so images fit a square box.
                int resizeWidth = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                if (resizeWidth > 500)
                    resizeWidth = 500;

                sMaxImageWidth = resizeWidth;
                sMaxImageHeight = resizeWidth;
            }

            this.context = context;
            inflater = LayoutInflater.from(context);
            this.emoticonText = emoticonText;
            this.showName = showName;
            this.showAvatar = showAvatar;
            this.cornerRadius = cornerRadius;
            this.viewIds = ids;

            this.actionEvent = actionEvent;
            this.conversationId = conversationId;
            // The position map is created only when the history exists.
            this.conversation = HistoryManager.getInstance().getChatHistory(
                    CodecUtils.parseHexLong(this.conversationId));
            if (this.conversation == null) {
                EmoticonText.logError();
            } else {
                positionsByMessageId = new HashMap<Long, Integer>();
            }
        }
    }

    /**
     * Each side gets its own ratio, which is 1 when the side already fits or its limit is not
     * positive; the smaller ratio wins. For example, 800x400 with 200x200 limits gives min(0.5,
     * 0.25) = 0.25, so the image becomes 200x100.
     */
    private static float computeScale(int originWidth, int originHeight) {
        int maxWidth = sMaxImageWidth;
        int maxHeight = sMaxImageHeight;
        return Math.min(
                maxHeight > 0 && originHeight > maxHeight ? (float) maxHeight / originHeight : 1.0F,
                maxWidth > 0 && originWidth > maxWidth ? (float) maxWidth / originWidth : 1.0F);
    }

    private View.OnClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    /**
     * 这个主要用户未来的状态帧更新
     */
    final void bindItem(final int pos, final View convertView,
            final TeamMessage message) {
        // viewIds is indexed by position: 0 is the row layout, 1 to 5 are the time, system text
        // and left-side views, 11 to 18 are the right-side views, and 19 to 21 are the loading
        // view and the two containers. The list therefore needs at least 22 entries.
        final ImageView msgResend_l = (ImageView) ViewFinder.findViewCached(
                convertView, viewIds.get(4));
        final TextView textTime = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(1));
        final TextView textSystem = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(2));

        final ImageView userAvatar_l = (ImageView) ViewFinder.findViewCached(
                convertView, viewIds.get(3));
        final ImageView userAvatar_r = (ImageView) ViewFinder.findViewCached(
                convertView, viewIds.get(11));
        final ImageView msgResend_r = (ImageView) ViewFinder.findViewCached(
                convertView, viewIds.get(12));

        final TextView userName_l = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(5));
        final TextView userName_r = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(13));

        // 自己发的文本
        final TextView textContent_l = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(6));
        final TextView textContent_r = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(14));
        final View photoRoot_l = ViewFinder.findViewCached(convertView,
                viewIds.get(7));
        final View photoRoot_r = ViewFinder.findViewCached(convertView,
                viewIds.get(15));
        final TextView sendProgress_l = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(8));
        final TextView sendProgress_r = (TextView) ViewFinder.findViewCached(
                convertView, viewIds.get(16));
        View sendProgressBar_l = ViewFinder.findViewCached(convertView,
                viewIds.get(9));
        View sendProgressBar_r = ViewFinder.findViewCached(convertView,
                viewIds.get(17));
        final ImageView send_image_left = (ImageView) ViewFinder
                .findViewCached(convertView, viewIds.get(10));
        final ImageView send_image_right = (ImageView) ViewFinder
                .findViewCached(convertView, viewIds.get(18));
        final View container_left = ViewFinder.findViewCached(convertView,
                viewIds.get(20));
        final View container_right = ViewFinder.findViewCached(convertView,
                viewIds.get(21));

        // Rows are reused, so the time and system text are hidden first. Only a system message
        // makes the system text visible again.
        textSystem.setVisibility(View.GONE);

        textTime.setVisibility(View.GONE);
        // 系统提示消息
        if (message.type == TeamMessage.MessageType.System) {
            container_left.setVisibility(View.GONE);
            container_right.setVisibility(View.GONE);
            textSystem.setText(message.rawContent);
            textSystem.setVisibility(View.VISIBLE);
        } else {
            int errorCount = message.errorCount;

            // Outgoing messages use the left-side views and incoming messages use the right-side
            // views. The other container is hidden.
            if (message.outgoing) {
                container_right.setVisibility(View.GONE);
                container_left.setVisibility(View.VISIBLE);

                bindContent(pos, textContent_l, photoRoot_l, send_image_left,
                        sendProgress_l, sendProgressBar_l, msgResend_l,
                        message, errorCount, convertView);
            } else {
                container_left.setVisibility(View.GONE);
                container_right.setVisibility(View.VISIBLE);

                bindContent(pos, textContent_r, photoRoot_r, send_image_right,
                        sendProgress_r, sendProgressBar_r, msgResend_r,
                        message, errorCount, convertView);
            }

            // Both name views are made visible, but only the one on the message's side gets the
            // sender id. The other one sits in the hidden container.
            if (showName) {
                userName_l.setVisibility(View.VISIBLE);
                userName_r.setVisibility(View.VISIBLE);

                final TextView nameTextView;
                if (message.outgoing) {
                    nameTextView = userName_l;
                } else {
                    nameTextView = userName_r;
                }

                nameTextView.setText(message.senderId);
            } else {
                userName_l.setVisibility(View.GONE);
                userName_r.setVisibility(View.GONE);
            }

            // 显示用户头像
            final ImageView userAvatar;
            if (message.outgoing) {
                userAvatar = userAvatar_l;
            } else {
                userAvatar = userAvatar_r;
            }
            // Only the avatar on the message's side is shown or hidden here. The corner radius is
            // applied only when the view is a RoundedImageView.
            if (showAvatar) {
                userAvatar.setVisibility(View.VISIBLE);
                if (userAvatar instanceof RoundedImageView) {
                    ((RoundedImageView) userAvatar)
                            .setCornerRadius(cornerRadius);
                }
            } else {
                userAvatar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same state codes as bindContent. With 1 it shows "100%" and the progress bar.
     * With -1 it hides the progress, shows the resend icon and tags it with the row position for
     * the shared resend listener. With 0 it hides the progress. Any other value changes nothing.
     */
    private void updateSendState(final int pos, final TextView sendProgress,
            int errorCount, final View sendProgressBar,
            final ImageView mSendErrorImg, int state, View loading_view) {
        if (state == 1) {
            sendProgress.setVisibility(View.VISIBLE);
            sendProgressBar.setVisibility(View.VISIBLE);
            sendProgress.setText("100" + "%");
        } else if (state == -1) {
            sendProgress.setVisibility(View.GONE);
            sendProgressBar.setVisibility(View.GONE);
            mSendErrorImg.setVisibility(View.VISIBLE);
            mSendErrorImg.setTag(Integer.valueOf(pos));
            mSendErrorImg.setImageResource(ResourceLookup.getResourceId(
                    context, "drawable", "btn_style_resend"));
            if (resendListener != null) {
                // 由宿主去重发
                mSendErrorImg.setOnClickListener(resendListener);
            }
            loading_view.setVisibility(View.INVISIBLE);
        } else if (state == 0) {
            sendProgress.setVisibility(View.GONE);
            sendProgressBar.setVisibility(View.GONE);
        }
    }

    private void bindContent(final int pos, final TextView textContent,
            final View photoRoot, final ImageView mImage, final TextView sendProgress,
            final View sendProgressBar, final ImageView mSendErrorImg,
            final TeamMessage message, int errorCount, View convertView) {

        final String textString = message.rawContent;

        // clear view
        textContent.setOnTouchListener(null);
        textContent.setTag(null);
        textContent.setVisibility(View.GONE);
        textContent.setOnClickListener(null);
        photoRoot.setVisibility(View.GONE);
        mImage.setTag(null);
        mSendErrorImg.setTag(null);
        mSendErrorImg.setVisibility(View.INVISIBLE);
        mSendErrorImg.setOnClickListener(null);

        // The message's errorCount is treated as a state code: -1, 0 or 1, as the log line below
        // labels.
        final int state = errorCount;
        final View loading_view = ViewFinder.findViewCached(convertView,
                viewIds.get(19));
        loading_view.setVisibility(View.INVISIBLE);

        AppLog.log("=== state： (F -1 S 0 send 1)  ==" + state
                + "   position = " + pos + " type：" + message.type);

        // A state of -1 shows the resend icon. Its tag holds the position so the host listener can
        // tell which row was tapped.
        if (state == -1) {
            mSendErrorImg.setVisibility(View.VISIBLE);
            mSendErrorImg.setTag(Integer.valueOf(pos));
            mSendErrorImg.setImageResource(ResourceLookup.getResourceId(
                    context, "drawable", "btn_style_resend"));
            if (resendListener != null) {
                // 由宿主去重发
                mSendErrorImg.setOnClickListener(resendListener);
            }
            loading_view.setVisibility(View.INVISIBLE);
        } else if (state == 1 && !message.outgoing) {
            loading_view.setVisibility(View.VISIBLE);
        }

        final View contentView;
        final View audioView;
        // The content and audio views are looked up by resource name, from the left set for
        // outgoing messages and the right set for incoming ones.
        if (message.outgoing) {
            contentView = ViewFinder.findViewCached(convertView,
                    ResourceLookup.getResourceId(context, "id",
                            "left_content_p"));
            audioView = ViewFinder.findViewCached(convertView,
                    ResourceLookup.getResourceId(context, "id",
                            "chatting_item_left_audio"));
        } else {
            contentView = ViewFinder.findViewCached(convertView,
                    ResourceLookup.getResourceId(context, "id",
                            "right_content_p"));
            audioView = ViewFinder.findViewCached(convertView,
                    ResourceLookup.getResourceId(context, "id",
                            "chatting_item_right_audio"));
        }
        contentView.setOnClickListener(null);
        audioView.setVisibility(View.GONE);

        switch (message.type) {

        /**
         * Default
         */
        case Normal:
            // A null text still shows an empty, visible text view, but without the touch listener.
            if (textString != null) {
                emoticonText.setAnimatedText(textContent, textString, handler);
                textContent.setVisibility(View.VISIBLE);
                // Clears any compound drawables left on this reused view from an earlier binding.
                textContent.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
                textContent.setOnTouchListener(touchListener);
            } else {
                textContent.setText("");
                textContent.setVisibility(View.VISIBLE);
            }
            break;

        /**
         * 语音
         */
        case Audio:
            AppLog.log("=== id = " + pos + "  = " + message.getDuration());

            // For JSON content the length comes from durationInMilliSeconds and is shown in whole
            // seconds, truncated. For example, 4500 ms shows 4". On a JSONException the text view
            // stays hidden, as it was set to GONE above.
            if (message.hasJsonContent()) {
                try {
                    // 本地语音
                    JSONObject json = new JSONObject(message.rawContent);
                    int durationInMs = (Integer) json
                            .get("durationInMilliSeconds");
                    textContent.setVisibility(View.VISIBLE);
                    textContent.setText("");
                    // 计算多少秒
                    textContent.setText(String.valueOf(durationInMs / 1000)
                            + "\"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The duration is also treated as milliseconds, so 2999 shows 2".
                int duration = (int) message.getDuration();

                // 显示录音时间
                textContent.setVisibility(View.VISIBLE);
                textContent.setText("");
                textContent.setText(String.valueOf(duration / 1000) + "\"");
            }

            // 设置语音条动画
            audioView.setVisibility(View.VISIBLE);
            // The audio view's background must be an AnimationDrawable for this cast to work.
            AnimationDrawable animationDrawable = (AnimationDrawable) audioView
                    .getBackground();
            // playingPosition保存了当前播放动画的position
            // 如果playingPosition为-1说明当前没有一条语音在播放
            if (-1 != playingPosition && pos == playingPosition) {
                // 播放动画
                animationDrawable.start();
            } else {
                // 停止动画
                boolean isRunning = animationDrawable.isRunning();
                if (isRunning) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0); // 停止在第一张
                }
            }

            // 语音条目的点击事件
            final AudioClickListener audioClickListener = new AudioClickListener(
                    this, pos, animationDrawable, message);
            contentView.setOnClickListener(audioClickListener);
            textContent.setOnClickListener(audioClickListener);
            break;

        /**
         * 图像
         */
        case Photo:
            // The image file is fetched by the message's file id.
            final ImageFile photo = ImageCache.getInstance().getImageFile(
                    message.getFileId());

            photoRoot.setVisibility(View.VISIBLE);
            // While the bitmap is not loaded, the message id is mapped to this position and a
            // placeholder is shown at the full maximum size.
            if (photo.getBitmap() == null) {
                // 图片未加载
                AppLog.log("===", "=== null " + pos);
                positionsByMessageId.put(message.msgId, pos);
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage
                        .getLayoutParams();
                // 大小
                params.width = sMaxImageWidth;
                params.height = sMaxImageHeight;
                mImage.setLayoutParams(params);
                mImage.setImageResource(ResourceLookup.getResourceId(context,
                        "drawable", "imsdk_default"));
            } else {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage
                        .getLayoutParams();

                // Scale The Bitmap
                int width = photo.getBitmap().getWidth();
                int height = photo.getBitmap().getHeight();
                int maxWidth = sMaxImageWidth;
                int maxHeight = sMaxImageHeight;
                // This is the same rule as computeScale. For example, a 400x1000 bitmap with
                // 200x200 limits gives min(0.2, 0.5) = 0.2.
                float scale = Math.min(
                        maxHeight > 0 && height > maxHeight ? (float) maxHeight / height : 1.0F,
                        maxWidth > 0 && width > maxWidth ? (float) maxWidth / width : 1.0F);

                // The cast truncates, so 400 * 0.2 gives 80 and 1000 * 0.2 gives 200.
                params.width = (int) (width * scale);
                params.height = (int) (scale * height);

                AppLog.log(
                        "===",
                        "===" + pos + " photo.mBitmap 尺寸 ： 宽= "
                                + params.width + "  高=" + params.height);
                mImage.setLayoutParams(params);
                mImage.setImageBitmap(photo.getBitmap());

                // The loaded-photo branch applies the send-state codes again. This is the same
                // logic as updateSendState.
                if (state == 1) {
                    sendProgress.setVisibility(View.VISIBLE);
                    sendProgressBar.setVisibility(View.VISIBLE);
                    sendProgress.setText("100" + "%");
                } else if (state == -1) {
                    sendProgress.setVisibility(View.GONE);
                    sendProgressBar.setVisibility(View.GONE);
                    mSendErrorImg.setVisibility(View.VISIBLE);
                    mSendErrorImg.setTag(Integer.valueOf(pos));
                    mSendErrorImg
                            .setImageResource(ResourceLookup.getResourceId(
                                    context, "drawable", "btn_style_resend"));

                    if (resendListener != null) {
                        mSendErrorImg.setOnClickListener(resendListener);
                    }

                    loading_view.setVisibility(View.INVISIBLE);
                } else if (state == 0) {
                    sendProgress.setVisibility(View.GONE);
                    sendProgressBar.setVisibility(View.GONE);
                }
            }
            break;

        /**
         * 未知
         */
        default:
            // Any other message type only logs, and its text and photo stay hidden from the reset
            // above.
            EmoticonText.logError();
        }
    }

    /**
     * 设置圆角半径
     */
    public final void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    public final void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 设置模型对象
     * 
     * @param conversationId
     *            会话的ID
     */
    public final void setConversationId(String conversationId) {
        // An id that fails the check only logs, and the previous conversation stays in use.
        if (RecordSendHandler.checkGroupId(conversationId) == false) {
            EmoticonText.logError();
        } else {
            this.conversationId = conversationId;

            // 获取会话对象
            this.conversation = HistoryManager.getInstance().getChatHistory(
                    CodecUtils.parseHexLong(this.conversationId));
            // An existing position map is kept, so entries from the previous conversation stay in
            // it.
            if (this.conversation == null) {
                EmoticonText.logError();
            } else if (positionsByMessageId == null) {
                positionsByMessageId = new HashMap<Long, Integer>();
            }
        }
    }

    /**
     * 是否显示名字
     */
    public final void setShowName(boolean enable) {
        showName = enable;
    }

    /**
     * 重发图标的点击事件
     */
    public final void setResendListener(View.OnClickListener listener) {
        resendListener = listener;
    }

    /**
     * 显示头像
     */
    public final void setShowAvatar(boolean enable) {
        showAvatar = enable;
    }

    public final void setClickListener(View.OnClickListener clickListener) {
    }

    /**
     * Field initializers run before the constructor body, so this Handler is tied to the looper of
     * the thread that constructs the adapter. It is passed to setAnimatedText.
     */
    private Handler handler = new Handler();

    /**
     * The touch listener is built once and shared by every text row.
     */
    private View.OnTouchListener touchListener = new ItemTouchListener(this);

    /**
     * A value of -1 means no voice message is playing. AudioClickListener writes this field, and
     * bindContent reads it.
     */
    int playingPosition = -1;

    /**
     * This is the animation of the row currently playing, so a tap on another row can stop it.
     */
    AnimationDrawable playingDrawable;

    /** The update observer registered for the message each row view shows. */
    private HashMap<View, ItemUpdateObserver> observers = new HashMap<View, ItemUpdateObserver>();

    IMGroupChatView.ActionEvent actionEvent;

    @Override
    public final int getCount() {
        // The item count is the number of message keys in the history.
        return conversation.msgKeys.size();
    }

    @Override
    public final Object getItem(int position) {
        // The index is reversed. With 5 keys, position 0 reads index 4 and position 4 reads index
        // 0.
        return conversation.getMessage(conversation.msgKeys.size() - 1
                - position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than message identity.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView,
            final ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without a parent, from the layout id held in index 0 of viewIds.
            convertView = inflater.inflate(viewIds.get(0), null);
        }

        if (convertView == null) {
            EmoticonText.logError();
            convertView = null;
        } else {
            final TeamMessage message = conversation.getMessage(conversation.msgKeys
                    .size() - 1 - position);

            // Only incoming messages get an observer. The observer this view had for the message
            // it showed before and any earlier observer on the same key are removed first, so a
            // recycled view does not leave a stale observer that rebinds it with old data.
            NotificationCenter.getInstance().removeObserver(observers.remove(convertView));
            // Outgoing rows get no observer. The observer removed above is not replaced, so
            // notifications do not rebind these rows.
            if (!message.outgoing) {
                // 注册条目更新器
                final ItemUpdateObserver updateObserver = new ItemUpdateObserver(
                        this, message, position, convertView);
                NotificationCenter.getInstance().removeTopic(message.getKey());
                NotificationCenter.getInstance().addObserver(
                        message.getKey(), updateObserver);
                observers.put(convertView, updateObserver);
            }

            // Binding runs after the observer is set up, for both new and reused views.
            bindItem(position, convertView, message);
        }
        return convertView;
    }

}
