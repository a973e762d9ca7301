/*
 * Turns a list of chat messages of four possible classes into rows of one inflated layout for an
 * Android list. buildInfo reduces each message to a MessageInfo, and computeTimeFlags uses those
 * values to fill sbShowTime with a show-time flag for each position. getView finds the row's views
 * through the ids in resourceIds, picks the left or right side from isReceived, and passes that
 * side's views to bindContent. bindContent resets them, then shows text, photo, audio or video
 * according to the message's type and its entry in messageExtras. The setters only change fields,
 * so their effect appears on the next bind of each row.
 */
package app.chat.adapter;

import app.emoji.panel.EmoticonText;
import app.im.bridge.AudioPlayer;
import app.emoticon.ResourceLookup;
import app.emoticon.TimeFormatter;
import app.emoticon.ViewFinder;
import app.message.user.UserMessage;
import am.b.d.team.TeamMessage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.data.recentcontacts.IMUserChatMessage;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.views.IMBaseChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows come from getView's convertView, so every bind must reset any view state that an earlier
 * message may have set.
 */
public final class ChatAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is stored as given, so changes made to it through that reference show up
     * in getCount and getView.
     */
    private ArrayList<Object> messages;
    protected AudioPlayer audioPlayer;
    private LayoutInflater inflater;
    private ArrayList<Integer> resourceIds;
    private View.OnClickListener photoClickListener;
    private OnClickListener videoClickListener;
    private OnClickListener resendClickListener;
    /**
     * Keyed by the message object itself, giving per-message values such as width, height,
     * small_width, small_height, percent, uri and audio_duration.
     */
    private HashMap<Object, HashMap<String, Object>> messageExtras;
    private EmoticonText messageTextLoader;
    private boolean showName;
    private boolean showAvatar;
    private int cornerRadius;

    private View.OnClickListener contentClickListener;

    IMBaseChatView.ActionEvent actionEvent;

    AnimationDrawable audioAnimation;
    /**
     * Compared with a message's local file name in bindContent; a match keeps that row's audio
     * animation running.
     */
    Object playingAudioKey;


    /**
     * Position to flag telling whether a time header is shown above that row; filled by
     * computeTimeFlags.
     */
    private SparseBooleanArray sbShowTime;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter; it is passed to setAnimatedText.
     */
    private Handler handler = new Handler();

    /**
     * One listener shared by every text row; bindContent attaches it only to rows of the text
     * kind.
     */
    private OnTouchListener touchListener = new MessageTouchListener(this);

    /**
     * computeTimeFlags runs before the constructor returns, so the messages list must be non-null
     * and its elements readable by buildInfo.
     */
    public ChatAdapter(Context context, EmoticonText emoticonText,
                       ArrayList<Object> messages, ArrayList<Integer> ids, HashMap<Object, HashMap<String, Object>> extras,
                       boolean showName, boolean showAvatar, int cornerRadius, IMBaseChatView.ActionEvent actionEvent) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.messageTextLoader = emoticonText;
        this.showName = showName;
        this.showAvatar = showAvatar;
        this.cornerRadius = cornerRadius;
        resourceIds = ids;
        this.actionEvent = actionEvent;
        this.messageExtras = extras;
        sbShowTime = new SparseBooleanArray();
        computeTimeFlags();
    }

    /**
     * Holds the fields that getView and bindContent need from a message, whatever its class. Only
     * one of serverTime and clientTime is set per message; the other stays 0.
     */
    final class MessageInfo {

        private ChatAdapter adapter;
        
        // values of type for each supported message class
        private static final int USER_MESSAGE = 0;
        private static final int TEAM_MESSAGE = 1;
        private static final int USER_CHAT_MESSAGE = 2;
        private static final int GROUP_CHAT_MESSAGE = 3;

        public long serverTime;
        public long clientTime;
        public boolean isReceived;
        public String fromUserId;
        public int type;
        /**
         * bindContent reacts to -1 (resend button), 1 (progress) and 0 (progress hidden); for team
         * messages this value is errorCount.
         */
        public int state;
        public String text;
        public Object data;
        public String localFileName;

        private MessageInfo() {}

    }

   

    /**
     * Fills a MessageInfo from whichever of the four classes the object is. Any other object gives
     * a MessageInfo with default fields: time 0, isReceived false, null text. It is then drawn on
     * the right side as empty text.
     */
    private MessageInfo buildInfo(Object message) {

        MessageInfo info = new MessageInfo();
        if (message instanceof UserMessage) {
            UserMessage msg = (UserMessage) message;
            if (msg.outgoing) {
                info.serverTime = msg.sendTime;
            } else {
                info.clientTime = msg.localId;
            }
            info.text = msg.rawContent;
            // isReceived takes the outgoing flag, and that same flag chose serverTime above, so
            // the received side always pairs with serverTime and the other side with clientTime.
            info.isReceived = msg.outgoing;
            info.fromUserId = msg.senderId;
            info.state = msg.state;
            info.type = MessageInfo.USER_MESSAGE;
            info.data = msg.type;
            info.localFileName = msg.mLocalFileName;

        } else if (message instanceof TeamMessage) {
            TeamMessage msg = (TeamMessage) message;
            if (msg.outgoing) {
                info.serverTime = msg.sendTime;
            } else {
                info.clientTime = msg.localId;
            }
            info.text = msg.rawContent;
            info.isReceived = msg.outgoing;
            info.fromUserId = msg.senderId;
            info.state = msg.errorCount;
            info.type = MessageInfo.TEAM_MESSAGE;
            info.data = msg.type;
            info.localFileName = msg.mLocalFileName;
            
        } else if (message instanceof IMUserChatMessage) {
            // The two SDK branches leave data null, so bindContent finds both type variables null
            // and treats these messages as text.
            IMUserChatMessage msg = (IMUserChatMessage) message;
            if (msg.isReceivedMessage()) {
                info.serverTime = msg.getServerSendTime();
            } else {
                info.clientTime = msg.getClientSendTime();
            }
            info.text = msg.getText();

            info.isReceived = msg.isReceivedMessage();
            info.fromUserId = msg.getFromCustomUserID();
            info.state = msg.getState();
            info.type = MessageInfo.USER_CHAT_MESSAGE;
        } else if (message instanceof IMGroupChatMessage) {
            IMGroupChatMessage msg = (IMGroupChatMessage) message;
            if (msg.isReceivedMessage()) {
                info.serverTime = msg.getServerSendTime();
            } else {
                info.clientTime = msg.getClientSendTime();
            }

            info.text = msg.getText();

            info.isReceived = msg.isReceivedMessage();
            info.fromUserId = msg.getFromCustomUserID();
            info.state = msg.getStatus();
            info.type = MessageInfo.GROUP_CHAT_MESSAGE;
        }
        return info;
    }


    private OnClickListener getContentClickListener() {
        return contentClickListener;
    }
    
		/**
		 * Draws one side of a row: row is the whole item view, position indexes messages and
		 * messageExtras, and state comes from info.state.
		 */
		private void bindContent(int position, TextView messageView, View contentView, ImageView pictureView, TextView percentView, View progressView, ImageView resendView, MessageInfo msg, boolean received, int state, View row) {

    		String text = msg.text;
            UserMessage.MessageType type = null;
            TeamMessage.MessageType teamtype = null;
        	// Only the two app message classes carry a type in data. type and teamtype stay null
        	// for the others, which the text branch below catches.
        	switch (msg.type) {
            case MessageInfo.USER_MESSAGE:
                type = (UserMessage.MessageType) msg.data;
                break;
            case MessageInfo.TEAM_MESSAGE:
                teamtype = (TeamMessage.MessageType) msg.data;
                break;
            default:
                break;
        	}

    		// Clears tags, listeners and visibility left over from the message this recycled row
    		// last showed. Without it, an old resend button or photo could appear on a text row.
    		messageView.setOnTouchListener(null);
    		messageView.setTag(null);
    		messageView.setVisibility(View.GONE);
    		contentView.setVisibility(View.GONE);

    		pictureView.setTag(null);
    		resendView.setTag(null);
    		resendView.setVisibility(View.GONE);
    		resendView.setOnClickListener(null);
    		// Index 19 of resourceIds is the resend progress view, looked up in the whole row
    		// rather than passed in per side.
    		View resendProgress = ViewFinder.findViewCached(row, resourceIds.get(19));
    		resendProgress.setVisibility(View.GONE);

    		// The resend button's tag is the position, so resendClickListener can tell which
    		// message to resend.
    		if (state == -1) {
    			resendView.setVisibility(View.VISIBLE);
    			resendView.setTag(position);
    			resendView.setImageResource(ResourceLookup.getResourceId(context, "drawable", "btn_style_resend"));
    			resendView.setOnClickListener(resendClickListener);
    			resendProgress.setVisibility(View.GONE);
    		} else if (state == 1) {
    			if (!received) {
    				resendProgress.setVisibility(View.VISIBLE);
    			}
    		}

    		// These ids are looked up by resource name for the side in use. The click listener and
    		// icon are cleared so that only audio rows get them back.
    		View audioContent = null;
    		View audioIcon = null;
    		if (received) {
    			audioContent = ViewFinder.findViewCached(row, ResourceLookup.getResourceId(context, "id", "left_content_p"));
    			audioIcon = ViewFinder.findViewCached(row, ResourceLookup.getResourceId(context, "id", "chatting_item_left_audio"));
    		} else {
    			audioContent = ViewFinder.findViewCached(row, ResourceLookup.getResourceId(context, "id", "right_content_p"));
    			audioIcon = ViewFinder.findViewCached(row, ResourceLookup.getResourceId(context, "id", "chatting_item_right_audio"));
    		}
    		audioContent.setOnClickListener(null);
    		audioIcon.setVisibility(View.GONE);

    		// Text is the fallback kind: a Normal type, or no type at all as with the SDK
    		// messages.
    		if ((teamtype != null && teamtype.equals(TeamMessage.MessageType.Normal)) || (type != null && type.equals(UserMessage.MessageType.Normal))
    				||(teamtype == null && type == null)) {
    			if (text != null) {
    				messageTextLoader.setAnimatedText(messageView, text, handler);
    				messageView.setVisibility(View.VISIBLE);
    				messageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    				messageView.setOnTouchListener(touchListener);
    			} else {
    				messageView.setText("");
    				messageView.setVisibility(View.VISIBLE);
    			} 
    		} else if ((teamtype != null && teamtype.equals(TeamMessage.MessageType.Photo)) || (type != null && type.equals(UserMessage.MessageType.Photo))) {
    			// Extras are keyed by the message object itself; a missing entry (a photo from the
    			// history) makes map null, so the size and percent lookups fall to their catch
    			// blocks and the local file name is shown.
    			HashMap<String, Object> map = messageExtras.get(messages.get(position));

    			// scale stays 0 when any size lookup throws. The decode step below uses that 0 to
    			// pick full-size decoding.
    			float scale = 0;
    			try {
    				int originalWidth = (Integer) map.get("width");
    				int originalHeight = (Integer) map.get("height");
    				int maxWidth = (Integer) map.get("small_width");
    				int maxHeight = (Integer) map.get("small_height");

    				float scaleY = 1;
    				float scaleX = 1;
    				// Each limit applies only when it is positive and the image exceeds it.
    				// Example: 800x600 with limits 200x200 gives scaleY 0.333 and scaleX 0.25.
    				if (maxHeight > 0 && originalHeight > maxHeight) {
    					scaleY = (float) maxHeight / (float) originalHeight;
    				}
    				if (maxWidth > 0 && originalWidth > maxWidth) {
    					scaleX = (float) maxWidth / (float) originalWidth;
    				}
    				// The smaller factor fits both limits. From 0.25 the view becomes 200x150, and
    				// an image already within both limits keeps scale 1.
    				scale = Math.min(scaleY, scaleX);

    				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
    				layoutParams.width = (int) (scale * originalWidth);
    				layoutParams.height = (int) (scale * originalHeight);
    				pictureView.setLayoutParams(layoutParams);
    			} catch (Exception e) {
    			}
    			 
    			// At state 1 a missing or non-integer percent leaves progress at 0, which shows
    			// "0%".
    			if (state == 1) {
        	        percentView.setVisibility(View.VISIBLE);
        	        progressView.setVisibility(View.VISIBLE);
        			int progress = 0;
        			try {
        				progress = (Integer) map.get("percent");
        			} catch (Exception e) {
        			}
            	    percentView.setText(progress + "%");
                }  else if (state == -1) {
                	percentView.setVisibility(View.GONE);
                	progressView.setVisibility(View.GONE);
                	resendView.setVisibility(View.VISIBLE);
                	resendView.setTag(position);
            		resendView.setImageResource(ResourceLookup.getResourceId(context, "drawable", "btn_style_resend"));
                	resendView.setOnClickListener(resendClickListener); 
                	resendProgress.setVisibility(View.GONE);
                
                } else if (state == 0) {
                    percentView.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                }

    			// The stored uri is used first, then the message's local file name.
    			String uri = null;
    			if (map != null && map.get("uri") != null) {
    				uri = (String) map.get("uri");
    			} else {
    				uri = msg.localFileName;
    			}

    			try {
    				BitmapFactory.Options options = new BitmapFactory.Options();

    				// inSampleSize is (int)(1/scale): scale 0.25 gives 4, scale 1 gives 1. A scale of
    				// 0, left when the size lookup threw, decodes at full size.
    				options.inSampleSize = scale > 0 ? (int) (1.0f / scale) : 1;
    				// contentView's tag is set only when decoding does not throw, so it can keep
    				// null from an earlier failure.
    				pictureView.setImageBitmap(BitmapFactory.decodeFile(uri, options));
    				contentView.setTag(uri);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			contentView.setVisibility(View.VISIBLE);
    			pictureView.setTag(msg);
    			pictureView.setOnClickListener(photoClickListener);

    		} else if( (teamtype != null && teamtype.equals(TeamMessage.MessageType.Audio))|| (type != null && type.equals(UserMessage.MessageType.Audio))) {
    			// As with photos, map may be null here. The duration lookup then throws and the
    			// text stays empty.
    			HashMap<String, Object> map = messageExtras.get(messages.get(position));
    			final String path = msg.localFileName;
    			messageView.setVisibility(View.VISIBLE);
    			messageView.setText("");

    			try {
    				// The duration is in milliseconds, and integer division drops the remainder,
    				// so 3500 shows as 3".
    				int duration = (Integer) map.get("audio_duration");
    				messageView.setText((duration / 1000) + "\"");
    			} catch (Exception e) {
    			}
    			audioIcon.setVisibility(View.VISIBLE);
    			AnimationDrawable animation;
    			// The icon's background must be an AnimationDrawable, or this cast throws.
    			animation = (AnimationDrawable) audioIcon.getBackground();

    			// A recycled row that last showed the playing clip may still be animating.
    			// Stopping and selecting frame 0 returns it to its first frame for any other clip.
    			if (this.playingAudioKey != null && this.playingAudioKey.equals(path)) {
    				animation.start();
    			} else {
    				if (animation.isRunning()) {
    					animation.stop();
    					animation.selectDrawable(0);
    				}
    			}
    			// A new listener on each bind carries this row's path and animation, so a tap acts
    			// on the message now shown.
    			audioContent.setOnClickListener(new AudioClickListener(this, path, animation));
    		} else if((teamtype != null && teamtype.equals(TeamMessage.MessageType.Video))|| (type != null && type.equals(UserMessage.MessageType.Video))) {
    			// For video, the message text is taken as the clip reference.
    			String clip = msg.text;
    			pictureView.setVisibility(View.VISIBLE);
    			// The photo placeholder stands for the video; the clip reference travels in the view
    			// tag.
    			Drawable drawable = context.getResources().getDrawable(ResourceLookup.getResourceId(context, "drawable", "imsdk_default"));
    			pictureView.setImageDrawable(drawable);
    			pictureView.setTag(clip);
    			pictureView.setOnClickListener(videoClickListener);
    		}
           
    	}


    private OnClickListener getVideoClickListener() {
        return videoClickListener;
    }


    // a time header is shown on the first message, after a gap of over 5 minutes (times are in
    // seconds), or after 14 hidden ones
    private void computeTimeFlags() {
        // lastShownTime is the time of the last row that showed a header, not of the previous row.
        // A gap is measured from that header.
        Long lastShownTime = 0l;
        Object message;
        long time = 0;
        int hiddenCount = 0;
        // buildInfo is called once to pick the side and again to read the matching time. Every
        // flag is rewritten, so a repeat run is harmless.
        for (int i = 0; i < messages.size(); i++) {
            message = messages.get(i);
            if (buildInfo(message).isReceived) {
                time = buildInfo(message).serverTime;
            } else {
                time = buildInfo(message).clientTime;
            }

            if (i == 0) {
                sbShowTime.put(i, true);
                lastShownTime = time;
            } else if (time - lastShownTime > 5 * 60 || hiddenCount >= 14) {
                sbShowTime.put(i, true);
                lastShownTime = time;
                hiddenCount = 0;
            } else {
                sbShowTime.put(i, false);
                hiddenCount++;
            }
        }
    }

    public final void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public final void setContentClickListener(View.OnClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    public final void setShowName(boolean showName) {
        this.showName = showName;
    }

    public final void setVideoClickListener(OnClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    public final void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public final void setResendClickListener(OnClickListener resendClickListener) {
        this.resendClickListener = resendClickListener;
    }

    public final void setPhotoClickListener(View.OnClickListener photoClickListener) {
        this.photoClickListener = photoClickListener;
    }

    @Override
    public final int getCount() {
        return messages.size();
    }

    @Override
    public final Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The id is just the position, so it changes when messages move in the list.
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            // resourceIds holds the row layout at 0 and view ids at 1 to 21, with 19 also read by
            // bindContent, so the list must keep this order.
            view = inflater.inflate(resourceIds.get(0), null);
// 			将xml转为view对象
        } else {
            view = convertView;
        }
        // Each lookup goes through ViewFinder.findViewCached with the row as first argument. The
        // indexes must match the order of resourceIds described above.
        TextView serverTimeView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(1));
        TextView systemTextView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(2));
        ImageView avatarLeftView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(3));
        ImageView resendLeftView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(4));
        TextView userIdLeftView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(5));
        TextView messageLeftView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(6));
        View photoLeftView = ViewFinder.findViewCached(view, resourceIds.get(7));
        TextView percentLeftView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(8));
        View photoLeftProgress = ViewFinder.findViewCached(view, resourceIds.get(9));
        ImageView thumbLeftView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(10));
        ImageView avatarRightView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(11));
        ImageView resendRightView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(12));
        TextView userIdRightView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(13));
        TextView messageRightView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(14));
        View photoRightView = ViewFinder.findViewCached(view, resourceIds.get(15));
        TextView percentRightView = (TextView) ViewFinder.findViewCached(view, resourceIds.get(16));
        View photoRightProgress = ViewFinder.findViewCached(view, resourceIds.get(17));
        ImageView thumbRightView = (ImageView) ViewFinder.findViewCached(view, resourceIds.get(18));
        ViewFinder.findViewCached(view, resourceIds.get(19));

        View leftView = ViewFinder.findViewCached(view, resourceIds.get(20));
        View rightView = ViewFinder.findViewCached(view, resourceIds.get(21));

        // MessageInfo is rebuilt on every bind, so changes to a message object show up the next
        // time its row binds.
        MessageInfo info = buildInfo(messages.get(position));

        String userId = info.fromUserId;
        boolean received = info.isReceived;

        // The system text view is hidden on every bind.
        systemTextView.setVisibility(View.GONE);
        // A position with no flag, such as one after messages were appended to the shared list,
        // triggers a full recompute before the lookup.
        if (sbShowTime.indexOfKey(position) < 0) {
            computeTimeFlags();
        }
        if (sbShowTime.get(position)) {
            if (received) {
                // Times are stored in seconds and multiplied by 1000 before formatting.
                serverTimeView.setText(TimeFormatter.format(info.serverTime * 1000));
            } else {
                serverTimeView.setText(TimeFormatter.format(info.clientTime * 1000));
            }
            serverTimeView.setVisibility(View.VISIBLE);
        } else {
            serverTimeView.setVisibility(View.GONE);
        }

        TextView nameView;
        ImageView avatarView;
        int state = info.state;
        // Received messages use the left views and the others the right. The unused side is hidden
        // so a recycled row shows one bubble.
        if (received) {
            nameView = userIdLeftView;
            avatarView = avatarLeftView;
            rightView.setVisibility(View.GONE);
            leftView.setVisibility(View.VISIBLE);
            bindContent(position, messageLeftView, photoLeftView, thumbLeftView, percentLeftView, photoLeftProgress, resendLeftView, info, received, state, view);
        } else {
            nameView = userIdRightView;
            avatarView = avatarRightView;
            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);
            bindContent(position, messageRightView, photoRightView, thumbRightView, percentRightView, photoRightProgress, resendRightView, info, received, state, view);
        }

        // Both name views change visibility together, but only the side in use gets the sender id
        // as text.
        if (showName) {
            userIdLeftView.setVisibility(View.VISIBLE);
            userIdRightView.setVisibility(View.VISIBLE);
            nameView.setText(userId);
        } else {
            userIdLeftView.setVisibility(View.GONE);
            userIdRightView.setVisibility(View.GONE);
        }

        if (showAvatar) {
            avatarView.setVisibility(View.VISIBLE);
            // The corner radius is applied only when the avatar view is a RoundedImageView; other
            // image views ignore cornerRadius.
            if (avatarView instanceof RoundedImageView) {
                RoundedImageView riv = (RoundedImageView) avatarView;
                riv.setCornerRadius(cornerRadius);
            }
        } else {
            avatarView.setVisibility(View.GONE);
        }
        return view;
    }
}
