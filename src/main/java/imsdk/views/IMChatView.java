/*
 * A chat screen built as a FrameLayout: it inflates its own layout, lists one conversation's
 * messages through a UserChatAdapter, and lets the user type text, pick faces, record voice or
 * send photos. A conversation is bound either by the constructor that takes a user ID or by
 * setCustomUserID after the XML constructor, and until then there is no adapter or history.
 * mInputState records which input is open (keyboard, face panel, plus panel, record button or
 * none). Each button, touch listener, the back key and the detach step read it to close the old
 * input before opening the next. The ids list from initIDs is shared with the adapter, and onClick
 * tells views apart by its fixed indices.
 */
package imsdk.views;

import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import app.im.bridge.RecordSendHandler;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.UserChatMessageHistory;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;
import app.chat.adapter2.UserChatAdapter;
import app.emoji.panel.EmoticonPanel;
import app.emoji.panel.EmoticonText;
import app.emoticon.AppLog;
import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.emoticon.ResourceLookup;
import app.emoji.animation.ChatViewCallback;
import app.download.BaseAction;
import app.filecache.FileMessageSender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * --------------------------------------
 *  |                                            |                                      |
 *  |                                  |
 *  | ListView |
 *  |                                            |                                      |
 *  |                                            |                                      |
 *  |                                            |                                      |
 *  |--------------------------------------|
 *  | Bottom : Manager Layout |
 *  ---------------------------------------
 * 
 */
