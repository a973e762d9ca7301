/*
 * Builds an abstract chat screen that inflates a layout, keeps a list of message objects for a
 * ChatAdapter, and turns typing, emoticons, voice recording, gallery picks and camera shots into
 * outgoing messages. Subclasses supply history, the send calls, the receive hookup, and whether
 * the chat is a group. A constructor runs initViews, which finds the controls, builds the
 * positional ids list and creates the adapter, emoticon panel and voice dialog; init then loads
 * history, queues MSG_RECORD_READED on a main-looper Handler and attaches listeners. Outgoing rows
 * are added to mDataArrays in a pending state; photo and audio bytes go through FileUploader,
 * whose callbacks refresh the row via updateConversation and then call the abstract send methods.
 */
package imsdk.views;

import app.core.AppContext;
import app.storage.CodecUtils;
import app.storage.JsonFileModel;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;
import app.download.BaseAction;
import app.download2.FileUploader;
import app.chat.adapter.ChatAdapter;
import app.emoji.panel.EmoticonPanel;
import app.emoji.panel.EmoticonText;
import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.emoticon.ResourceLookup;
import app.emoji.animation.ChatViewCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.recentcontacts.IMUserChatMessage;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>IMBaseChatView</code> 这个类继承于 FrameLayout 是自定义聊天界面的基本抽象类。<br>
 * 实现消息的收发、界面的更新逻辑。<br>
 * <br>
 * <p>
 * 该抽象类中提供了将 指定的 <b>消息会话对象 targetId </b> 传入到 init(Conversation init).
 */
public abstract class IMBaseChatView extends FrameLayout implements ChatViewCallback.ChatViewListener, View.OnClickListener {

    /**
     * Carries only the target id. init uses it as the session key, as the initial title text and
     * as the voice dialog's userId.
     */
    public static class Conversation {
        private String targetId;

        public Conversation(String targetId) {
            this.targetId = targetId;
        }

        public String getTargetId() {
            return targetId;
        }
    }

    /**
     * Callback handed to ChatAdapter. The default implementation below only invalidates the row
     * view it is given.
     */
    public interface ActionEvent{
        void updataUI(View view);
    }

    /**
     * Request codes passed to PhotoHelper and matched again in onActivityResult: 0 for the gallery
     * and 1 for the camera.
     */
    private static final int CHOOSE_PHOTO = 0;// 相册
    private static final int TAKE_PHOTO = 1;// 相机
    /**
     * Set by onTakePhotoBtnClick before the camera starts and read back in onActivityResult for
     * TAKE_PHOTO, so it must keep its value until the result arrives.
     */
    private Uri mImageUri;
    ActionEvent actionEvent = new ActionEvent() {
        // 重绘适配器通知的条目视图
        @Override
        public void updataUI(View convertView) {
            convertView.postInvalidate();
        }
    };

    /**
     * Positional table of resource ids, filled in initViews in a fixed order and handed to the
     * adapter. onClick, updateConversation and updataScreenGif read it by index, so inserting or
     * reordering entries changes what every index means.
     */
    private ArrayList<Integer> ids;
    /**
     * Rows shown by the adapter, possibly of several types: UserMessage, TeamMessage,
     * IMUserChatMessage, IMGroupChatMessage, or whatever getHistoryMessage returns. Each local
     * append is followed by notifyDataSetChanged.
     */
    protected ArrayList<Object> mDataArrays = new ArrayList<Object>();
    /**
     * Extra per-row values keyed by the message object: photos store width, height, small sizes,
     * percent and uri, and point-to-point audio stores audio_duration. Lookups depend on the
     * message's equals and hashCode, as with any HashMap key.
     */
    protected HashMap<Object, HashMap<String, Object>> mDatakeys = new HashMap<Object, HashMap<String, Object>>();
    /**
     * <b><code> mCustomUserOrGroupID </code></b>: 标识聊天会话的唯一主键。
     * 可能是 对应两个用户的会话主键(ID)。也可能是两个组群会话主键(ID)。<br>
     * <p>
     * 如果是 对应两个用户的会话主键(ID)，也许就是 该变量对应的两个用户的聊天记录。<br>
     * 如果 是两个组群会话主键(ID)，也许就是 该变量对应组群对应的所有用户的 发布消息的记录。
     */
    protected String mCustomUserOrGroupID = "";
    /**
     * Title view. init sets it to the target id, and setChatRoomTitle can replace that text later.
     */
    private TextView userName_To;
    /**
     * Head image corner radius in pixels. It keeps 5 unless the four-argument constructor finds
     * the attribute.
     */
    private int idUserHead_corner_radius = 5;
    /**
     * Cap handed to EmoticonText. The code keeps it positive: an attribute value of 0 or less
     * falls back to 9, and the setter throws on such values.
     */
    private int displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;// 默认显示聊天界面中最多显示
    /**
     * Created lazily by getHandler on the activity's main looper. initViews calls getHandler, so
     * the field is set before any listener runs.
     */
    private Handler mHandler;// 负责处理ListView的更新
    InputMethodManager mInputMethodManager;
    EmoticonPanel mEmotionManager;
    private ViewPager mFooterPager;
    private View mPagerIndexPanel;
    EditText mEditTextContent; // 编辑输入框
    View mFooterView;
    /**
     * Its errorListener is set to this view, so onError resets it.
     */
    ChatViewCallback mVoiceRecordDialog; // 弹出录音对话框
    Button mVoiceButton;// 发送语音
    private ImageButton mTypeSelectBtn;
    private ImageButton mEmoBtn;
    private ImageButton mChoicePhotoBtn;
    private ImageButton mTakePhotoBtn;
    private ImageButton mChoiceVideoBtn;
    private Button mTitleRightBtn;
    private View mToolsView;

    /**
     * resultCode and data stay 0 and null until setResult is called. The back button passes them
     * to the activity.
     */
    private int resultCode;
    private Intent data;
    private Button mBackBtn;
    private ImageButton mVideoCallBtn;


    protected ListView mListView;
    private boolean displayUserName;
    private boolean displayUserHead;
    protected Activity activity;// 上下文对象
    protected ChatAdapter gifAdapter;
    EmoticonText mGifEmotionUtils;
    /**
     * Fallback for the GIF cap, used when the attribute is missing or not positive.
     */
    private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
    /**
     * processHandlerMessage switches on these what values. The same Handler is also given to
     * EmoticonPanel and ChatViewCallback.
     */
    public static final int MSG_SEND_CLASSICAL_EMOTION = 5;// 发送经典表情
    public static final int MSG_SEND_EMOTION = 4;// 发送图片表情
    public static final int MSG_SEND_AUDIO = 6;// 发送语音
    private static final int MSG_RECORD_READED = 3;// 历史记录已加载
    ImageButton mSendBtn;

