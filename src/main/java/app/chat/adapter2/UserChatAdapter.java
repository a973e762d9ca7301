/*
 * Supplies chat rows for one session from the history that MessageHistoryManager returns, mapping
 * list position 0 to the last stored message. getView inflates or reuses a row, registers a
 * BindObserver with NotificationCenter for incoming messages so a change notification calls
 * bindView again for that same row, and then binds it. bindView picks the left or right column of
 * widgets by message direction and hands them to bindContent, which resets the recycled widgets
 * and fills in text, an audio duration or a scaled photo, plus the send-state controls. Audio
 * playback state is shared with UserAudioClickListener through playingPosition and
 * playingAnimation: the listener writes them and bindContent reads them to keep the running
 * animation on the playing row. Photo sizes are bounded by static limits that the constructor
 * derives from the screen width.
 */
package app.chat.adapter2;

import app.emoticon.ViewFinder;
import app.im.bridge.RecordSendHandler;

import app.storage.NotificationCenter;
import app.emoji.panel.EmoticonText;
import app.emoticon.AppLog;
import app.emoticon.ResourceLookup;
import app.image.ImageCache;
import app.image.ImageFile;
import app.message.user.UserMessage;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.UserChatMessageHistory;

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

import imsdk.views.IMChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserChatAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares both limits; each constructor that receives an
     * Activity overwrites them, and 200 holds only until that happens. computeScale and the photo
     * placeholder size both read them.
     */
    private static int imageMaxHeight = 200;
    private static int imageMaxWidth = 200;
    private int avatarRadius;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Passed to emoticonText.setAnimatedText each time a text row is bound.
     */
    private Handler handler = new Handler();
    private LayoutInflater inflater;
    /**
     * Attached to the resend button of failed messages; the button's tag holds the row position,
     * so one listener can serve every row.
     */
    private View.OnClickListener resendListener;
    private EmoticonText emoticonText;
    private boolean showAvatar;
    private boolean showSenderName;
    private View.OnClickListener sendListener;
    private String sessionId;
    /**
     * One shared instance, set only on text rows; bindContent clears it first, so audio and photo
     * rows in a recycled view end up without it.
     */
    private View.OnTouchListener touchListener = new TextTouchListener(this);
    /**
     * Resource ids indexed by role: index 0 is the row layout inflated in getView, and the rest
     * are widget ids that bindView and bindContent look up inside a row.
     */
    private ArrayList<Integer> viewIds;
    /**
     * Session history; items holds the messages in stored order, and getCount, getItem and getView
     * all index into it.
     */
    private UserChatMessageHistory messages;
    /**
     * Maps a message id to its row position; filled for photo messages whose bitmap is not yet in
     * ImageCache.
     */
    public HashMap<Long, Integer> messagePositions;
    IMChatView.ActionEvent actionEvent;


    public final void setAvatarRadius(int avatarRadius) {
        this.avatarRadius = avatarRadius;
    }


    /**
     * Returns one factor for both sides so the aspect ratio is kept, and never above 1, so small
     * images are not enlarged. Example with both limits at 250: an 800x400 bitmap gives widthScale
     * 0.3125 and heightScale 0.625, the minimum 0.3125 yields 250x125; a 100x80 bitmap keeps scale
     * 1. A limit of 0 or less disables that side's check.
     */
    private static float computeScale(int width, int height) {
        int maxWidth = imageMaxWidth;
        int maxHeight = imageMaxHeight;
        float widthScale = 1.0F;
        if (maxWidth > 0 && width > maxWidth)
            widthScale = (float) maxWidth / width;
        float heightScale = 1.0F;
        if (maxHeight > 0 && height > maxHeight)
            heightScale = (float) maxHeight / height;
        return Math.min(heightScale, widthScale);
    }


    private View.OnClickListener getClickListener() {
        return this.clickListener;
    }


    /**
     * Binds one message into a row in place, so it can run again on the same view when a
     * BindObserver fires; it relies on viewIds holding every index up to 21.
     */
    final void bindView(int position, View itemView,
                        UserMessage message) {

        TextView messageTime = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(1).intValue());
        TextView systemMessage = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(2).intValue());

        ImageView leftAvatar, rightAvatar, leftResend, rightResend, leftImage, rightImage;
        TextView leftName, leftText, leftPercent, rightName, rightText, rightPercent;

        View leftContent, rightContent, leftSending, rightSending, leftVoice, rightVoice;

        // Indices 3–10 are the left column and 11–18 the right column, in the same order: avatar,
        // resend, name, text, photo container, percent, sending, image.
        leftAvatar = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(3).intValue());
        leftResend = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(4).intValue());
        leftName = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(5).intValue());
        leftText = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(6).intValue());
        leftContent = ViewFinder.findViewCached(itemView,
                this.viewIds.get(7).intValue());
        leftPercent = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(8).intValue());
        leftSending = ViewFinder.findViewCached(itemView,
                this.viewIds.get(9).intValue());
        leftImage = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(10).intValue());
        rightAvatar = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(11).intValue());
        rightResend = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(12).intValue());
        rightName = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(13).intValue());
        rightText = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(14).intValue());
        rightContent = ViewFinder.findViewCached(itemView,
                this.viewIds.get(15).intValue());
        rightPercent = (TextView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(16).intValue());
        rightSending = ViewFinder.findViewCached(itemView,
                this.viewIds.get(17).intValue());
        rightImage = (ImageView) ViewFinder.findViewCached(itemView,
                this.viewIds.get(18).intValue());
        leftVoice = ViewFinder.findViewCached(itemView,
                this.viewIds.get(20).intValue());
        rightVoice = ViewFinder.findViewCached(itemView,
                this.viewIds.get(21).intValue());

        // The time text is always hidden here.
        systemMessage.setVisibility(View.GONE);
        messageTime.setVisibility(View.GONE);

        /* 系统消息 */
        if (message.type == UserMessage.MessageType.System) {
            leftVoice.setVisibility(View.GONE);
            rightVoice.setVisibility(View.GONE);

            systemMessage.setText(message.rawContent);

            systemMessage.setVisibility(View.VISIBLE);
            return;
        }

        // Passed unchanged to bindContent, which reads it as -1, 0 or 1.
        int state = message.state;
        ImageView avatar = leftAvatar;
        TextView senderName;

        // Outgoing messages use the left column widgets and incoming ones the right; avatar starts
        // as leftAvatar for this case.
        if (message.outgoing) {
            rightVoice.setVisibility(View.GONE);
            leftVoice.setVisibility(View.VISIBLE);

            // set content
            bindContent(position, leftText, leftContent, leftImage,
                    leftPercent, leftSending, leftResend, message, state,
                    itemView);
            senderName = leftName;

        } else {

            leftVoice.setVisibility(View.GONE);
            rightVoice.setVisibility(View.VISIBLE);
            // set content
            bindContent(position, rightText, rightContent, rightImage,
                    rightPercent, rightSending, rightResend, message, state,
                    itemView);
            avatar = rightAvatar;
            senderName = rightName;
        }

        /* 发送者 */
        if (this.showSenderName) {
            leftName.setVisibility(View.VISIBLE);
            rightName.setVisibility(View.VISIBLE);
            senderName.setText(message.senderId);
        } else {
            leftName.setVisibility(View.GONE);
            rightName.setVisibility(View.GONE);
        }

        /* 头像 */
        if (this.showAvatar) {
            avatar.setVisibility(View.VISIBLE);
            if (avatar instanceof RoundedImageView) {
                RoundedImageView avatarImage = (RoundedImageView) avatar;
                avatarImage.setCornerRadius(this.avatarRadius);
            }
        } else {
            avatar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示发送状态
     *
     * @param position         position
     * @param progressText     发送进度
     * @param progressContent  进度条父布局
     * @param imageResend      重发按钮
     * @param state            当前的状态
     * @param sending          转圈
     */
    private void updateSendProgress(int position, TextView progressText,
                                    int color, View progressContent, ImageView imageResend, int state,
                                    View sending) {

        if (state == 1) {

            progressText.setVisibility(View.VISIBLE);
            progressContent.setVisibility(View.VISIBLE);
            progressText.setText(100 + "%");

        } else if (state == -1) {

            progressText.setVisibility(View.GONE);
            progressContent.setVisibility(View.GONE);
            imageResend.setVisibility(View.VISIBLE);
            imageResend.setTag(Integer.valueOf(position));
            imageResend.setImageResource(ResourceLookup.getResourceId(this.context, "drawable", "btn_style_resend"));

            if (this.resendListener != null) {
                imageResend.setOnClickListener(this.resendListener);
            }
            sending.setVisibility(View.INVISIBLE);

        } else if (state == 0) {

            progressText.setVisibility(View.GONE);
            progressContent.setVisibility(View.GONE);

        }

    }

    /**
     * @param position          position
     * @param tvContent         文本
     * @param photoContent      图片的父布局
     * @param contentImage      图片
     * @param progressText      发送进度
     * @param progressContent   进度条父布局
     * @param imageResend       重发按钮
     * @param message           消息的实体类
     * @param state             现在消息的状态
     * @param item              列表元素的item
     */
    private void bindContent(int position, TextView tvContent, final View photoContent, ImageView contentImage,
                             TextView progressText,
                             View progressContent, ImageView imageResend,
                             UserMessage message, int state, final View item) {

        final String text = message.rawContent;

        // Rows are recycled, so every listener, tag and visibility a previous message may have set
        // is reset before this message's state is applied.
        tvContent.setOnTouchListener(null);
        tvContent.setTag(null);

        tvContent.setVisibility(View.GONE);

        tvContent.setOnClickListener(null);
        photoContent.setVisibility(View.GONE);
        contentImage.setTag(null);

        imageResend.setTag(null);
        // INVISIBLE rather than GONE, so the resend button keeps its layout space.
        imageResend.setVisibility(View.INVISIBLE);
        imageResend.setOnClickListener(null);

        // Index 19 is the sending spinner, hidden by default and shown below only for some states.
        View sending = ViewFinder.findViewCached(item, this.viewIds.get(19).intValue());
        sending.setVisibility(View.INVISIBLE);

        /* 发送消息的状态 */
        AppLog.log("=== state："  + " (F -1 S 0 send 1)  ==" + state +"   position = " + position + " type：" + message.type);

        // A failed state shows the resend button tagged with the row position, which
        // resendListener reads to know which message to resend.
        if (state == -1) {

            imageResend.setVisibility(View.VISIBLE);
            imageResend.setTag(Integer.valueOf(position));
            imageResend.setImageResource(ResourceLookup.getResourceId(this.context, "drawable", "btn_style_resend"));

            if (this.resendListener != null) {
                imageResend.setOnClickListener(this.resendListener);
            }
            sending.setVisibility(View.INVISIBLE);

        } else if (state == 1 && !message.outgoing) {

            // The spinner appears only for incoming messages in state 1; outgoing ones in state 1
            // keep it hidden.
            sending.setVisibility(View.VISIBLE);

        }

        final View audioContent;
        final View audioIcon;

        // Audio widgets are found by resource name rather than viewIds, and follow the same
        // left-for-outgoing, right-for-incoming split as bindView.
        if (message.outgoing) {
            audioContent = ViewFinder.findViewCached(item,ResourceLookup.getResourceId(this.context, "id", "left_content_p"));
            audioIcon = ViewFinder.findViewCached(item,ResourceLookup.getResourceId(this.context, "id","chatting_item_left_audio"));
        } else {
            audioContent = ViewFinder.findViewCached(item,ResourceLookup.getResourceId(this.context, "id", "right_content_p"));
            audioIcon = ViewFinder.findViewCached(item,ResourceLookup.getResourceId(this.context, "id", "chatting_item_right_audio"));
        }


        // Cleared for every type, so only audio rows end up with a click listener and visible icon
        // on these views.
        audioContent.setOnClickListener(null);
        audioIcon.setVisibility(View.GONE);


        /* 消息的类型 文本 图片 语音 */
        switch (message.type) {

            // Text rows return from inside the switch once the touch listener is set; a null text
            // still shows an empty text view.
            case Normal:
                if (text != null) {
                    emoticonText.setAnimatedText(tvContent, text, this.handler);
                    tvContent.setVisibility(View.VISIBLE);

                    tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    tvContent.setOnTouchListener(this.touchListener);
                    return;
                } else {
                    tvContent.setText("");
                    tvContent.setVisibility(View.VISIBLE);
                }

                break;

            case Audio:

                AppLog.log("=== id = " + position + "  = " +  message.getDuration());

                // Duration comes from the JSON field durationInMilliSeconds and is shown in whole
                // seconds, truncated by integer division: 4500 ms shows 4". If parsing throws
                // JSONException the text view stays hidden from the reset above.
                if (message.hasJsonContent()) {

                    JSONObject contentJson = null;
                    try {
                        contentJson = new JSONObject(message.rawContent);
                        int durInMS = (Integer) contentJson.get("durationInMilliSeconds");

                        tvContent.setVisibility(View.VISIBLE);
                        tvContent.setText("");
                        tvContent.setText(durInMS / 1000 + "\"");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same seconds conversion from getDuration, e.g. 12900 ms becomes 12".
                    int duration = (int) message.getDuration();
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText("");
                    tvContent.setText(duration / 1000 + "\"");
                }

                audioIcon.setVisibility(View.VISIBLE);
                // The audio icon's background must be an AnimationDrawable for this cast to
                // succeed.
                AnimationDrawable voiceAnimation = (AnimationDrawable) audioIcon.getBackground();
                // A recycled row keeps animating only if it now shows the playing position; any
                // other row stops its animation and resets to the first frame.
                if (-1 != playingPosition && position == playingPosition) {
                    voiceAnimation.start();
                } else {
                    if (voiceAnimation.isRunning()) {
                        // 停止播放动画
                        voiceAnimation.stop();
                        voiceAnimation.selectDrawable(0);
                    }
                }

                // A fresh listener per bind captures this row's position, animation and message;
                // it is set on both the bubble and the duration text so either one toggles
                // playback.
                UserAudioClickListener audioClickListener = new UserAudioClickListener(this, position,  voiceAnimation, message);
                audioContent.setOnClickListener(audioClickListener);
                tvContent.setOnClickListener(audioClickListener);
                break;

            case Photo:

                // The photo is looked up in ImageCache by the message's file id.
                ImageFile photo = ImageCache.getInstance().getImageFile(
                        message.getFileId());
                photoContent.setVisibility(View.VISIBLE);

                // With no bitmap yet, a placeholder fills the full maximum size and the message id
                // is mapped to this row position in messagePositions.
                if (photo.getBitmap() == null) {

                    this.messagePositions.put(Long.valueOf(message.msgId),
                            Integer.valueOf(position));

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();
                    layout.width = imageMaxWidth;
                    layout.height = imageMaxHeight;

                    contentImage.setLayoutParams(layout);
                    contentImage.setImageResource(ResourceLookup.getResourceId(this.context,
                            "drawable", "imsdk_default"));


                } else {

                    // With a bitmap, the image view is resized by computeScale before the bitmap
                    // is set, so the row height follows the scaled photo.
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();

                    int originWidth = photo.getBitmap().getWidth();
                    int originHeight = photo.getBitmap().getHeight();

                    float scale = computeScale(originWidth, originHeight);

                    layout.width = (int) (originWidth * scale);
                    layout.height = (int) (originHeight * scale);

                    AppLog.log("=== photo.mBitmap 尺寸 ： 宽= " + layout.width + "  高=" + layout.height );

                    contentImage.setLayoutParams(layout);
                    contentImage.setImageBitmap(photo.getBitmap());

                    /* 只有发送时才显示progress,progressContent */
                    if (state == 1) {

                        // Progress shows a fixed 100% here; no other percentage is written.
                        progressText.setVisibility(View.VISIBLE);
                        progressContent.setVisibility(View.VISIBLE);
                        progressText.setText(100 + "%");

                    } else if (state == -1) {

                        // A failed photo hides the progress overlay and shows the resend button,
                        // the same way as the general failed branch above.
                        progressText.setVisibility(View.GONE);
                        progressContent.setVisibility(View.GONE);
                        imageResend.setVisibility(View.VISIBLE);
                        imageResend.setTag(Integer.valueOf(position));
                        imageResend.setImageResource(ResourceLookup.getResourceId(this.context, "drawable", "btn_style_resend"));

                        if (this.resendListener != null) {
                            imageResend.setOnClickListener(this.resendListener);
                        }
                        sending.setVisibility(View.INVISIBLE);

                    } else if (state == 0) {

                        progressText.setVisibility(View.GONE);
                        progressContent.setVisibility(View.GONE);

                    }
                }

                break;

            default:
                // Any other message type is only logged, leaving every content view hidden from
                // the reset.
                EmoticonText.logError();
        }


    }


    /**
     * Expects a non-null context and a sessionId that MessageHistoryManager knows; otherwise it
     * returns early with the remaining fields unset.
     */
    public UserChatAdapter(Context context, EmoticonText emoticonText,
                          ArrayList<Integer> viewIds, boolean showSenderName,
                          boolean showAvatar, int avatarRadius,
                          IMChatView.ActionEvent actionEvent, String sessionId) {

        if (context == null) {
            EmoticonText.logError();
            return;
        }

        if (context instanceof Activity) {
            // 图片最大尺寸取屏幕宽度的一半，不超过500
            android.view.Display display = ((Activity) context)
                    .getWindowManager().getDefaultDisplay();

            // Half the screen width, capped at 500: a width of 720 gives 360, and 1080 gives 540,
            // capped to 500. A non-Activity context leaves the static limits unchanged.
            int maxSize = display.getWidth() / 2;
            if (maxSize > 500)
                maxSize = 500;
            imageMaxHeight = maxSize;
            imageMaxWidth = maxSize;
        }

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.emoticonText = emoticonText;

        this.showSenderName = showSenderName;
        this.showAvatar = showAvatar;
        this.avatarRadius = avatarRadius;
        this.viewIds = viewIds;
        this.actionEvent = actionEvent;
        this.sessionId = sessionId;


        messages = MessageHistoryManager.getInstance().getChatHistory(
                this.sessionId);

        // When no history exists, messagePositions is not created either.
        if (messages == null) {
            EmoticonText.logError();
            return;
        }

        messagePositions = new HashMap<Long,Integer>();

    }

    public final void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Rejects ids that fail RecordSendHandler.checkUserId and keeps the current session; otherwise
     * reloads the history and keeps any existing messagePositions entries.
     */
    public final void setSessionId(String sessionId) {
        if (!RecordSendHandler.checkUserId(sessionId)) {
            EmoticonText.logError();
        } else {
            this.sessionId = sessionId;
            this.messages = MessageHistoryManager.getInstance().getChatHistory(this.sessionId);
            if (this.messages == null)
                EmoticonText.logError();
            else if (messagePositions == null)
                messagePositions = new HashMap<Long,Integer>();
        }
    }

    public final void setLongClickListener(View.OnClickListener listener) {
    }

    public final void setResendListener(View.OnClickListener listener) {
        this.resendListener = listener;
    }

    public final void setShowAvatar(boolean avatar) {
        this.showAvatar = avatar;
    }

    public final void setShowSenderName(boolean senderName) {
        this.showSenderName = senderName;
    }

    @Override
    public final int getCount() {
        // Depends on messages having been loaded by the constructor or setSessionId.
        return messages.items.size();
    }

    @Override
    public final Object getItem(int position) {
        // This reverses the order: position 0 reads the last element of items.
        return messages.getMessage(messages.items.size() - 1 - position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, so ids do not follow a message when new items shift
        // positions.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // Inflated with no parent; convertView is reused as is, which bindView's full reset of the
        // row makes possible.
        if (convertView == null) {
            itemView = this.inflater.inflate(this.viewIds.get(0).intValue(), null);
        } else {
            itemView = convertView;
        }

        // With no view to bind, null is returned.
        if (itemView == null) {
            EmoticonText.logError();
            convertView = null;

        } else {

            // Same reversed index as getItem.
            UserMessage msg = messages.getMessage(messages.items.size() - 1 - position);
            // The observer of the message this row showed before and the old topic observers are
            // dropped before a new one is added, so a recycled row is not rebound by a message it
            // no longer shows.
            NotificationCenter.getInstance().removeObserver(observers.remove(itemView));
            // Only incoming messages get an observer; outgoing rows are bound once per getView
            // call.
            if (!msg.outgoing) {
                BindObserver observer = new BindObserver(this, position, itemView, msg);
                // Clearing the topic first leaves at most the newest observer per message key,
                // even when several recycled views have shown the same message.
                NotificationCenter.getInstance().removeTopic(msg.getKey());
                NotificationCenter.getInstance().addObserver(msg.getKey(), observer);
                // Stored by view so the next getView for this view can remove it.
                observers.put(itemView, observer);
            }

            // Binds right away; the observer only covers later notifications.
            bindView(position, itemView, msg);
            convertView = itemView;

        }

        return convertView;
    }
    /**
     * Animation of the row now playing, set and cleared by UserAudioClickListener so it can stop
     * one row's animation when another row starts.
     */
    AnimationDrawable playingAnimation;
    /** The bind observer registered for the message each row view shows. */
    private HashMap<View, BindObserver> observers = new HashMap<View, BindObserver>();
    /**
     * -1 means no audio is playing. It is compared against row positions in bindContent and
     * UserAudioClickListener.
     */
    int playingPosition = -1;
}