public final class IMChatView extends FrameLayout implements
                                                      ChatViewCallback.ChatViewListener,
                                                      View.OnClickListener {

    /**
     * Handed to the adapter so a message row can close whatever input is open; the view passed in
     * only supplies the window token for hiding the keyboard.
     */
    public interface ActionEvent {
        void hideAnyInput(View viewForHideSoftInputMethod);
    }

    /**
     * Request code for the gallery pick; onActivityResult matches it and reads the chosen image
     * from the result Intent's data.
     */
    private static final int CHOOSE_PHOTO = 0;

    /**
     * Fallback GIF limit per message, used when the XML attribute is absent or not positive.
     */
    private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;

    /**
     * Handler message codes read by processHandlerMessage: MSG_SEND_EMOTION is accepted but does
     * nothing, while MSG_SEND_CLASSICAL_EMOTION carries a face key string in msg.obj.
     */
    public static final int MSG_SEND_EMOTION = 4;

    public static final int MSG_SEND_CLASSICAL_EMOTION = 5;

    /**
     * Request code for the camera; its result is read from mImageUri rather than from the Intent,
     * since the photo is written to that Uri.
     */
    private static final int TAKE_PHOTO = 1;

    /**
     * Last text built by replace, or null. When it is set, showNormalMsg inserts a face straight
     * into it; when null, the whole field is rebuilt through replace. Sending, deleting and
     * opening the face panel reset it to null.
     */
    private SpannableStringBuilder builder;

    /**
     * Photo message made by showPhotoMessage for the current peer and the current time in seconds.
     */
    private UserMessage entity_user_photo;

    /**
     * Resource IDs looked up by name in initIDs and then read by fixed index here and in the
     * adapter, so their order must not change.
     */
    ArrayList<Integer> ids;

    /**
     * Input states held in mInputState. PLUS is 10 rather than following 0 to 3, and any other
     * value falls to the default branches of the switches.
     */
    private final int INPUT_STATE_NOTHING = 0;

    private final int INPUT_STATE_TEXT = 1;

    private final int INPUT_STATE_FACE = 2;

    private final int INPUT_STATE_AUDIO = 3;

    private final int INPUT_STATE_PLUS = 10;

    /**
     * Height the root layout gained on its last large growth; reCountListHeight gives the footer
     * this height so a panel fills the space the keyboard left. Stays 0 until the first such
     * resize.
     */
    int mKeyboardHeight;

    /**
     * Face panel driving mFacesViewPager; created in initViews only after the pager is found.
     */
    EmoticonPanel mEmotionManager;

    /**
     * Created once by getHandler on the main looper; also passed to GIF animation in
     * updataScreenGif.
     */
    private Handler mHandler;

    /**
     * Shows and hides the soft keyboard on each switch between inputs.
     */
    InputMethodManager mInputMethodManager;

    // 聊天列表
    UserChatAdapter mAdapter;

    // 表情匹配 pattern
    private Pattern pattern;

    // 用于保存用户新拍的图片
    private Uri mImageUri;

    /** 录音弹窗 **/
    ChatViewCallback mVoiceRecordDialog;

    /** 输入状态 **/
    int mInputState = INPUT_STATE_NOTHING;

    /**
     * 点击back , onActivityResult 需要 发送的 Result
     */
    private int resultCode;

    /**
     * 点击back , onActivityResult 需要发送的 data
     */
    private Intent data;

    /** Views */
    private Button mTitleRightBtn;

    private ImageButton mFaceBtn; // 输入表情和键盘切换的按钮

    private ImageButton mPlusBtn;

    // GIF Emotion
    EmoticonText mGifEmotionUtils;

    // 位图表情view pager
    private ViewPager mFacesViewPager;

    // 表情页面的索引panel
    private View mFacesViewPagerIndexPanel;

    // 底部plus
    private View mPlusContentView;

    // 选择相册
    private ImageButton mChoosePhotoBtn;

    // 拍照
    private ImageButton mTakePhotoBtn;

    // 录音
    Button mRecordBtn;

    // 发送/语音 切换
    ImageButton mSendOrAudioSwitchBtn;

    // 标题
    private TextView mTitleTextView;

    // 返回键
    private Button mBackBtn;

    /**
     * 文本输入框
     */
    EditText mContentEditText;

    /**
     * 底部视窗
     */

    View mFooterView;

    /**
     * 消息ListView
     */
    ListView mListView;

    /**
     * First visible list position from onScroll; with mLastVisibleItem it bounds which rows are
     * animated when scrolling stops.
     */
    int mFirstVisibleItem;

    int mLastVisibleItem;

    /**
     * Latest scroll state from onScrollStateChanged.
     */
    int mScrollState;

    /**
     * Root layout whose size changes are used to measure the keyboard.
     */
    private IMResizeLayout mResizeLayout;

    /**
     * GIF limit per message given to EmoticonText; it comes from XML, setMaxGifCountInMessage or
     * the default 9.
     */
    private int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;

    /**
     * Hosting activity, needed for resources, the window's soft input mode, photo pickers, results
     * and finishing.
     */
    Activity mActivity;

    // 会话仓库
    UserChatMessageHistory mUserChatMsgHistory;

    // new-message observer, taken off the notification center while the view is detached
    private Observer mNewMsgObserver;

    // 当前会话
    String mCustomUserID = "";

    // View Flags
    private boolean mTitleBarVisible = false; // 是否显示 TitleBar

    private boolean mUserMainPhotoVisible = false; // 用户头像是否显示

    private int mUserMainPhotoCornerRadius = 0; // 用户主图像圆角半径

    private boolean mUserNameVisible = false; // 用户名是否显示

    /**
     * Closes the open input and returns to NOTHING. FACE hides the panel and then falls through to
     * hide the footer like PLUS; TEXT only hides the keyboard, using the token of the given view.
     */
    ActionEvent mActionEvent = new ActionEvent() {
        @Override
        public void hideAnyInput(View viewForHideSoftInputMethod) {
            switch (mInputState) {
            case INPUT_STATE_FACE:
                mEmotionManager.hide();
            case INPUT_STATE_PLUS:
                mFooterView.setVisibility(View.GONE);
                break;
            case INPUT_STATE_AUDIO:
                mFooterView.setVisibility(View.GONE);
                break;
            case INPUT_STATE_TEXT:
                mInputMethodManager.hideSoftInputFromWindow(viewForHideSoftInputMethod.getWindowToken(), 0);
                break;
            case INPUT_STATE_NOTHING:
            default:
                break;
            }
            mInputState = INPUT_STATE_NOTHING;
        }
    };

    /**
     * Common ctor
     *
     * @param context
     * @param attrs
     */
    public IMChatView(final Context context, final AttributeSet attrs) {

        // Delegates with defStyle 0.
        this(context, attrs, 0);
    }

    /**
     * Common ctor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public IMChatView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        // The view sets its window's input mode, starts photo pickers and finishes its host, so
        // the context must be an Activity.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
        }
        mActivity = (Activity)context;

        TypedArray array = null;
        try {

            // The styleable array and each attribute index are looked up by name through
            // ResourceLookup; each attribute is read only if set, so absent ones keep the field
            // defaults.
            array = context.obtainStyledAttributes(attrs, ResourceLookup.getIntArrayResource(mActivity, "styleable", "IMChatView"));

            // ////////////////////// max_gif_count_in_message
            final int index_max_gif_count_in_message = ResourceLookup.getResourceId(mActivity, "styleable",
                                                                                    "IMChatView_max_gif_count_in_message");
            if (array.hasValue(index_max_gif_count_in_message)) {
                final int maxCountInMessage = array.getInteger(index_max_gif_count_in_message, DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
                // A value of 0 or below falls back to 9: max_gif_count_in_message = 0 gives 9,
                // while 3 stays 3.
                if (maxCountInMessage <= 0) {
                    mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
                } else {
                    mMaxGifCountInMessage = maxCountInMessage;
                }
            } else {
                mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
            }

            // /////////////////////// title_bar_visible
            final int index_title_bar_visible_flag = ResourceLookup.getResourceId(mActivity, "styleable",
                                                                                   "IMChatView_title_bar_visible");
            if (array.hasValue(index_title_bar_visible_flag)) {
                // Boolean flags keep their current value as the fallback if the attribute cannot
                // be read.
                mTitleBarVisible = array.getBoolean(index_title_bar_visible_flag, mTitleBarVisible);
            }

            // /////////////////////// main_photo_visible
            final int index_main_photo_visible_flag = ResourceLookup.getResourceId(mActivity, "styleable",
                                                                                   "IMChatView_main_photo_visible");
            if (array.hasValue(index_main_photo_visible_flag)) {
                mUserMainPhotoVisible = array.getBoolean(index_main_photo_visible_flag, mUserMainPhotoVisible);
            }

            // /////////////////////// main_photo_corner_radius
            final int index_main_photo_corner_radius = ResourceLookup.getResourceId(mActivity, "styleable",
                                                                                    "IMChatView_main_photo_corner_radius");
            if (array.hasValue(index_main_photo_corner_radius)) {
                // The corner radius is read as a dimension and converted to whole pixels.
                mUserMainPhotoCornerRadius = array.getDimensionPixelSize(index_main_photo_corner_radius, mUserMainPhotoCornerRadius);
            }
        } finally {
            // recycle runs in finally so the TypedArray is returned even if a lookup throws.
            if (null != array) {
                array.recycle();
            }
        }

        // Views come before listeners because addListeners uses the fields initViews fills. This
        // constructor binds no conversation, so setCustomUserID must be called before the list has
        // an adapter or a history.
        initViews(context);

        addListeners();
    }

    /**
     * Common ctor
     *
     * @param context
     * @param customUserID
     */
    public IMChatView(final Context context, final String customUserID) {

        super(context);

        if (null == context) {
            EmoticonText.logError();
            throw new RuntimeException("context不能为null");
        }

        if (!(context instanceof Activity)) {
            EmoticonText.logError();
            throw new RuntimeException("context必须为Activity 如:MainActivity.this");
        }

        // An invalid user ID throws with the error text RecordSendHandler reports.
        if (!RecordSendHandler.checkUserId(customUserID)) {
            throw new RuntimeException(RecordSendHandler.getError());
        }

        mCustomUserID = customUserID;

        // If no history exists for the ID only an error is logged, and the view gets no layout,
        // listeners or adapter, since initViews runs only in the other branch.
        mUserChatMsgHistory = MessageHistoryManager.getInstance().getChatHistory(customUserID);

        if (null == mUserChatMsgHistory) {
            EmoticonText.logError();

        } else {

            // new Message notification listener
            NotificationCenter.getInstance().addObserver(mUserChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer() {

                @Override
                public void update(Observable observable, Object data) {

                    System.out.println("getNewMsgNotificationKey");

                    // The observer can fire before the adapter exists, so it checks mAdapter; each
                    // notification refreshes the list and scrolls to the newest row.
                    if (null != mAdapter) {

                        mAdapter.notifyDataSetChanged();

                        mListView.setSelection(mAdapter.getCount() - 1);

                    }
                }
            });

            // Built after the observer is registered but before the adapter, which needs ids and
            // mGifEmotionUtils from initViews.
            initViews(context);

            addListeners();

            // The adapter takes the display flags as they stand now; later setters push changes to
            // it.
            if (null == mAdapter) {
                // 用户消息仓库
                mAdapter = new UserChatAdapter(context, mGifEmotionUtils, ids, mUserNameVisible, mUserMainPhotoVisible,
                                            mUserMainPhotoCornerRadius, mActionEvent, mCustomUserID);
                // 联系人（消息内容）
                mListView.setAdapter(mAdapter);
                // Selects the last row: with 20 messages, row 19.
                mListView.setSelection(mAdapter.getCount() - 1);

                // Resend and item clicks both come back to this view's onClick.
                mAdapter.setResendListener(this);
                mAdapter.setClickListener(this);

            } else {
                // With an existing adapter only the session is switched before scrolling to the
                // end.
                mAdapter.setSessionId(mCustomUserID);
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        }
    }

    /**
     * add all listeners for some views
     */
    private void addListeners() {

        // ///////////// scrollable list ///////////////

        // 点击list时
        mListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                boolean consumed = false;

                switch (mInputState) {
                // FACE marks the touch as consumed and falls through into PLUS with AUDIO to hide
                // the footer. With no panel open (NOTHING, or AUDIO's record button) the list
                // keeps the touch, so it scrolls and takes taps.
                case INPUT_STATE_FACE:
                    consumed = true;
                case INPUT_STATE_AUDIO:
                case INPUT_STATE_PLUS:
                    mFooterView.setVisibility(View.GONE);
                    break;
                case INPUT_STATE_NOTHING:
                    consumed = false;
                    break;
                case INPUT_STATE_TEXT:
                    consumed = true;
                    // In TEXT the touch is consumed, the window's keyboard is set always hidden
                    // and closed, but mInputState stays TEXT.
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    break;
                default:
                    break;
                }
                return consumed;
            }
        });
        // listview滚动时（更新可见图像）
        mListView.setOnScrollListener(new OnScrollListener() {

            // 加载进度
            private int currentTotalCount;

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // firstVisibleItem: 第一个可见项位置
                // visibleItemCount: 可见项目个数
                // totalItemCount: 总项目个数
                mFirstVisibleItem = firstVisibleItem;
                // Example: first visible 5 with 4 visible rows gives last visible 8.
                mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;

                if (totalItemCount < currentTotalCount) {

                    currentTotalCount = 0;

                }

            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                // GIFs run only while the list is idle: stopping shows them for the rows on
                // screen, any other state stops all of them.
                mScrollState = scrollState;

                // 停止滚动
                if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // 显示GIF
                    updataScreenGif(mFirstVisibleItem, mLastVisibleItem);

                } else {
                    // 停止GIF引擎
                    mGifEmotionUtils.stopAll();
                }

            }

        });

        // ///////////// record button ///////////////
        mRecordBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                // Press to talk: the record dialog takes every touch, so the button never produces
                // a click. It is made on the first touch and records to the current user.
                if (null == mVoiceRecordDialog) {
                    // Made on first touch with this view's Handler; recording errors come back
                    // through onError.
                    mVoiceRecordDialog = new ChatViewCallback(mActivity, getHandler());
                    mVoiceRecordDialog.errorListener = IMChatView.this;
                }
                // The user ID is set on every touch so recordings go to the peer bound at that
                // moment, even after setCustomUserID.
                mVoiceRecordDialog.userId = mCustomUserID;
                return mVoiceRecordDialog.onTouch(v, event, mRecordBtn);
            }
        });
        // ///////////// edit text ///////////////
        mContentEditText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                // Touches are consumed unless the keyboard is already active, so the first tap
                // from another state only closes the open panel, switches the window to resize for
                // the keyboard and forces the keyboard open.
                boolean consumed = true;

                if (INPUT_STATE_TEXT == mInputState) {
                    consumed = false;
                } else {
                    switch (mInputState) {
                    case INPUT_STATE_TEXT:
                        EmoticonText.logError();
                        break;
                    // FACE falls through to PLUS so the footer is hidden in both cases.
                    case INPUT_STATE_FACE:
                        mEmotionManager.hide();
                    case INPUT_STATE_PLUS:
                        mFooterView.setVisibility(View.GONE);
                        break;
                    case INPUT_STATE_AUDIO:
                        EmoticonText.logError();
                        break;
                    default:
                        break;
                    }

                    // ADJUST_RESIZE lets the root layout shrink with the keyboard, which is what
                    // the resize listener measures; the panel paths switch to ADJUST_PAN instead.
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mInputMethodManager.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);
                    mInputState = INPUT_STATE_TEXT;
                }

                return consumed;
            }
        });
        mContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                // When the field is emptied, setText("") clears any spans left in the Editable.
                // It runs only when text was removed, so the setText("") it makes (before == 0)
                // does not re-enter it.
                final String text = mContentEditText.getText().toString();
                if (text.length() <= 0 && before > 0) {

                    mContentEditText.setText("");
                }

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        // ///////////// send image ///////////////
        IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {

            // Of the bitmap callbacks, only the final bitmap and the progress update the list;
            // this arrival callback is empty.
            @Override
            public void onReceiveBitmapMessage(final String messageID, final String senderID, final long date) {
            }

            @Override
            public void onReceiveBitmap(final android.graphics.Bitmap bitmap, final String messageID, final String senderID,
                                        final long date) {

                if (null != mAdapter) {

                    // The adapter's messagePositions maps the message ID, parsed as a hex long, to
                    // a list position; IDs with no row are ignored.
                    final Integer messagePosition = mAdapter.messagePositions.get(CodecUtils.parseHexLongObject(messageID));
                    if (null != messagePosition) {

                        // History indices run opposite to list positions: with 10 items, row 0
                        // reads item 9 and row 9 reads item 0.
                        final UserMessage userMessage = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.items.size() - 1
                                                                                       - messagePosition);
                        // For a row off screen getViewByPosition builds a new view, so changes
                        // made below are not visible until the adapter rebuilds that row.
                        final View messageView = getViewByPosition(messagePosition, mListView);
                        if (null != userMessage.type) {
                            if (userMessage.type.equals(UserMessage.MessageType.Photo)) {

                                final TextView progress = (TextView)messageView.findViewById(ids.get(8));
                                final View mask = messageView.findViewById(ids.get(9));

                                // The download is complete, so the mask and percentage over the
                                // photo are hidden.
                                mask.setVisibility(View.GONE);
                                progress.setVisibility(View.GONE);

                                final ImageView photoView = (ImageView)messageView.findViewById(ids.get(10));
                                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)photoView.getLayoutParams();
                                // The photo view is sized to the bitmap's pixels: a 300 × 200
                                // bitmap gives a 300 × 200 view.
                                layoutParams.height = bitmap.getHeight();
                                layoutParams.width = bitmap.getWidth();
                                AppLog.log("=== IMchatVIew  photo.mBitmap 尺寸 ： 宽= " + layoutParams.width + "  高=" + layoutParams.height);
                                photoView.setLayoutParams(layoutParams);
                                photoView.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceiveBitmapProgress(final double progress, final String messageID, final String senderID, final long date) {
                if (null != mAdapter) {

                    final Integer messagePosition = mAdapter.messagePositions.get(CodecUtils.parseHexLongObject(messageID));
                    if (null != messagePosition) {

                        final UserMessage userMessage = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.items.size() - 1
                                                                                       - messagePosition);
                        final View messageView = getViewByPosition(messagePosition, mListView);
                        if (null != userMessage.type) {
                            if (userMessage.type.equals(UserMessage.MessageType.Photo)) {

                                // A received photo is drawn on the left, so these are the
                                // left-side progress and mask views, ids 8 and 9, as in
                                // onReceiveBitmap.
                                final TextView progressView = (TextView)messageView.findViewById(ResourceLookup.getResourceId(mActivity,
                                                                                                                             "id",
                                                                                                                             "content_left_image_progress"));

                                final View maskView = messageView.findViewById(ResourceLookup.getResourceId(mActivity, "id",
                                                                                                            "content_left_image_mask"));

                                maskView.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.VISIBLE);
                                // The progress is cut to an int, so 42.7 shows as "42%".
                                progressView.setText((int)progress + "%");
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * pattern, built from the face map of EmoticonManager
     *
     *
     * @return pattern
     */
    private Pattern buildPattern() {

        // Capacity starts at three characters per face key and grows as needed.
        final StringBuilder patternString = new StringBuilder(EmoticonManager.getFaceMap().size() * 3);
        patternString.append('(');
        for (final String key : EmoticonManager.getFaceMap().keySet()) {
            // Delete keys are left out so the delete entry never matches typed text.
            if (!key.startsWith("[DEL]")) {
                // Pattern.quote wraps each key in \Q...\E, so brackets and other regex signs in
                // keys match literally.
                patternString.append(Pattern.quote(key));
                patternString.append('|');
            }
        }
        // The trailing '|' becomes ')': keys "[a]" and "[b]" give (\Q[a]\E|\Q[b]\E).
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString()); // pattern
    }

    /**
     * Returns the on-screen child for a visible position, otherwise a new view from the adapter
     * that is built without a recycled view and is not in the list. Example: first visible 10 with
     * 6 children covers 10 to 15; position 12 returns child 2, while position 20 builds a new
     * view.
     */
    final View getViewByPosition(final int userMessagePosition, final ListView listView) {

        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (userMessagePosition < firstListItemPosition || userMessagePosition > lastListItemPosition) {
            return listView.getAdapter().getView(userMessagePosition, null, listView);
        } else {
            return listView.getChildAt(userMessagePosition - firstListItemPosition);
        }
    }

    /**
     * init components
     */
    private void initCtrls() {

        // Title bar visibility follows the flag read from XML attributes in the constructor.
        if (mTitleBarVisible) {

            findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.GONE);
        }

        // UIs
        mBackBtn = (Button)findViewById(ids.get(25));
        mTitleTextView = (TextView)findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_title"));
        mTitleRightBtn = (Button)findViewById(ids.get(30));

        mListView = (ListView)findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_listview"));
        mFaceBtn = (ImageButton)findViewById(ids.get(27));
        mPlusBtn = (ImageButton)findViewById(ids.get(26));
        mContentEditText = (EditText)findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_edittext"));
        // The text field takes focus from the start.
        mContentEditText.requestFocus();
        mSendOrAudioSwitchBtn = (ImageButton)findViewById(ids.get(24));
        mRecordBtn = (Button)findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_record"));

        mFooterView = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_footer"));

        mFacesViewPager = (ViewPager)findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_facesviewpager"));
        mFacesViewPagerIndexPanel = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_facesindexpanel"));
        mPlusContentView = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_pluscontent"));
        mChoosePhotoBtn = (ImageButton)findViewById(ids.get(28));
        mTakePhotoBtn = (ImageButton)findViewById(ids.get(29));
        // The root must be an IMResizeLayout; its resize callback measures the keyboard.
        mResizeLayout = (IMResizeLayout)findViewById(ids.get(31));

        mResizeLayout.setOnResizeListener(new IMResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(final int w, final int h, final int oldw, final int oldh) {

                // The first layout, with oldh 0, gives no baseline and is skipped. Growth of more
                // than 100 pixels is taken as the keyboard's height: 1000 to 1600 stores 600.
                // Smaller changes and shrinking leave mKeyboardHeight unchanged.
                if (oldh == 0) {

                } else if (h - oldh > 100) { // 键盘上来了

                    mKeyboardHeight = h - oldh;

                    // The panel matching the state is shown again and the footer resized to fill
                    // the measured height.
                    switch (mInputState) {
                    case INPUT_STATE_FACE:
                        mFacesViewPager.setVisibility(View.VISIBLE);
                        break;
                    case INPUT_STATE_PLUS:
                        mPlusContentView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                    }
                    reCountListHeight();

                }
            }

            @Override
            public void OnFontSizeChanged() {
            }
        });

    }

    /**
     * init id
     */
    private void initIDs() {

        // A new list on each call, so the indices always start from 0.
        ids = new ArrayList<Integer>();

        // Index 0 is a layout ID; every later entry is a view ID.
        ids.add(ResourceLookup.getResourceId(mActivity, "layout", "imchatview_item_chatting")); // 0
                                                                                                // 最顶层

        // system
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_system")); // 1
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_system_content")); // 2

        // left
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_userhead")); // 3
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_addon")); // 4
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_username")); // 5
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_content")); // 6 left
                                                                                              // text

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_root")); // 7
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_progress")); // 8
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_mask")); // 9

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image")); // 10

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_userhead")); // 11
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_addon")); // 12
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_username")); // 13
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_content")); // 14
                                                                                               // right
                                                                                               // text

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_root")); // 15
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_progress")); // 16
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_mask")); // 17

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image")); // 18
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_progress")); // 19

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left")); // 20
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right")); // 21
        // Entries 22 and 23 are 0 so the indices from 24 on keep their places for onClick and the
        // adapter.
        ids.add(0); // 22
        ids.add(0); // 23

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_sendoraudioswtich")); // 24
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_back")); // 25
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_plus")); // 26
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_face")); // 27
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_choosephoto")); // 28
        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_takephoto")); // 29

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebarright")); // 30

        ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_root")); // 31

    }

    /**
     * init buttons
     */
    private void initListeners() {

        // All these buttons route to onClick, which tells them apart by ID.
        mSendOrAudioSwitchBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mPlusBtn.setOnClickListener(this);
        mFaceBtn.setOnClickListener(this);
        mChoosePhotoBtn.setOnClickListener(this);
        mTakePhotoBtn.setOnClickListener(this);

        mTitleRightBtn.setOnClickListener(this);

    }

    /**
     * init views, set their positions
     *
     * @param context
     */
    private void initViews(final Context context) {

        if (!(context instanceof Activity)) {
            throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
        }
        mActivity = (Activity)context;
        // PhotoHelper is set up with the activity here and released in onDetachedFromWindow.
        PhotoHelper.init(mActivity);

        // Inflated into this view as parent, so findViewById in initCtrls finds the children.
        LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context, "layout", "imchatview"), this);

        // IDs must exist before initCtrls, which reads them by index.
        initIDs();

        // 获取输入法对象
        mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        initCtrls();

        initListeners();

        // getHandler creates the Handler here if it does not exist yet, so panel messages reach
        // processHandlerMessage.
        mEmotionManager = new EmoticonPanel(mActivity, mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());

        // Made with the current GIF limit; it must exist before the adapter, which receives it.
        mGifEmotionUtils = new EmoticonText(mMaxGifCountInMessage);

        if (null != mEmotionManager) {

            System.out.println("mEmotionManager != null");

        }
    }

    /**
     * onBackBtnClick
     */
    private void onBackBtnClick(final View v) {
        // The keyboard is hidden, the result stored by setResult is handed to the activity
        // (resultCode 0 and null data if it was never called), and the activity finishes.
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        mActivity.setResult(resultCode, data);
        mActivity.finish();
    }

    /**
     * onChoicePhotoBtnClick
     */
    private void onChoicePhotoBtnClick(final View v) {

        // The result comes back through onActivityResult with CHOOSE_PHOTO.
        PhotoHelper.choosePhoto(mActivity, CHOOSE_PHOTO); // 选择相册
    }

    /**
     * onFaceBtnClick
     */
    private void onFaceBtnClick(final View v) {

        // A second press of the face button closes the panel and footer.
        if (INPUT_STATE_FACE == mInputState) {

            mEmotionManager.hide();
            mFooterView.setVisibility(View.GONE);
            mInputState = INPUT_STATE_NOTHING;

        } else {
            switch (mInputState) {
            case INPUT_STATE_PLUS:

                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            // In TEXT the window switches to ADJUST_PAN and the footer takes the keyboard's height
            // before the keyboard is hidden, so the panel appears where the keyboard was without
            // the layout resizing.
            case INPUT_STATE_TEXT:

                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                reCountListHeight();
                mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
                break;
            case INPUT_STATE_FACE:
                EmoticonText.logError();
                break;
            case INPUT_STATE_AUDIO:
                // From AUDIO the switch routine first restores the text field, leaving the state
                // TEXT, and the face panel then opens.
                onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_NOTHING:
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            default:
                EmoticonText.logError();
                break;
            }

            // builder is reset so the next face inserted rebuilds the field through replace.
            mEmotionManager.show();
            mInputState = INPUT_STATE_FACE;
            builder = null;
        }
    }

    /**
     * onPlusBtnClick
     */
    private void onPlusBtnClick(final View v) {

        // A second press of the plus button closes the footer.
        if (INPUT_STATE_PLUS == mInputState) {
            mFooterView.setVisibility(View.GONE);
            mInputState = INPUT_STATE_NOTHING;

        } else {
            switch (mInputState) {
            // In FACE the footer is already visible, so only its content is swapped.
            case INPUT_STATE_FACE:
                mEmotionManager.hide();
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_NOTHING:
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_TEXT:
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                // Same as the face path: pan instead of resize, footer sized to the keyboard, then
                // the keyboard hidden.
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                reCountListHeight();
                mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
                break;
            case INPUT_STATE_PLUS:
                EmoticonText.logError();
                break;
            case INPUT_STATE_AUDIO:
                onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            default:
                EmoticonText.logError();
                break;
            }

            mInputState = INPUT_STATE_PLUS;
        }

    }

    /**
     * 发送和语音消息按钮的点击监听
     *
     * @param view
     *            - 点击对象
     */
    private void onSendOrSwitchAudioBtnClick(final View view) {

        // Non-empty text is sent and the field cleared; empty text makes the same button switch to
        // voice input.
        final String input = mContentEditText.getText().toString();
        if (input.length() > 0) {
            // 发送文本消息
            mContentEditText.setText("");
            builder = null;

            IMMyself.sendText(mCustomUserID, input, 10L, new IMMyself.OnActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(final String error) {
                }
            });

        } else { // 发送语音消息
            onSwitchAudioBtnClick(view);
        }
    }

    /**
     * onTakePhotoBtnClick
     */
    private void onTakePhotoBtnClick(final View v) {

        // The Uri is kept in a field because onActivityResult reads the camera image from it.
        mImageUri = PhotoHelper.createImageUri();

        PhotoHelper.takePhoto(mActivity, mImageUri, TAKE_PHOTO);

    }

    /**
     * reCountListHeight
     */
    final void reCountListHeight() {

        // Before any keyboard growth was measured the footer keeps its layout height.
        if (mKeyboardHeight > 0) {

            final ViewGroup.LayoutParams params = mFooterView.getLayoutParams();
            params.height = mKeyboardHeight;
            mFooterView.setLayoutParams(params);

        }
    }

    /**
     * Returns the text with an ImageSpan over each face key whose bitmap is cached; keys without a
     * cached bitmap stay as plain text. The pattern is built on first use. Any exception returns
     * the original text, though builder may already hold the new copy.
     */
    private CharSequence replace(final CharSequence text) {

        try {
            builder = new SpannableStringBuilder(text);
            if (null == pattern) {
                pattern = buildPattern();
            }
            final Matcher matcher = pattern.matcher(text);
            // 搜索相匹配的字符，找不到时将返回 false
            while (matcher.find()) {
                final String key = matcher.group();

                // The face map turns the key into the face number used as the bitmap cache key.
                String faceNum = EmoticonManager.getFaceMap().get(key);
                final Bitmap bitmap = EmoticonManager.bitmapCache.get(faceNum);
                if (null != bitmap) {
                    final ImageSpan span = new ImageSpan(mActivity, bitmap);
                    final int start = matcher.start();
                    final int end = matcher.end();
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the image.
                    builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return builder;
        } catch (final Exception e) {
            return text;
        }
    }

    /**
     * showNormalMsg
     */
    private void showNormalMsg(final String str) {
        // Selection start is -1 when the field has no cursor.
        final int index = mContentEditText.getSelectionStart();

        if (!mContentEditText.isFocused()) {
            mContentEditText.requestFocus();
        }

        mContentEditText.setCursorVisible(true);
        // For the delete entry a DEL key press and release are fed to the EditText, so it deletes
        // as it would for a real key.
        if (str.startsWith("[DEL]")) { // 删除按钮
            final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

            mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, down);
            mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, up);
            builder = null;
        } else {
            final Editable editable = mContentEditText.getEditableText();
            // With no cursor or the cursor at the end, the face is appended as its own spanned
            // string: "ab" with cursor 2 appends, with cursor 1 inserts at 1.
            if (index < 0 || index >= editable.length()) {
                final Bitmap bitmap = EmoticonManager.bitmapCache.get(EmoticonManager.getFaceMap().get(str));
                if (null != bitmap) {
                    final ImageSpan span = new ImageSpan(mActivity, bitmap);
                    final SpannableString spanString = new SpannableString(str);

                    spanString.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mContentEditText.append(spanString);
                    builder = null;
                }
            } else {
                // With builder null the key is inserted as text and the whole field rescanned by
                // replace, which also turns face keys typed by hand into images; the cursor lands
                // after the key, so index 1 with a four-character key gives 5.
                if (null == builder) {

                    // 输入文字
                    editable.insert(index, str);
                    mContentEditText.setText(replace(mContentEditText.getText()));
                    mContentEditText.setSelection(index + str.length());

                } else {
                    // 发送表情
                    final Bitmap bitmap = EmoticonManager.bitmapCache.get(EmoticonManager.getFaceMap().get(str));
                    if (null != bitmap) {
                        final ImageSpan span = new ImageSpan(mActivity, bitmap);
                        builder.insert(index, str);
                        builder.setSpan(span, index, index + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        mContentEditText.setText(builder);
                        mContentEditText.setSelection(index + str.length());
                    }
                }
            }
        }
    }

    /**
     * showPhotoMessage
     */
    private void showPhotoMessage(final Uri imageUri) {

        // The first decode reads only the bounds into options.
        final String path = PhotoHelper.getPath(mActivity, imageUri);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The message is keyed by the current time in seconds.
        final long current = System.currentTimeMillis() / 1000;

        entity_user_photo = UserMessageManager.getInstance().getMessageByPeer(mCustomUserID, current);

        entity_user_photo.outgoing = false;
        // 消息状态
        entity_user_photo.state = 1;
        entity_user_photo.type = UserMessage.MessageType.Photo;

        final HashMap<String, Object> extra = new HashMap<String, Object>();

        // params
        int sampleSize = (int)Math.sqrt(options.outWidth * options.outHeight * 4 / 262144);
        if (sampleSize == 0) {
            sampleSize = 1;
        }
        // Stored size is the original divided by sampleSize: 3000 × 4000 with 13 gives 230 × 307.
        extra.put("width", options.outWidth / sampleSize);
        extra.put("height", options.outHeight / sampleSize);

        extra.put("small_height", 300);
        extra.put("small_width", 300);

        extra.put("percent", 0);
        extra.put("uri", path);

        // BitmapFactory rounds inSampleSize down to a power of two, so sampleSize = 13 decodes at
        // 1/8 scale, not 1/13.
        options.inSampleSize = sampleSize == 0 ? 1 : sampleSize;
        options.inJustDecodeBounds = false;

        // The second decode loads the pixels at the reduced scale and hands the bitmap to IMMyself
        // for sending.
        IMMyself.sendBitmap(BitmapFactory.decodeFile(path, options), mCustomUserID, 30L, new IMMyself.OnActionProgressListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(final String error) {
            }

            @Override
            public void onProgress(final double progress) {
            }
        });
    }

    /**
     * updataScreenGif
     *
     * @param startIndex
     * @param endIndex
     */
    final void updataScreenGif(final int startIndex, final int endIndex) {

        // Walks the visible rows from first to last, reading history in reverse order; a missing
        // message stops the walk.
        for (int position = startIndex; position <= endIndex; position++) {
            final UserMessage userMessage = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.items.size() - 1 - position);
            if (null == userMessage) {
                EmoticonText.logError();
                break;
            }
            if (!(userMessage instanceof UserMessage)) {
                EmoticonText.logError();
                break;
            }

            // Only normal messages whose raw content contains both "{" and "}" are given animated
            // text.
            if (userMessage.type == UserMessage.MessageType.Normal) {
                if (-1 != userMessage.rawContent.indexOf("}")) {
                    if (-1 != userMessage.rawContent.indexOf("{")) {

                        final View view = getViewByPosition(position, mListView);
                        if (null != view) {
                            // The content TextView is picked by userMessage.outgoing, between ids
                            // 6 and 14.
                            final TextView gif = (TextView)view.findViewById(userMessage.outgoing ? ids.get(6) : ids.get(14));
                            mGifEmotionUtils.setAnimatedText(gif, userMessage.rawContent, mHandler);
                        }
                    }
                }
            }
        }
    }

    protected final Activity getActivity() {
        return mActivity;
    }

    protected final String getChatRoomTitle() {

        return mTitleTextView.getText().toString();
    }

    @Override
    public final Handler getHandler() {

        // Created lazily on the main looper and checked again under the lock on this, so the same
        // Handler is returned on each call.
        if (null == mHandler) {
            synchronized (this) {
                if (null == mHandler) {
                    mHandler = new Handler(mActivity.getMainLooper()) {

                        @Override
                        public void handleMessage(final Message msg) {

                            processHandlerMessage(msg);
                        }

                    };
                }
            }
        }

        return mHandler;

    }

    public final int getMaxGifCountInMessage() {

        return mMaxGifCountInMessage;
    }

    public final int getUserMainPhotoCornerRadius() {
        return mUserMainPhotoCornerRadius;
    }

    public final boolean isTitleBarVisible() {

        return mTitleBarVisible;
    }

    public final boolean isUserMainPhotoVisible() {
        return mUserMainPhotoVisible;
    }

    public final boolean isUserNameVisible() {
        return mUserNameVisible;
    }

    /**
     * onActivityResult
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // TAKE_PHOTO needs RESULT_OK and reads mImageUri; CHOOSE_PHOTO only needs non-null data.
        // Exceptions from showPhotoMessage are caught and dropped.
        switch (requestCode) {
        case TAKE_PHOTO:
            if (resultCode == Activity.RESULT_OK) {
                try {

                    showPhotoMessage(mImageUri);
                } catch (final Exception e) {
                }
            }
            break;
        case CHOOSE_PHOTO:
            if (data != null) {
                try {

                    showPhotoMessage(data.getData());

                } catch (final Exception e) {
                }
            }

            break;
        default:
            break;
        }

    }

    /**
     * onClick
     */
    @Override
    public final void onClick(final View v) {

        // View IDs are compared with ids entries 24 to 29 for the input and photo buttons and 25
        // for back; entries 30, 31, 3 and 11 are matched but do nothing.
        final int id = v.getId();
        if (id == ids.get(24)) {
            onSendOrSwitchAudioBtnClick(v);
        } else if (id == ids.get(25)) {
            onBackBtnClick(v);
        } else if (id == ids.get(26)) {
            onPlusBtnClick(v);
        } else if (id == ids.get(27)) {
            onFaceBtnClick(v);
        } else if (id == ids.get(28)) {
            onChoicePhotoBtnClick(v);
        } else if (id == ids.get(29)) {
            onTakePhotoBtnClick(v);
        } else if (id == ids.get(30)) {
        } else if (id == ids.get(31)) {
        } else if (id == ids.get(3)) {
        } else if (id == ids.get(11)) {
        } else if (id == ids.get(12)) {
            // The resend icon is tagged with its row; the failed message is sent again.
            final UserMessage message = mUserChatMsgHistory.getMessage(mUserChatMsgHistory.items.size() - 1 - (Integer)v.getTag());
            // The resend icon's tag holds its row; the reversed index maps it to the history item.
            final FileMessageSender sender = new FileMessageSender();
            sender.message = message;
            sender.doneEndListener = new BaseAction.ActionDoneEndListener() {

                @Override
                public void onActionDoneEnd() {
                    // Once sending ends, the history marks the message sent and saves itself.
                    mUserChatMsgHistory.onMessageSent(message);
                    mUserChatMsgHistory.saveFile();
                }
            };
            sender.begin();
            // The list is refreshed right away, before the send ends.
            mAdapter.notifyDataSetChanged();
        } else {
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Follows new messages again after a detach.
        if (null != mUserChatMsgHistory) {
            // Adds the current observer back for the bound history; with no history bound nothing
            // is added.
            NotificationCenter.getInstance().addObserver(mUserChatMsgHistory.getNotificationKey(), mNewMsgObserver);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops following new messages, clears PhotoHelper's shared state and stops all GIFs,
        // then closes any open input. mInputState itself is left as it is.
        NotificationCenter.getInstance().removeObserver(mNewMsgObserver);
        PhotoHelper.release();
        mGifEmotionUtils.stopAll();

        // Closes inputs by state as hideAnyInput does, but without resetting mInputState.
        switch (mInputState) {
        case INPUT_STATE_TEXT:
            mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
            break;
        case INPUT_STATE_FACE:
            mEmotionManager.hide();
        case INPUT_STATE_PLUS:
            mFooterView.setVisibility(View.GONE);
            break;
        case INPUT_STATE_AUDIO:
            mFooterView.setVisibility(View.GONE);
            break;
        case INPUT_STATE_NOTHING:
        default:
            break;
        }
    }

    @Override
    public final void onError(final String error) {
        // A recording that fails to start closes the record dialog.
        mVoiceRecordDialog.dismiss();
    }

    // Handles key events
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

        boolean handled = false;

        // Back closes an open face or plus panel and reports the key as handled; in other states
        // it returns false so the activity handles back.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            switch (mInputState) {
            case INPUT_STATE_FACE:
                mEmotionManager.hide();
                mFooterView.setVisibility(View.GONE);
                mInputState = INPUT_STATE_NOTHING;
                handled = true;
                break;
            case INPUT_STATE_PLUS:
                mInputState = INPUT_STATE_NOTHING;
                mFooterView.setVisibility(View.GONE);
                handled = true;
                break;
            default:
                break;
            }
        }
        return handled;
    }

    /**
     * onSwitchAudioBtnClick, 录制语音
     *
     * @param v
     */
    public final void onSwitchAudioBtnClick(final View v) {

        // Only an ImageButton is accepted, since its icon is swapped between voice and keyboard.
        if (!(v instanceof ImageButton)) {
            EmoticonText.logError();
        } else {

            final ImageButton switchAudioBtn = (ImageButton)v;

            // AUDIO returns to text: record button hidden, field shown with keyboard and focus,
            // state TEXT.
            if (mInputState == INPUT_STATE_AUDIO) { // 录音状态
                mRecordBtn.setVisibility(View.GONE);
                mContentEditText.setVisibility(View.VISIBLE);
                switchAudioBtn.setImageDrawable(getResources().getDrawable(
                                                                           ResourceLookup.getResourceId(mActivity, "drawable",
                                                                                                        "chatting_setmode_voice_btn_normal")));

                mInputMethodManager.showSoftInput(mContentEditText, 0);
                mContentEditText.requestFocus();

                mInputState = INPUT_STATE_TEXT;

            } else { // 文本状态
                // From any other state the open input is closed first, then the field is replaced
                // by the record button and the state becomes AUDIO.
                switch (mInputState) {
                case INPUT_STATE_FACE:
                    mEmotionManager.hide();
                    mFooterView.setVisibility(View.GONE);
                    break;
                case INPUT_STATE_PLUS:
                    mFooterView.setVisibility(View.GONE);
                    break;
                case INPUT_STATE_TEXT:
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    break;
                case INPUT_STATE_AUDIO:
                    EmoticonText.logError();
                    break;
                case INPUT_STATE_NOTHING:
                    break;
                default:
                    EmoticonText.logError();
                    break;
                }

                mContentEditText.setVisibility(View.GONE);
                mRecordBtn.setVisibility(View.VISIBLE);
                switchAudioBtn.setImageDrawable(getResources().getDrawable(
                                                                           ResourceLookup.getResourceId(mActivity, "drawable",
                                                                                                        "chatting_setmode_keyboard_btn_normal")));

                mInputState = INPUT_STATE_AUDIO;
            }
        }
    }

    /**
     * processHandlerMessage
     *
     * @param msg
     */
    public final void processHandlerMessage(final Message msg) {

        switch (msg.what) {
        case MSG_SEND_EMOTION:
            // 显示表情
            break;
        // The face panel posts the chosen face key as msg.obj; showNormalMsg puts it at the
        // cursor.
        case MSG_SEND_CLASSICAL_EMOTION:
            {
                // 显示经典表情
                final String faceEmotionString = (String)msg.obj;
                showNormalMsg(faceEmotionString);
                break;
            }
        default:
            break;
        }
    }

    /**
     * @param title
     *            聊天标题
     */
    public final void setChatRoomTitle(final String title) {

        // Needs the layout inflated, since mTitleTextView is found in initCtrls.
        mTitleTextView.setText(title);
    }

    /**
     * Binds the view to a conversation. A second call keeps the existing adapter and only changes
     * its session ID. Each call replaces the new-message observer of the call before.
     */
    public final void setCustomUserID(final String customUserID) {

        // An invalid ID throws before any state changes.
        if (!RecordSendHandler.checkUserId(customUserID)) {
            EmoticonText.logError();
            throw new RuntimeException(RecordSendHandler.getError());
        }

        mCustomUserID = customUserID;

        // The previous observer is removed first; if the new ID has no history, the view is left
        // with no observer and keeps its old adapter.
        NotificationCenter.getInstance().removeObserver(mNewMsgObserver);
        mUserChatMsgHistory = MessageHistoryManager.getInstance().getChatHistory(customUserID);

        if (null == mUserChatMsgHistory) {
            EmoticonText.logError();
        } else {

            // new Message notification listener
            NotificationCenter.getInstance().addObserver(mUserChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer() {

                @Override
                public void update(final Observable observable, final Object data) {

                    System.out.println("getNewMsgNotificationKey");

                    if (null == mAdapter) {
                        EmoticonText.logError();

                    } else {

                        mAdapter.notifyDataSetChanged();

                        mListView.setSelection(mAdapter.getCount() - 1);

                    }
                }
            });

            // The adapter is made only on the first successful call, with the display flags set so
            // far.
            if (null == mAdapter) {
                // 用户消息仓库
                mAdapter = new UserChatAdapter(mActivity, mGifEmotionUtils, ids, mUserNameVisible, mUserMainPhotoVisible,
                                            mUserMainPhotoCornerRadius, mActionEvent, mCustomUserID);
                // 联系人（消息内容）
                mListView.setAdapter(mAdapter);
                mListView.setSelection(mAdapter.getCount() - 1);

                mAdapter.setResendListener(this);
                mAdapter.setClickListener(this);

            } else {
                // Unlike the constructor, the list is not scrolled to the end here.
                mAdapter.setSessionId(mCustomUserID);
            }
        }

    }

    /**
     * @param maxGifCount
     *            max gif count
     */
    public final void setMaxGifCountInMessage(final int maxGifCount) {

        // Values of 0 or below throw here, whereas the XML attribute falls back to 9.
        if (maxGifCount <= 0) {
            throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
        }

        // EmoticonText exists once initViews has run; the field is updated either way.
        if (null != mGifEmotionUtils) {
            mGifEmotionUtils.setMaxAnimated(maxGifCount);
        }

        mMaxGifCountInMessage = maxGifCount;
    }

    public final void setResult(final int resultCode, final Intent data) {
        // Kept for onBackBtnClick, which hands them to the activity before finishing.
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * @param titlebarVisible
     *            is title bar visible
     */
    public final void setTitleBarVisible(final boolean titlebarVisible) {

        // The title bar is looked up by name on each call.
        if (titlebarVisible) {

            findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.GONE);
        }

        mTitleBarVisible = titlebarVisible;
    }

    public final void setUserMainPhotoCornerRadius(final int mainPhotoCornerRadius) {

        // Stored for an adapter made later, and pushed to the current one if it exists.
        mUserMainPhotoCornerRadius = mainPhotoCornerRadius;
        if (null != mAdapter) {
            mAdapter.setAvatarRadius(mainPhotoCornerRadius);
        }
    }

    public final void setUserMainPhotoVisible(final boolean mainPhotoVisible) {

        // Stored for an adapter made later, and pushed to the current one if it exists.
        mUserMainPhotoVisible = mainPhotoVisible;
        if (null != mAdapter) {
            mAdapter.setShowAvatar(mainPhotoVisible);
        }
    }

    public final void setUserNameVisible(final boolean nameVisible) {

        // Stored for an adapter made later, and pushed to the current one if it exists.
        mUserNameVisible = nameVisible;
        if (null != mAdapter) {
            mAdapter.setShowSenderName(mUserNameVisible);
        }
    }

}