    /**
     * Uses default attributes and no conversation, so init must be called before history loads or
     * listeners are attached. The display flags are set before initViews because the adapter is
     * built with them.
     */
    public IMBaseChatView(Context context) {
        super(context);
        //默认自己是否显示，在多人会话中 默认是显示的
        displayUserHead = isMultiChat();
        displayUserName = isMultiChat();

        initViews(context);
    }

    //设置自身的 一些属性时使用
    public IMBaseChatView(Context context, AttributeSet attrs) {
        // Delegates to the four-argument constructor with a null conversation, so init is left to
        // the caller.
        this(context, null, attrs, 0);
    }

    //设置自身的 一些属性时使用
    public IMBaseChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, null, attrs, defStyleAttr);
    }

    /**
     * <code>IMBaseChatView</code> 的构造函数。
     * <p>
     * <b><code>conversation</code></b> 设置 要关联自定义聊天界面的 主键(ID)。<br>
     * <p>
     * 可以设置是两个指定用户的会话主键(ID)，也可以设置成两个组群会话主键ID。
     */
    public IMBaseChatView(Context context, Conversation conversation) {
        super(context);
        //默认自己是否显示，在多人会话中 默认是显示的
        displayUserHead = isMultiChat();
        displayUserName = isMultiChat();


        initViews(context);
        if (conversation != null)
            init(conversation);
    }

    /**
     * Reads the custom attributes before initViews, because EmoticonText and ChatAdapter are built
     * there with displayMaxGifNumInMessage, displayUserName, displayUserHead and the corner
     * radius.
     */
    public IMBaseChatView(Context context, Conversation conversation, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // activity must be set here, ahead of initViews, because the ResourceLookup calls below
        // need it.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context \u4e0a\u4e0b\u6587\u5bf9\u8c61\u5fc5\u987b\u4e3a Activity \u7ea7\u522b\uff0c \u6bd4\u5982\uff1a MainActivity.this");
        } else {
            this.activity = (Activity) context; //将上下文对象 context  赋值给 activity（Activity 类）
        }

        //默认自己是否显示，在多人会话中 默认是显示的
        displayUserHead = isMultiChat();
        displayUserName = isMultiChat();

        //让该控件增加属于自定义控件特有的显示能力
        TypedArray array = null;
        try {
            // The styleable array and each attribute index are found by name through
            // ResourceLookup, not through generated constants.
            array = context.obtainStyledAttributes(attrs,
                    ResourceLookup.getIntArrayResource(activity,"styleable","IMChatView"));
            //最多显示多少个GIF动画表情
            int index = ResourceLookup.getResourceId(activity,"styleable","IMChatView_displayMaxGifNumInMessage");
            // Example: a value of 12 is kept, while 0 or -3 becomes 9, and so does a missing
            // attribute.
            if (array.hasValue(index)) {
                displayMaxGifNumInMessage = array.getInteger(index, DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
                if (displayMaxGifNumInMessage <= 0)
                    displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
            } else
                displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;

            //是否显示发消息的用户的名字
            int displayUserName_index = ResourceLookup.getResourceId(activity,"styleable","IMChatView_displayUserName");
            if (array.hasValue(displayUserName_index)) {
                // When the attribute is absent, the isMultiChat default set above stays in place.
                displayUserName = array.getBoolean(displayUserName_index, displayUserName);
            }
            //是否显示发消息用户头像
            int displayUserHead_index = ResourceLookup.getResourceId(activity,"styleable","IMChatView_displayUserHead");
            if (array.hasValue(displayUserHead_index)) {
                displayUserHead = array.getBoolean(displayUserHead_index, displayUserHead);
            }
            //设置圆角半径数
            int cornerRadius_index = ResourceLookup.getResourceId(activity,"styleable","IMChatView_displayUserHead_corner_radius");
            if (array.hasValue(cornerRadius_index)) {
                idUserHead_corner_radius = array.getDimensionPixelSize(cornerRadius_index, 5);
            }
        } finally {
            //将 array 数据清空
            if (array != null)
                array.recycle();
        }

        //初始化 视图
        initViews(context);
        //初始化数据
        if (conversation != null)
            init(conversation);
    }

    /**
     * 把Bitmap转Byte
     */
    final byte[] Bitmap2Bytes(Bitmap bm) {
        // Encodes as PNG, which is lossless, so the quality argument of 100 has no effect.
        // showPhotoMessage calls this on its worker thread to fill the upload buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 显示或隐藏类型选择面板
     *
     * @param force 为 true 且面板未显示时显示面板，否则隐藏
     */
    final void _onTypeSelectBtnClick(boolean force) {
        // The footer always switches from the emoticon pager to the tools view first. Passing true
        // toggles the panel on or off, and passing false always hides it. When the panel opens,
        // the emoticon panel and keyboard close, and voice mode switches back to text through
        // onVoiceChooseBtnClick, with mSendBtn as the button whose icon changes.
        mFooterPager.setVisibility(View.GONE);
        mToolsView.setVisibility(View.VISIBLE);
        if (!mTypeShow && force) {
            if (mEmotionManager.isShown()) {
                mEmotionManager.hide();
            }
            mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
            mFooterView.setVisibility(View.VISIBLE);
            mTypeShow = true;
            if (mVoiceButton.getVisibility() == View.VISIBLE)
                onVoiceChooseBtnClick(mSendBtn);
        } else {
            mFooterView.setVisibility(View.GONE);
            mTypeShow = false;
        }
    }

    private void addListeners() {
        // Returns false and consumes nothing, so the list keeps its normal touch and scroll
        // handling.
        mListView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        // GIF animation runs only while the list is still. Any scrolling stops every animation and
        // closes the emoticon panel, and an idle state restarts animation for the visible rows.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                if (scrollState == SCROLL_STATE_IDLE) {
                    // 滚动停止的时候分发滚动处理事件
                    if (gifAdapter != null && gifAdapter.getCount() > 0)
                        updataScreenGif(mFirstVisibleItem, mFirstVisibleItem + mVisibleItemCount - 1);
                } else {
                    if (mEmotionManager.isShown()) {
                        mEmotionManager.hide();
                        mFooterView.setVisibility(View.GONE);
                    }
                    mGifEmotionUtils.stopAll();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Cached because onScrollStateChanged receives no positions.
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
            }
        });

        // Hold-to-talk. DOWN starts recording, and dragging more than 100 px above the button's
        // top shows the cancel tip. UP stops recording and, if stop returns true, posts
        // MSG_SEND_AUDIO so showAudioMsg runs on the main looper. Returning true keeps the MOVE
        // and UP events coming to this button.
        mVoiceButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event closes the keyboard and the footer panels before the action is
                // handled.
                mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
                if (mFooterView.getVisibility() == View.VISIBLE) {
                    _onTypeSelectBtnClick(false);
                    if (mEmotionManager.isShown()) {
                        mEmotionManager.hide();
                        mFooterView.setVisibility(View.GONE);
                    }
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        mTypeShow = false;
                        mVoiceRecordDialog.start(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // hasMoved latches. Example: y = -150 shows the cancel tip and sets it,
                        // and a later y = -20 is ignored until UP or CANCEL clears it. At exactly
                        // -100 neither branch runs.
                        if (hasMoved)
                            break;
                        if (event.getY() < -100) {
                            v.setPressed(true);
                            mVoiceRecordDialog.showCancelTip();
                            hasMoved = true;
                        } else if (event.getY() > -100) {
                            v.setPressed(true);
                            mVoiceRecordDialog.reset();
                            hasMoved = false;
                        }
                        break;
                    // A cancel with y above -100 (that is, y > -100) aborts the recording. A
                    // cancel farther up only leaves the pressed state as it was.
                    case MotionEvent.ACTION_CANCEL:
                        if (event.getY() > -100) {
                            v.setPressed(false);
                            mVoiceRecordDialog.cancel();
                            hasMoved = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        if (mVoiceRecordDialog.stop(false)) {
                            Message msg = new Message();// 录音完毕
                            msg.what = MSG_SEND_AUDIO;
                            msg.obj = mVoiceRecordDialog;
                            // The message carries the dialog itself. showAudioMsg reads
                            // mVoiceRecordDialog.filePath when the message is handled, not when it
                            // is posted.
                            getHandler().sendMessage(msg);
                        }
                        hasMoved = false;
                }
                return true;
            }
        });

        // On finger up this focuses the box, closes the footer panels and opens the keyboard. It
        // returns false so the EditText still places the cursor itself.
        mEditTextContent.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mEditTextContent.isFocused())
                        mEditTextContent.requestFocus();
                    if (mFooterView.getVisibility() == View.VISIBLE) {
                        _onTypeSelectBtnClick(false);
                        if (mEmotionManager.isShown()) {
                            mEmotionManager.hide();
                            mFooterView.setVisibility(View.GONE);
                        }
                    }
                    mInputMethodManager.showSoftInput(mEditTextContent, 0);
                }
                return false;
            }
        });


        // Swaps the send button's tag and icon depending on whether the box is empty. showMessage
        // decides by checking the text length itself, not the tag.
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mSendBtn.setTag("send");
                    mSendBtn.setImageResource(ResourceLookup.getResourceId(activity, "drawable", "chatting_sendbtn_blue_btn_selector"));
                } else {
                    mSendBtn.setTag("photo");
                    mSendBtn.setImageResource(ResourceLookup.getResourceId(activity, "drawable", "chatting_setmode_msg_btn"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs last in addListeners, so the subclass hooks up receiving only after init has loaded
        // history and queued MSG_RECORD_READED.
        setOnReceiveListener();

    }

    int mScrollState;// 当前滚动的状态
    int mFirstVisibleItem;// 当前第一个可见的item
    int mVisibleItemCount;// 当前可见的item数量
    /**
     * Tracks whether the tools panel is open. _onTypeSelectBtnClick flips it, and opening the
     * emoticons or pressing the voice button clears it.
     */
    private boolean mTypeShow = false;// 是否显示了添加类型选择图标

    /**
     * Builds one alternation of every quoted face key except those starting with "[DEL]". Example:
     * keys "[a]" and "[b]" give (\Q[a]\E|\Q[b]\E), with the trailing '|' replaced by ')'. If no
     * key qualifies, the lone '(' becomes ')' and Pattern.compile throws, which replace catches.
     * The size*3 capacity is only an initial hint.
     */
    private Pattern buildPattern() {
        // 表情的[XX]形式
        //获取表情的大小
        int size = EmoticonManager.getFaceMap().size();
        //为了提高 StringBuilder 效率，需要预先设置 字符串(String) 容量。
        StringBuilder patternString = new StringBuilder(size * 3);
        //将“（”符号添加到 正则表达式变量中，“（”符号在正则表达式中表示分组。
        patternString.append('(');
        //获取所有表情的唯一主键(ID)，用正则表达式处理。
        for (String key : EmoticonManager.getFaceMap().keySet()) {
            if (key.startsWith("[DEL]")){
            	continue;}
            patternString.append(Pattern.quote(key));
            patternString.append('|');
        }
        //将（patternString.length()-1 ， patternString.length()） 位置 替换成 “)”。
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /**
     * 替换表情
     */
    private CharSequence replace(CharSequence text) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            Matcher matcher = buildPattern().matcher(text);
            String key = null;
            String value = null;
            while (matcher.find()) {
                key = matcher.group();
                if (!EmoticonManager.getFaceMap().containsKey(key))
                    continue;
                value = EmoticonManager.getFaceMap().get(matcher.group());
                Bitmap bitmap = EmoticonManager.bitmapCache.get(value);
                if (bitmap != null)
                    builder.setSpan(new ImageSpan(activity, bitmap), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return builder;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Always runs on the main looper through the Handler from getHandler, whoever posts the
     * message.
     */
    public void processHandlerMessage(Message msg) {

        switch (msg.what) {
            // Posted by init after history is added. This attaches the adapter and its row click
            // listeners, then scrolls to the last row: with 20 rows, selection 19.
            case MSG_RECORD_READED:
                mListView.setAdapter(gifAdapter);
                gifAdapter.setResendClickListener(this);
                gifAdapter.setContentClickListener(this);
                gifAdapter.setPhotoClickListener(this);
                gifAdapter.setVideoClickListener(this);
                mListView.setSelection(gifAdapter.getCount() - 1);
                break;
            case MSG_SEND_EMOTION:// 发送图片表情
                // The subclass sends the picture emoticon, then the tools and emoticon panels
                // close.
                sendBigEmotion();
                _onTypeSelectBtnClick(false);
                if (mEmotionManager.isShown()) {
                    mEmotionManager.hide();
                    mFooterView.setVisibility(View.GONE);
                }
                break;
            case MSG_SEND_CLASSICAL_EMOTION:
                // obj is the chosen face key string. It is inserted into the input box, not sent.
                String text = (String) msg.obj;
                showNormalMsg(text);
                break;
            case MSG_SEND_AUDIO:
                showAudioMsg();
                break;
        }
    }

    /**
     * 发送 文本消息 函数。 必须被实现的方法。
     *
     * @param object --消息对象 。
     * @param time   --发送时间，以 自 1970/1/1 以来的 秒数 表示。
     */
    protected abstract void sendMessage(Object object, long time);

    /**
     * Called from the photo upload's completion callback, after rawContent has been set to the
     * uploader's fileId.
     */
    protected abstract void sendPhotoMessage(Object entity_photo, long time);

    /**
     * 大表情 发送 函数。
     */
    protected abstract void sendBigEmotion();

    /**
     * 发送 语音-- Audio 消息。
     *
     * @param audioMsg --语音消息对象 。
     * @param time     --发送时间，以 自 1970/1/1 以来的 秒数 表示。
     */
    protected abstract void sendAudioMessage(Object audioMsg, long time);

    /**
     * 获取 指定聊天会话 的历史聊天消息。 必须被实现的方法。
     *
     * @param customUserOrGroupID
     * @return 历史聊天消息 链表。
     */
    public abstract ArrayList<Object> getHistoryMessage(String customUserOrGroupID);

    /**
     * 接受 指定聊天会话的消息，并且设置 接受消息的界面。
     */
    protected abstract void setOnReceiveListener();

    /**
     * 指定会话是否为多人会话。
     * <p>
     * 如果返回 true 表示，聊天会话 中有多于两个人。该 会话属于 多人会话。<br>
     * 如果返回 false 表示，聊天回话 中有两个人。该会话 不属于 多人会话。<br>
     *
     * @return true --- 表示聊天会话 存在多于两个人。 false --- 表示聊天回话 没有超过两个人。
     */
    protected abstract boolean isMultiChat();

    /**
     * 接入 视频模块 视频呼叫监听事件
     *
     * @param v 接入视频 自定义 实现
     */
    protected abstract void onVideoCallClick(View v);

    /**
     * 接入 视频模块 处于 多会话聊天时，选择 会话视频聊天对象。
     *
     * @param v 实现参数
     */
    protected abstract void onChoiceVideoBtnClick(View v);

    /**
     * 重新发送消息事件
     *
     * @param v 自定义实现
     */
    protected abstract void resendMessage(View v);

    protected abstract void onHeadPhotoClick(View v);

    protected abstract void right_TitleBarBtnClick(View v);

    /**
     * Returns whatever the title view shows: the target id after init unless setChatRoomTitle
     * replaced it.
     */
    protected String getChatRoomTitle() {
        return userName_To.getText().toString();
    }

    public void setChatRoomTitle(String title) {
        userName_To.setText(title);
    }

    /**
     * 初始化视图。
     * <p>
     * 加载 “imchatview_chat” 布局，查找界面控件并设置点击监听，<br>
     * 最后创建表情 adapter。
     */
    private void initViews(Context context) {
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context \u4e0a\u4e0b\u6587\u5bf9\u8c61\u5fc5\u987b\u4e3a Activity \u7ea7\u522b\uff0c \u6bd4\u5982\uff1a MainActivity.this");
        }
        //将上下文对象 context  赋值给 activity（Activity 类）
        activity = (Activity) context;

        try {
            // A MediaRecorder is created and dropped, and any exception from it is ignored, so
            // setup goes on where that construction throws.
            new MediaRecorder();
        } catch (Exception e) {
            // 设备不支持录音时忽略
        }
        PhotoHelper.init(activity);
        //将布局文件加载到当前类中。
        LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context,"layout","imchatview_chat"), this);


        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        userName_To = (TextView) findViewById(ResourceLookup.getResourceId(context, "id", "title_bar_title"));
        mListView = (ListView) findViewById(ResourceLookup.getResourceId(context, "id", "chat_listview"));

        mFooterView = findViewById(ResourceLookup.getResourceId(context, "id", "chat_footer"));
        mFooterPager = (ViewPager) findViewById(ResourceLookup.getResourceId(context, "id", "chat_viewpager"));
        mEditTextContent = (EditText) findViewById(ResourceLookup.getResourceId(context, "id", "chat_msg_edit"));
        mToolsView = findViewById(ResourceLookup.getResourceId(context, "id", "chat_tools"));
        mPagerIndexPanel = findViewById(ResourceLookup.getResourceId(context, "id", "chat_pager_index"));
        mVoiceButton = (Button) findViewById(ResourceLookup.getResourceId(context, "id", "chat_btn_voice"));


        // The trailing numbers are the indices other methods use: 3 and 11 are head images, 6 and
        // 14 are text contents, 12 is the retry icon, 16 and 17 are the photo progress and mask,
        // 19 is the send progress bar, and 24 to 32 are the toolbar buttons.
        ids = new ArrayList<Integer>();
        ids.add(ResourceLookup.getResourceId(context, "layout", "imchatview_item_chatting"));// 0
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_system"));// 1
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_system_content"));// 2
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_left_userhead"));// 3
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_left_addon"));// 4
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_left_username"));// 5
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_left_content"));// 6
        ids.add(ResourceLookup.getResourceId(context, "id", "content_left_image_root"));// 7
        ids.add(ResourceLookup.getResourceId(context, "id", "content_left_image_progress"));// 8
        ids.add(ResourceLookup.getResourceId(context, "id", "content_left_image_mask"));// 9
        ids.add(ResourceLookup.getResourceId(context, "id", "content_left_image"));// 10
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right_userhead"));// 11
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right_addon"));// 12
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right_username"));// 13
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right_content"));// 14
        ids.add(ResourceLookup.getResourceId(context, "id", "content_right_image_root"));// 15
        ids.add(ResourceLookup.getResourceId(context, "id", "content_right_image_progress"));// 16
        ids.add(ResourceLookup.getResourceId(context, "id", "content_right_image_mask"));// 17
        ids.add(ResourceLookup.getResourceId(context, "id", "content_right_image"));// 18
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right_progress"));// 19

        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_left"));// 20
        ids.add(ResourceLookup.getResourceId(context, "id", "chatting_item_right"));// 21

        // Zero placeholders keep indices 24 to 32 aligned.
        ids.add(0);// 22 占位
        ids.add(0);// 23 占位
        ids.add(ResourceLookup.getResourceId(context, "id", "chat_btn_send"));// 24 发送
        ids.add(ResourceLookup.getResourceId(context, "id", "title_back_btn"));// 25 返回
        ids.add(ResourceLookup.getResourceId(context, "id", "onTypeSelectBtnClick"));// 26
        ids.add(ResourceLookup.getResourceId(context, "id", "onEmoBtnClick"));// 27
        ids.add(ResourceLookup.getResourceId(context, "id", "onChoicePhotoBtnClick"));// 28
        ids.add(ResourceLookup.getResourceId(context, "id", "onTakePhotoBtnClick"));// 29
        ids.add(ResourceLookup.getResourceId(context, "id", "onVideoCallClick"));// 30
        ids.add(ResourceLookup.getResourceId(context, "id", "onChoiceVideoBtnClick"));// 31
        ids.add(ResourceLookup.getResourceId(context, "id", "title_rightClick"));//32


        mSendBtn = (ImageButton) findViewById(ids.get(24));
        mBackBtn = (Button) findViewById(ids.get(25));

        mTypeSelectBtn = (ImageButton) findViewById(ids.get(26));
        mEmoBtn = (ImageButton) findViewById(ids.get(27));
        mChoicePhotoBtn = (ImageButton) findViewById(ids.get(28));
        mTakePhotoBtn = (ImageButton) findViewById(ids.get(29));


        mVideoCallBtn = (ImageButton) findViewById(ids.get(30));//视频通话
        mChoiceVideoBtn = (ImageButton) findViewById(ids.get(31));//开始视频通信

        mTitleRightBtn = (Button) findViewById(ids.get(32));

        mSendBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mTypeSelectBtn.setOnClickListener(this);
        mEmoBtn.setOnClickListener(this);
        mChoicePhotoBtn.setOnClickListener(this);
        mTakePhotoBtn.setOnClickListener(this);
        mVideoCallBtn.setOnClickListener(this);
        mChoiceVideoBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);


        // In the four-argument constructor the cap has already been read from the attributes. The
        // other constructors pass the default 9.
        mGifEmotionUtils = new EmoticonText(displayMaxGifNumInMessage);
        // 设置表情adapter
        gifAdapter = new ChatAdapter(activity, mGifEmotionUtils, mDataArrays, ids, mDatakeys,
                displayUserName, displayUserHead, idUserHead_corner_radius, actionEvent);
        // 表情面板与录音弹窗
        mEmotionManager = new EmoticonPanel(activity, mFooterPager, mPagerIndexPanel, getHandler());
        mVoiceRecordDialog = new ChatViewCallback(activity, getHandler());
        mVoiceRecordDialog.errorListener = this;

    }

    /**
     * Gets the row index of each locally added outgoing message, read from gifAdapter.getCount() -
     * 1 after the row is appended.
     */
    protected ArrayList<Integer> positions = new ArrayList<Integer>();

    /**
     * Latch for the voice button's drag-to-cancel gesture.
     */
    boolean hasMoved = false;

    /**
     * 根据position获得列表中对应那一项的View。
     * <p>
     * 该项不在屏幕上时，由 Adapter 重新创建 View。
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView); // 这个会重新创建View
        } else {
            final int childIndex = pos - firstListItemPosition;
            //getChildAt获取指定位置上的View 已经存在并且可以使用，直接返回即可
            return listView.getChildAt(childIndex); //  这个会使用已经创建的
        }
    }

    /**
     * Toggles between the hold-to-talk button and the text box based on the voice button's
     * visibility, and sets the given button's icon to match. The view must be an ImageButton, or
     * the cast throws.
     */
    public void onVoiceChooseBtnClick(View view) {

        ImageButton button = (ImageButton) view;
        if (mVoiceButton.getVisibility() == View.GONE) {
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            mEditTextContent.setVisibility(View.GONE);
            mVoiceButton.setVisibility(View.VISIBLE);
            button.setImageDrawable(getResources().getDrawable(ResourceLookup.getResourceId(activity, "drawable", "chatting_setmode_keyboard_btn_normal")));
        } else {
            mVoiceButton.setVisibility(View.GONE);
            mEditTextContent.setVisibility(View.VISIBLE);
            button.setImageDrawable(getResources().getDrawable(ResourceLookup.getResourceId(activity, "drawable", "chatting_setmode_voice_btn_normal")));
        }

    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Checks twice around a lock so only one Handler is created. It is bound to the activity's
     * main looper, so processHandlerMessage runs on the UI thread even when worker threads post.
     */
    @Override
    public Handler getHandler() {
        if (mHandler == null) {
            synchronized (this) {
                if (mHandler == null) {
                    mHandler = new Handler(activity.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            processHandlerMessage(msg);
                        }
                    };
                }
            }
        }
        return mHandler;
    }

    /**
     * History is fetched synchronously and appended, not swapped in, so calling init again adds it
     * again. The adapter itself is attached later, when the queued MSG_RECORD_READED is handled.
     * addListeners runs last.
     */
    public void init(Conversation info) {
        mCustomUserOrGroupID = info.getTargetId();
        mVoiceRecordDialog.userId = mCustomUserOrGroupID;
        userName_To.setText(mCustomUserOrGroupID);
        ArrayList<Object> datas = getHistoryMessage(mCustomUserOrGroupID);
        if (datas != null)
            mDataArrays.addAll(datas);
        // 重置加载数据
        Handler handler = getHandler();
        handler.sendMessage(handler.obtainMessage(MSG_RECORD_READED));
        // 设置事件监听 ---- 设置界面控件的点击 ，触发 对应的监听事件。
        addListeners();
    }

    /**
     * A View receives no activity results by itself, so the host Activity must pass its results
     * here. The gallery path needs only a non-null intent and does not check resultCode. The
     * camera path needs RESULT_OK and uses the Uri stored before launch. Failures while reading
     * the image are swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case CHOOSE_PHOTO:
                if (intent != null) {
                    try {
                        showPhotoMessage(intent.getData());
                    } catch (Exception e) {
                        // 图片无法读取时忽略
                    }
                }
                break;
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        showPhotoMessage(mImageUri);
                    } catch (Exception e) {
                        // 图片无法读取时忽略
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles both toolbar buttons and row views. The row head images (3, 11) and the retry icon
     * (12) reach here because processHandlerMessage registers this view as the adapter's click
     * listener.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ids.get(24)) {
            showMessage(v);
        } else if (id == ids.get(25)) {
            left_TitleBarBtnClick(v);
        } else if (id == ids.get(26)) {
            onTypeSelectBtnClick(v);
        } else if (id == ids.get(27)) {
            onEmoBtnClick(v);
        } else if (id == ids.get(28)) {
            onChoicePhotoBtnClick(v);
        } else if (id == ids.get(29)) {
            onTakePhotoBtnClick(v);
        } else if (id == ids.get(30)) {
            onVideoCallClick(v);
        } else if (id == ids.get(31)) {
            onChoiceVideoBtnClick(v);
        } else if (id == ids.get(32)) {
            right_TitleBarBtnClick(v);
        } else if (id == ids.get(3)) {
            onHeadPhotoClick(v);
        } else if (id == ids.get(11)) {
            onHeadPhotoClick(v);
        } else if (id == ids.get(12)) {
            // 点击重新发送，发送请求。
            resendMessage(v);
        }
    }

    /**
     * Toggles the emoticon pager. Opening it swaps out the tools view, closes the keyboard and
     * leaves voice mode.
     */
    private void onEmoBtnClick(View view) {
        if (mEmotionManager.isShown()) {
            mEmotionManager.hide();
            mFooterView.setVisibility(View.GONE);
        } else {
            mToolsView.setVisibility(View.GONE);
            mFooterPager.setVisibility(View.VISIBLE);
            mFooterView.setVisibility(View.VISIBLE);
            mEmotionManager.show();
            mTypeShow = false;

            mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
            if (mVoiceButton.getVisibility() == View.VISIBLE)
                onVoiceChooseBtnClick(mSendBtn);
        }
    }

    /**
     * Always asks to open, so a second press closes the panel because _onTypeSelectBtnClick sees
     * it already shown.
     */
    private void onTypeSelectBtnClick(View view) {
        _onTypeSelectBtnClick(true);
    }

    private void onChoicePhotoBtnClick(View view) {
        PhotoHelper.choosePhoto(activity,
                CHOOSE_PHOTO);
    }

    /**
     * The Uri is kept in mImageUri, because the camera result intent is not used to locate the
     * photo.
     */
    private void onTakePhotoBtnClick(View view) {
        mImageUri = PhotoHelper.createImageUri();
        PhotoHelper.takePhoto(activity, mImageUri,
                TAKE_PHOTO);
    }

    /**
     * Finishes the host activity with the values given to setResult: 0 and null if it was never
     * called.
     */
    private void left_TitleBarBtnClick(View view) {
        this.activity.setResult(resultCode, data);
        this.activity.finish();
    }

    // 消息发送
    private void showMessage(View view) {
        String contString = mEditTextContent.getText().toString();
        if (contString.length() > 0) {
            // Seconds, truncated: 5,999 ms gives 5.
            long time = System.currentTimeMillis() / 1000;

            if (isMultiChat()) {
                //处理群消息
                long groupId = CodecUtils.parseHexLong(mCustomUserOrGroupID);
                TeamMessage message = TeamMessageManager.getInstance().getTeamMessage(groupId, time);
                // Locally sent messages have outgoing false. updataScreenGif therefore reads their
                // text from index 14, the right-side content view.
                message.outgoing = false;
                // 1 marks the message as pending. updateConversation shows the progress bar for 1,
                // shows the retry icon for -1, and hides both for 0.
                message.errorCount = 1;
                message.rawContent = contString;
                message.type = TeamMessage.MessageType.Normal;
                mDataArrays.add(message);
                // 如果有新消息，需要更新Adapter
                gifAdapter.notifyDataSetChanged();
                mEditTextContent.setText("");
                mListView.setSelection(gifAdapter.getCount() - 1);

                // Recorded after notifyDataSetChanged, so the index is that of the row just added.
                positions.add(gifAdapter.getCount() - 1);
                sendMessage(message, time);
            } else {
                //处理点对点消息
                UserMessage entity_user = UserMessageManager.getInstance().getMessageByPeer(mCustomUserOrGroupID, time);
                entity_user.outgoing = false;
                entity_user.state = 1;
                entity_user.rawContent = contString;
                entity_user.type = UserMessage.MessageType.Normal;

                entity_user.peerId = mCustomUserOrGroupID;
                mDataArrays.add(entity_user);
                // 如果有新消息 需要更新Adapter
                gifAdapter.notifyDataSetChanged();
                mEditTextContent.setText("");
                mListView.setSelection(gifAdapter.getCount() - 1);
                positions.add(gifAdapter.getCount() - 1);

                sendMessage(entity_user, time);
            }


        } else {// 优先语音输入类型
            onVoiceChooseBtnClick(view);
            if (this.mFooterView.getVisibility() == View.VISIBLE) {
                _onTypeSelectBtnClick(false);
                if (mEmotionManager.isShown()) {
                    mEmotionManager.hide();
                    mFooterView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the send state from errorCount or state, choosing the cast by isMultiChat rather than
     * by the object's type. Photo rows must have a mDatakeys entry with "percent", as
     * showPhotoMessage creates. Example: 42 shows "42%", and 100 hides the progress text and mask.
     * State values other than 0, 1 and -1 leave the bar and retry icon as they are.
     */
    protected void updateConversation(int index, JsonFileModel object) {
        View view = getViewByPosition(index, mListView);
        if (view != null) {
            View pBar = view.findViewById(ids.get(19));
            ImageView retry = (ImageView) view.findViewById(ids.get(12));
            int state = 0;
            if (isMultiChat()) {
                TeamMessage entity = (TeamMessage) object;
                state = entity.errorCount;
                if (entity.type != null && entity.type.equals(TeamMessage.MessageType.Photo)){
                    TextView progress = (TextView) view.findViewById(ids.get(16));
                    View mask = view.findViewById(ids.get(17));
                    HashMap<String, Object> map = mDatakeys.get(object);
                    if (map.get("percent").toString().equals("100")) {
                        progress.setVisibility(View.GONE);
                        mask.setVisibility(View.GONE);
                    } else {
                        progress.setText(map.get("percent").toString()+"%");
                    }
                }
            } else {
                UserMessage entity = (UserMessage) object;
                state = entity.state;
                if (entity.type != null && entity.type.equals(UserMessage.MessageType.Photo)){
                    TextView progress = (TextView) view.findViewById(ids.get(16));
                    View mask = view.findViewById(ids.get(17));
                    HashMap<String, Object> map = mDatakeys.get(object);
                    if (map.get("percent").toString().equals("100")) {
                        progress.setVisibility(View.GONE);
                        mask.setVisibility(View.GONE);
                    } else {
                        progress.setText(map.get("percent").toString()+"%");
                    }
                }
            }
            switch (state) {
                case 0:
                    pBar.setVisibility(View.INVISIBLE);
                    retry.setVisibility(View.GONE);
                    break;
                case -1:
                    pBar.setVisibility(View.GONE);
                    retry.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    pBar.setVisibility(View.VISIBLE);
                    retry.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void showNormalMsg(String text) {
        // Taken before the box changes, so later insertions and the final cursor are based on the
        // position at the time of the click.
        int index = mEditTextContent.getSelectionStart();
        if (!mEditTextContent.isFocused())
            mEditTextContent.requestFocus();
        mEditTextContent.setCursorVisible(true);
        // Keys starting with "[DEL]" send a synthetic backspace down and up, deleting as the
        // keyboard would.
        if (text.startsWith("[DEL]")) {// 发送删除键信息
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
            mEditTextContent.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
            mEditTextContent.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
        } else {
            Editable eb = mEditTextContent.getEditableText();
            // A cursor at the very end, or no selection (-1), falls through to append.
            if (index >= 0 && index < eb.length()) {
                eb.insert(index, text); // 光标所在位置插入文字
            } else {
                eb.append(text);
            }
            // The whole text is re-scanned so every face key, old and new, is shown as its image.
            // Example: "ab" with the cursor at 1 plus a three-character key gives "a" + key + "b",
            // with the cursor placed at 4.
            CharSequence smileyText = replace(mEditTextContent.getText());
            mEditTextContent.setText(smileyText);
            // 设置光标位置
            mEditTextContent.setSelection(index + text.length());
        }
    }

    /**
     * Reads only the image bounds first to size the decode, adds a pending row with a mDatakeys
     * entry at 0 percent, then decodes and PNG-encodes on a worker thread and uploads. Upload
     * callbacks update the row's percent and state and send the message once the file id is known.
     */
    private void showPhotoMessage(Uri imageUri) {
        final String imagePath = PhotoHelper.getPath(activity,
                imageUri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;


        BitmapFactory.decodeFile(imagePath, options);
        final long time = System.currentTimeMillis() / 1000;
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize;

        if (isMultiChat()) {
            //处理群消息
            entity_team_photo = TeamMessageManager.getInstance().getTeamMessage(CodecUtils.parseHexLong(mCustomUserOrGroupID), time);
            entity_team_photo.outgoing = false;
            entity_team_photo.errorCount = 1;
            entity_team_photo.type = TeamMessage.MessageType.Photo;

            HashMap<String, Object> map = new HashMap<String, Object>();
            // inSampleSize = floor(sqrt(w*h*4/32768 + 1)), at least 1. Example: 1000x800 gives
            // 3,200,000/32768 = 97, plus 1 is 98, and sqrt(98) truncates to 9, so the stored size
            // is 111x88. A 100x100 image gives sqrt(2), which truncates to 1.
            inSampleSize = (int) Math.sqrt(((width * height << 2) / (1024 << 5) + 1));
            map.put("width", width / inSampleSize);
            map.put("height", height / inSampleSize);
            // Thumbnail size is fixed at 300x300 whatever the image's shape.
            map.put("small_height", 300);
            map.put("small_width", 300);
            map.put("percent", 0);
            map.put("uri", imagePath);
            mDatakeys.put(entity_team_photo, map);

            mDataArrays.add(entity_team_photo);
        } else {
            //处理点对点消息
            entity_user_photo = UserMessageManager.getInstance().getMessageByPeer(mCustomUserOrGroupID, time);
            entity_user_photo.outgoing = false;
            entity_user_photo.state = 1;
            entity_user_photo.type = UserMessage.MessageType.Photo;

            HashMap<String, Object> map = new HashMap<String, Object>();
            inSampleSize = (int) Math.sqrt(((width * height << 2) / (1024 << 5) + 1));
            map.put("width", width / inSampleSize);
            map.put("height", height / inSampleSize);
            map.put("small_height", 300);
            map.put("small_width", 300);
            map.put("percent", 0);
            map.put("uri", imagePath);
            mDatakeys.put(entity_user_photo, map);

            mDataArrays.add(entity_user_photo);
        }

        // This upload's callbacks keep its own message, whatever a later photo puts in the fields.
        final TeamMessage entity_team_photo = this.entity_team_photo;
        final UserMessage entity_user_photo = this.entity_user_photo;

        // Shows the new row immediately, before any decoding or uploading starts.
        gifAdapter.notifyDataSetChanged();
        mListView.setSelection(gifAdapter.getCount() - 1);
        positions.add(gifAdapter.getCount() - 1);
        // The same Options object is reused for the real decode: the bounds-only flag is turned
        // off and the computed sample size applied. The decoder rounds a sample size that is not a
        // power of two down to one, so 9 decodes at 8.
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        final FileUploader uploader = new FileUploader();

        // The new row's index, captured for every callback of this upload.
        final int position = gifAdapter.getCount() - 1;
        uploader.doneEndListener = new BaseAction.ActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // Sets percent to 100 and refreshes the row before storing the uploader's fileId
                // in rawContent and calling sendPhotoMessage. The state is left at 1, so the
                // progress bar stays until something else changes it.
                Toast.makeText(activity, "" + uploader.fileId, Toast.LENGTH_SHORT).show();
                if (isMultiChat()) {
                    HashMap<String,Object> map = mDatakeys.get(entity_team_photo);
                    map.put("percent", 100);
                    updateConversation(position, entity_team_photo);
                    entity_team_photo.rawContent = uploader.fileId;
                    sendPhotoMessage(entity_team_photo, time);
                } else {
                    HashMap<String,Object> map = mDatakeys.get(entity_user_photo);
                    map.put("percent", 100);
                    updateConversation(position, entity_user_photo);
                    entity_user_photo.rawContent = uploader.fileId;
                    sendPhotoMessage(entity_user_photo, time);
                }
            }
        };
        uploader.progressListener = new BaseAction.ActionProgressListener() {
            @Override
            public void onActionPartiallyDone(double value) {
                // Truncates the reported progress, so 42.9 shows as 42%.
                int percent =(int)value;
                if (isMultiChat()) {
                    HashMap<String,Object> map = mDatakeys.get(entity_team_photo);
                    map.put("percent", percent);
                    updateConversation(position, entity_team_photo);
                } else {
                    HashMap<String,Object> map = mDatakeys.get(entity_user_photo);
                    map.put("percent", percent);
                    updateConversation(position, entity_user_photo);
                }
            }
        };
        uploader.failedListener = new BaseAction.ActionFailedListener() {
            @Override
            public void onActionFailed(String reason) {
                // A failure marks the message -1 and forces percent to 100, so updateConversation
                // hides the photo's progress and mask and shows the retry icon.
                if (isMultiChat()) {
                    entity_team_photo.errorCount = -1;
                    HashMap<String,Object> map = mDatakeys.get(entity_team_photo);
                    map.put("percent", 100);
                    updateConversation(position, entity_team_photo);
                } else {
                    entity_user_photo.state = -1;
                    HashMap<String,Object> map = mDatakeys.get(entity_user_photo);
                    map.put("percent", 100);
                    updateConversation(position, entity_user_photo);
                }
            }
        };
        // Decoding and compressing run off the UI thread. They start once the listeners above are
        // in place, so the uploader reports to all of them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 按采样率解码图片并上传
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                uploader.buffer = Bitmap2Bytes(bitmap);
                // begin is handed to AppContext.post instead of being called on the worker thread.
                // The buffer is filled before the post.
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        uploader.begin();
                    }
                });
            }
        }).start();

    }

    /**
     * Hold the most recent photo message of each kind. Each upload's callbacks work on local
     * copies instead.
     */
    UserMessage entity_user_photo;
    TeamMessage entity_team_photo;


    /**
     * Releases PhotoHelper, stops every GIF animation and closes any open footer panel when the
     * view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PhotoHelper.release();
        mGifEmotionUtils.stopAll();
        if (mFooterView.getVisibility() == View.VISIBLE) {
            _onTypeSelectBtnClick(false);
            if (mEmotionManager.isShown()) {
                mEmotionManager.hide();
                mFooterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when MSG_SEND_AUDIO is handled. A MediaPlayer prepares the recorded file, and if that
     * throws, no message is added. The file is read into memory and uploaded, and the send happens
     * in the completion callback. Only point-to-point messages store audio_duration in mDatakeys.
     * Any exception is printed and the message dropped.
     */
    private void showAudioMsg() {
        MediaPlayer mediaPlayer = null;
        FileInputStream fis = null;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mVoiceRecordDialog.filePath);
            mediaPlayer.prepare();
            final long time = System.currentTimeMillis() / 1000;
            if (isMultiChat()) {
                final long groupId = CodecUtils.parseHexLong(mCustomUserOrGroupID);
                entity_team_audio = TeamMessageManager.getInstance().getTeamMessage(groupId, time);
                entity_team_audio.outgoing = false;
                entity_team_audio.errorCount = 1;
                entity_team_audio.rawContent = null;
                entity_team_audio.type = TeamMessage.MessageType.Audio;

                mDataArrays.add(entity_team_audio);
                gifAdapter.notifyDataSetChanged();
                // Only the group branch clears the text box. The point-to-point branch leaves it
                // as it is.
                mEditTextContent.setText("");
                mListView.setSelection(gifAdapter.getCount() - 1);

                positions.add(gifAdapter.getCount() - 1);
            } else {
                entity_user_audio = UserMessageManager.getInstance().getMessageByPeer(mCustomUserOrGroupID, time);
                entity_user_audio.outgoing = false;
                entity_user_audio.state = 1;
                entity_user_audio.type = UserMessage.MessageType.Audio;

                entity_user_audio.mLocalFileName = null;

                HashMap<String, Object> map = new HashMap<String, Object>();
                // Duration in milliseconds from the prepared player, stored for the adapter under
                // "audio_duration".
                map.put("audio_duration", mediaPlayer.getDuration());
                mDatakeys.put(entity_user_audio, map);


                mDataArrays.add(entity_user_audio);
                gifAdapter.notifyDataSetChanged();
                mListView.setSelection(gifAdapter.getCount() - 1);

                positions.add(gifAdapter.getCount() - 1);
            }
            // This upload's callbacks keep its own message, whatever a later recording puts in the
            // fields.
            final TeamMessage entity_team_audio = this.entity_team_audio;
            final UserMessage entity_user_audio = this.entity_user_audio;

            final FileUploader uploader = new FileUploader();
            final int position = gifAdapter.getCount() - 1;
            uploader.doneEndListener = new BaseAction.ActionDoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    if (isMultiChat()) {
                        // The group path refreshes the row before setting rawContent. The
                        // point-to-point path sets rawContent and sends without refreshing the
                        // row.
                        updateConversation(position, entity_team_audio);
                        entity_team_audio.rawContent = uploader.fileId;
                        entity_team_audio.mLocalFileName = null;
                        sendAudioMessage(entity_team_audio, time);
                    } else {
                        entity_user_audio.rawContent = uploader.fileId;
                        sendAudioMessage(entity_user_audio, time);
                    }
                }
            };
            uploader.failedListener = new BaseAction.ActionFailedListener() {
                @Override
                public void onActionFailed(String reason) {
                    if (isMultiChat()) {
                        entity_team_audio.errorCount = -1;
                        updateConversation(position, entity_team_audio);
                    } else {
                        entity_user_audio.state = -1;
                        updateConversation(position, entity_user_audio);
                    }
                }
            };

            fis = new FileInputStream(mVoiceRecordDialog.filePath);
            // The buffer is sized by available() and filled with one read call before the upload
            // begins.
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            uploader.buffer = bytes;
            uploader.begin();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the player is released and the stream closed even when
            // preparing or reading throws.
            if (mediaPlayer != null)
                mediaPlayer.release();
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hold the most recent audio message of each kind. Each upload's callbacks use local copies
     * instead.
     */
    TeamMessage entity_team_audio;
    UserMessage entity_user_audio;

    @Override
    public void onError(String error) {
        // Recording errors reset the dialog, since this view is registered as its errorListener.
        this.mVoiceRecordDialog.reset();
    }

    /**
     * Only stores the values. They reach the activity when the back button is pressed.
     */
    public void setResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }


    /**
     * Updates both the field and the live EmoticonText, so the new cap applies to later animation
     * calls.
     */
    public void setDisplayMaxGifNumPerMessage(int num) {
        if (num <= 0)
            throw new RuntimeException("setMaxGifNumInMessage\uff08\uff09\u65b9\u6cd5\uff0c\u53c2\u6570\u5fc5\u987b\u5927\u4e8e 0 !");
        this.displayMaxGifNumInMessage = num;
        mGifEmotionUtils.setMaxAnimated(num);
    }

    /**
     * These setters change only the adapter. The constructor-time fields keep their old values.
     */
    public void setDisplayUserName(boolean isShow) {
        gifAdapter.setShowName(isShow);
    }

    public void setDisplayUserHead(boolean isShow) {
        gifAdapter.setShowAvatar(isShow);
    }

    public void setDisplayUserHeadRoundCorner(int radius) {
        gifAdapter.setCornerRadius(radius);
    }

    /**
     * 刷新第 index 条到第 showNum 条消息中的 GIF 表情显示
     */
    final void updataScreenGif(int index, int showNum) {
        for (; index <= showNum; index++) {
            Object dataArray = mDataArrays.get(index);
            if (dataArray instanceof UserMessage) {
                UserMessage data = (UserMessage) dataArray;
                View displayView = getViewByPosition(index, mListView);
                if (displayView != null) {
                    TextView textView = (TextView) displayView
                            .findViewById(data.outgoing ? ids.get(6) : ids.get(14));
                    mGifEmotionUtils.setAnimatedText(textView, data.rawContent, mHandler);
                }
            } else if (dataArray instanceof TeamMessage) {
                TeamMessage data = (TeamMessage) dataArray;
                View displayView = getViewByPosition(index, mListView);
                if (displayView != null) {
                    TextView textView = (TextView) displayView
                            .findViewById(data.outgoing ? ids.get(6) : ids.get(14));
                    mGifEmotionUtils.setAnimatedText(textView, data.rawContent, mHandler);
                }
            } else if (dataArray instanceof IMUserChatMessage) {
                IMUserChatMessage data = (IMUserChatMessage) dataArray;
                View displayView = getViewByPosition(index, mListView);
                if (displayView != null) {
                    TextView textView = (TextView) displayView
                            .findViewById(data.isReceivedMessage() ? ids.get(6) : ids.get(14));
                    mGifEmotionUtils.setAnimatedText(textView, data.getText(), mHandler);
                }
            } else if (dataArray instanceof IMGroupChatMessage) {
                IMGroupChatMessage data = (IMGroupChatMessage) dataArray;
                View displayView = getViewByPosition(index, mListView);
                if (displayView != null) {
                    TextView textView = (TextView) displayView
                            .findViewById(data.isReceivedMessage() ? ids.get(6) : ids.get(14));
                    mGifEmotionUtils.setAnimatedText(textView, data.getText(), mHandler);
                }
            }
        }
    }

}
