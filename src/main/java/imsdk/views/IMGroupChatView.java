/*
 * Hosts a group chat screen inside a FrameLayout: a message list backed by ChatAdapter over the
 * team's chat history, and an input bar that switches between typing, voice recording, an emoticon
 * panel and a plus panel for picking or taking photos. Construction reads optional XML attributes,
 * inflates the layout, fills the positional ids list and wires listeners. The group is bound
 * either by the groupID constructor or later through setCustomUserID; both look up the
 * TeamChatHistory and, when it is found, create the adapter. mInputState records which input is
 * open, and the button, touch, back key and detach handlers close the current input before
 * changing it. NotificationCenter observers refresh the list on new messages and patch a row when
 * a photo arrives; they are removed on detach and added again on attach.
 */
package imsdk.views;

import app.chat.adapter2.ChatAdapter;
import app.emoji.animation.ChatViewCallback;
import app.emoji.panel.EmoticonPanel;
import app.emoji.panel.EmoticonText;
import app.emoticon.AppLog;
import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.emoticon.ResourceLookup;
import app.im.bridge.RecordSendHandler;
import app.download.BaseAction;
import app.filecache.FileMessageSendTask;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;
import im.team.history.TeamMsgHistory;
import app.image.ImageCache;
import app.image.ImageFile;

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

import imsdk.data.group.IMMyselfGroup;
import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 群聊界面
 */
public class IMGroupChatView extends FrameLayout implements ChatViewCallback.ChatViewListener, View.OnClickListener
{
	/**
	 * Input states held in mInputState; they are compared only with == and in switches, so PLUS
	 * being 10 rather than 4 changes nothing, but each value must stay distinct.
	 */
	private final int INPUT_STATE_NOTHING = 0;
	private final int INPUT_STATE_TEXT = 1;
	private final int INPUT_STATE_FACE = 2;
	private final int INPUT_STATE_AUDIO = 3;

	private final int INPUT_STATE_PLUS = 10;

	// 界面
	// 标题栏
	/** 返回按钮 */
	private Button mBackBtn;
	/** 标题 */
	private TextView mTitleTextView;
	/**
	 * Its click reaches onClick as ids index 30, whose branch does nothing.
	 */
	private Button mTitleRightBtn;
	/** 内容区域 */
	EditText mContentEditText;
	/**
	 * Shown instead of mContentEditText in INPUT_STATE_AUDIO; its touches are handed to
	 * mVoiceRecordDialog.
	 */
	Button mRecordBtn;
	/**
	 * Created on the first touch of mRecordBtn with mHandler and this view as error listener;
	 * onError dismisses it.
	 */
	ChatViewCallback mVoiceRecordDialog;
	/** 发送按钮与切换录音按钮 */
	ImageButton mSendOrAudioSwitchBtn;
	private ImageButton mPlusBtn;
	/** 表情按钮与 键盘切换按钮 */
	private ImageButton mFaceBtn;
	/**
	 * Page area of the emoticon panel; it is visible in the footer in face mode, while
	 * mPlusContentView takes its place in plus mode.
	 */
	private ViewPager mFacesViewPager;
	private View mFacesViewPagerIndexPanel;
	/** + 按钮事件的扩展区域控件 */
	private View mPlusContentView;
	/**
	 * Both photo buttons sit in mPlusContentView and call PhotoHelper with the CHOOSE_PHOTO or
	 * TAKE_PHOTO request code, which onActivityResult switches on.
	 */
	private ImageButton mChoosePhotoBtn;
	private ImageButton mTakePhotoBtn;
	/** 自定义键盘控件，用于判断键盘弹出事件  */
	private IMResizeLayout mResizeLayout;

	// 消息列表部分
	/** 表情与 + 号展开区域 */
	View mFooterView;
	/** 消息列表控件 */
	ListView mListView;
	/** 消息列表适配器 */
	ChatAdapter mAdapter;

	// 其他
	/** 表情控件页 */
	EmoticonPanel mEmotionManager;
	/**
	 * Created by getHandler() during initViews, so it is set before the record dialog or the GIF
	 * text code use it.
	 */
	private Handler mHandler;
	/** 群组 id */
	String mGroupID = "";

	/**
	 * Assigned again in initViews; both constructors throw for any context that is not an
	 * Activity.
	 */
	Activity mActivity;
	/** 表情填充 工具对象 */
	EmoticonText mGifEmotionUtils;
	/**
	 * Filled in initViews before initCtrls and used to hide the keyboard when a panel opens or the
	 * back button is pressed.
	 */
	InputMethodManager mInputMethodManager;
	/** 聊天室事件监听器 */
	ActionEvent mActionEvent;

	// 状态
	int mInputState = INPUT_STATE_NOTHING;

	/**
	 * data and resultCode are stored by setResult and handed to the Activity by the back button;
	 * until then they are null and 0.
	 */
	private Intent data;
	private int resultCode;
	/**
	 * Kept here because the TAKE_PHOTO branch of onActivityResult reads this URI rather than the
	 * result intent.
	 */
	private Uri mImageUri;
	/**
	 * History of the bound team; list row r holds the message at msgKeys.size() - 1 - r. It stays
	 * null in the XML path until setCustomUserID, and when the lookup finds nothing.
	 */
	TeamChatHistory mTeamChatMsgHistory;
	/** New-message and received-photo observers, taken off the notification center while the view is detached */
	private Observer mNewMsgObserver;
	private Observer mBitmapObserver;
	/**
	 * Team id parsed from the hex group id string; showPhotoMessage fetches its message object
	 * under it.
	 */
	private long mTeamID;
	/**
	 * Message object that showPhotoMessage fetches for the current second and sets to outgoing
	 * false, errorCount 1 and type Photo.
	 */
	private TeamMessage entity_team_photo;
	/**
	 * Resource ids in the fixed order built by initIDs and shared with ChatAdapter; code reads
	 * them by index (24 send or voice switch, 25 back, 26 plus, 27 face, 28 choose photo, 29 take
	 * photo, 30 title right, 31 root), so inserting or reordering entries shifts every lookup.
	 */
	ArrayList<Integer> ids;
	/**
	 * Visible-range bounds recorded by onScroll, both inclusive, as updataScreenGif reads them.
	 */
	int mLastVisibleItem;
	int mFirstVisibleItem;
	/**
	 * Starts at 0, the value of SCROLL_STATE_IDLE, so onScroll calls made before any scroll-state
	 * change are treated as idle.
	 */
	int mScrollState;
	/**
	 * Last spanned text that showNormalMsg or replace() put into the edit box. When it is set, the
	 * next emoticon is inserted into it and only that key is spanned; when null, the key text is
	 * inserted and the whole text parsed again. It is cleared on send, on delete, on an append at
	 * the end and every time the face panel opens, so the first emoticon after any typing takes
	 * the re-parse path.
	 */
	private SpannableStringBuilder builder;

	/** 表情+ 号展开区域的高度 */
	int mKeyboardHeight;
	/**
	 * Built once, on the first replace() call, from the face map at that moment, then reused.
	 */
	private Pattern pattern;

	/**
	 * Request codes passed to PhotoHelper; onActivityResult tells the two results apart by them.
	 */
	private static final int CHOOSE_PHOTO = 0;
	private static final int TAKE_PHOTO = 1;

	/** 设置标题区域是否可见 */
	private boolean mTitleBarVisible = false;
	/** 设置消息列表中的主要显示为大图头像还是小图头像 */
	private boolean mUserMainPhotoVisible = true;
	/** 消息列表中用户的小图头像的四边圆角半径 */
	private int mUserMainPhotoCornerRadius = 0;
	/** 设置消息列表中的用户名是否可见 */
	private boolean mUserNameVisible = true;

	// 动画相关
	public static final int MSG_SEND_EMOTION = 4;
	/**
	 * The only handler message this view acts on; msg.obj carries the emoticon key string.
	 * MSG_SEND_EMOTION lands in the default branch of processHandlerMessage and is ignored there.
	 */
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;
	/** 单条消息中GIF动画最多显示个数 */
	private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
	/**
	 * Set from the XML attribute or setMaxGifCountInMessage and given to EmoticonText when
	 * initViews creates it; the XML value takes effect because attributes are read before
	 * initViews.
	 */
	private int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;

	/**
	 * IMChatView 事件监听接口
	 */
	public interface ActionEvent
	{
		/** 隐藏任何软键盘 */
		public void hideAnyInput(View imChatView);
	}

	/***************************************************************************************************************************************************************************************************************
	 * chatView 构造方法
	 * @param context
	 *            context 对象一定要是 Activity 的实例
	 * @param attributes
	 */
	public IMGroupChatView(Context context, final AttributeSet attributes)
	{
		// Delegates with style 0; no group is bound on this path, and the list gets its adapter
		// only from setCustomUserID.
		this(context, attributes, 0);
	}

	/***************************************************************************************************************************************************************************************************************
	 * chatView 构造方法
	 * @param context
	 *            context 对象一定要是 Activity 的实例
	 * @param attributes
	 * @param defStyle
	 */
	public IMGroupChatView(Context context, final AttributeSet attributes, final int defStyle)
	{
		super(context, attributes, defStyle);
		// Built before initViews, but it reads ids and the views only when called, after initViews
		// has filled them. When the caller is the root view (ids index 31), an open face panel is
		// hidden, the footer closed and the state reset to nothing.
		mActionEvent = new ActionEvent()
		{

			public void hideAnyInput(View teamChatView)
			{

				if (teamChatView.getId() == ids.get(31))
				{
					if (mInputState == INPUT_STATE_FACE)
					{
						mEmotionManager.hide();
					}
					mFooterView.setVisibility(View.GONE);
					mInputState = INPUT_STATE_NOTHING;
				}
			}
		};
		if (!(context instanceof Activity))
			throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		mActivity = (Activity) context;

		TypedArray arrayOfAttributes = null;
		try
		{
			// The styleable array and each attribute index are looked up by name through
			// ResourceLookup.
			arrayOfAttributes = context.obtainStyledAttributes(attributes, ResourceLookup.getIntArrayResource(mActivity, "styleable", "IMChatView"));

			final int attrMaxGifCountInMessageIndex = ResourceLookup.getResourceId(mActivity, "styleable", "IMChatView_max_gif_count_in_message");
			if (arrayOfAttributes.hasValue(attrMaxGifCountInMessageIndex))
			{
				mMaxGifCountInMessage = arrayOfAttributes.getInteger(attrMaxGifCountInMessageIndex, DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
				// A value of 0 or less falls back to the default 9, the same lower bound
				// setMaxGifCountInMessage enforces by throwing.
				if (mMaxGifCountInMessage <= 0)
				{
					mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
				}
			}
			else
			{
				mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			}

			final int attrTitleBarVisibleIndex = ResourceLookup.getResourceId(mActivity, "styleable", "IMChatView_title_bar_visible");
			if (arrayOfAttributes.hasValue(attrTitleBarVisibleIndex))
			{
				mTitleBarVisible = arrayOfAttributes.getBoolean(attrTitleBarVisibleIndex, mTitleBarVisible);
			}

			final int attrUserMainPhotoIndex = ResourceLookup.getResourceId(mActivity, "styleable", "IMChatView_main_photo_visible");
			if (arrayOfAttributes.hasValue(attrUserMainPhotoIndex))
			{
				mUserMainPhotoVisible = arrayOfAttributes.getBoolean(attrUserMainPhotoIndex, mUserMainPhotoVisible);
			}

			final int attrMainPhotoCornerRadiusIndex = ResourceLookup.getResourceId(mActivity, "styleable", "IMChatView_main_photo_corner_radius");
			if (arrayOfAttributes.hasValue(attrMainPhotoCornerRadiusIndex))
			{
				// Read as a pixel size, so a radius of 8dp becomes 16 px on a screen of density 2.
				mUserMainPhotoCornerRadius = arrayOfAttributes.getDimensionPixelSize(attrMainPhotoCornerRadiusIndex, mUserMainPhotoCornerRadius);
			}
		}
		finally
		{
			// Recycled in finally so the array is released even when a lookup throws.
			if (arrayOfAttributes != null)
			{
				arrayOfAttributes.recycle();
			}
		}

		// Attributes are read first so EmoticonText is built with the configured GIF maximum and
		// initCtrls sees the title bar flag.
		initViews(context);
		addListeners();
	}

	/***************************************************************************************************************************************************************************************************************
	 * chatView 构造方法
	 * @param context
	 *            上下文对象，必须为 Activity 实例
	 * @param groupID
	 *            群组 id
	 */
	public IMGroupChatView(Context context, final String groupID)
	{
		super(context);

		// Same handler as in the other constructor, created first so the adapter can be given it
		// below.
		mActionEvent = new ActionEvent()
		{
			public void hideAnyInput(View teamChatView)
			{
				if (teamChatView.getId() == ids.get(31))
				{
					if (mInputState == INPUT_STATE_FACE)
					{
						mEmotionManager.hide();
					}
					mFooterView.setVisibility(View.GONE);
					mInputState = INPUT_STATE_NOTHING;
				}
			}
		};
		if (context == null)
		{
			EmoticonText.logError();
			throw new RuntimeException("context不能为null");
		}
		if (!(context instanceof Activity))
		{
			EmoticonText.logError();
			throw new RuntimeException("context必须为Activity 如:MainActivity.this");
		}
		// The id is a hex string parsed to a long and checked; an invalid one aborts construction
		// with RecordSendHandler.getError() as the message.
		if (!RecordSendHandler.checkTeamId(CodecUtils.parseHexLong(groupID)))
		{
			throw new RuntimeException(RecordSendHandler.getError());
		}
		else
		{
			mGroupID = groupID;
		}
		mTeamID = CodecUtils.parseHexLong(groupID);
		// When no history exists for the team only an error is logged: the layout is not inflated
		// and no listeners or adapter are set up.
		mTeamChatMsgHistory = HistoryManager.getInstance().getChatHistory(mTeamID);
		if (mTeamChatMsgHistory == null)
		{
			EmoticonText.logError();
		}
		else
		{
			// Keyed by the history's notification key; it refreshes the list and jumps to the last
			// row, and is kept in mNewMsgObserver so detach and setCustomUserID can remove it.
			NotificationCenter.getInstance().addObserver(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer()
			{
				// 接收到新消息时刷新列表
				@Override
				public void update(Observable observable, Object object)
				{
					System.out.println("getNewMsgNotificationKey");
					if (mAdapter != null)
					{
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mAdapter.getCount() - 1);
					}

				}
			});
			// Views are inflated after the observer is registered; the observer checks mAdapter
			// for null in case it fires before the adapter exists.
			initViews(context);
			addListeners();

			// A new view has no adapter yet, so it is built here with ids, the display flags, the
			// hide-input handler and the group id, then scrolled to the last row.
			if (mAdapter == null)
			{
				mAdapter = new ChatAdapter(context, mGifEmotionUtils, ids, mUserNameVisible, mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mActionEvent,
						mGroupID);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mAdapter.getCount() - 1);
				mAdapter.setResendListener(this);
				mAdapter.setItemClickListener(this);
			}
			else
			{
				mAdapter.setConversationId(mGroupID);
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		}
	}

	/**
	 * Runs on the main looper through getHandler(); for MSG_SEND_CLASSICAL_EMOTION the emoticon
	 * key in msg.obj, or a delete for a [DEL] key, goes into the edit box, and any other code is
	 * ignored.
	 */
	public void processHandlerMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_SEND_CLASSICAL_EMOTION:

				showNormalMsg((String) msg.obj);
				break;

			default:
				break;
		}
	}

	/***************************************************************************************************************************************************************************************************************
	 * 为界面控件添加事件监听器
	 */
	private void addListeners()
	{
		// Touching the list hides the keyboard and closes whatever input is open; returning false
		// lets the list still scroll and take clicks.
		mListView.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View teamChatChatRoomView, MotionEvent motionEvent)
			{
				mRecordBtn.setFocusable(false);
				mContentEditText.setCursorVisible(false);
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(teamChatChatRoomView.getWindowToken(),
						0);
				switch (mInputState)
				{
					case INPUT_STATE_FACE:
						// No break: the face case also hides the footer as the plus case does.
						mEmotionManager.hide();
					case INPUT_STATE_PLUS:
						mFooterView.setVisibility(View.GONE);
						break;
					case INPUT_STATE_TEXT:
						// From text mode the window is set to pan and the footer sized to the
						// keyboard before the keyboard is hidden.
						mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						reCountListHeight();
						mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
						break;
					case INPUT_STATE_AUDIO:
						mFooterView.setVisibility(View.GONE);
						break;
					case INPUT_STATE_NOTHING:
						break;

					default:
						break;
				}
				mInputState = INPUT_STATE_NOTHING;
				return false;
			}
		});

		mListView.setOnScrollListener(new OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				mScrollState = scrollState;
				// GIFs are refreshed when scrolling stops, over the range onScroll recorded last.
				if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
				}
			}

			/**
			 * 计算可视区域第一个索引和最后一个索引
			 */
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
				mFirstVisibleItem = firstVisibleItem;
				// The last visible row, for example first 3 and count 5 gives 7.
				mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;

				// While the list moves only the range is recorded.
				if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
				{
					return;
				}
				// When idle, a result of 0 from getAnimatedCount for the current maximum makes the
				// visible rows get their GIF text again; any other result stops all animations.
				if (mGifEmotionUtils.getAnimatedCount(mMaxGifCountInMessage) == 0)
				{
					updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
				}
				else
				{
					mGifEmotionUtils.stopAll();
				}
			}
		});

		/** 发送语音 */
		mRecordBtn.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mVoiceRecordDialog == null)
				{
					mVoiceRecordDialog = new ChatViewCallback(mActivity, mHandler);
					mVoiceRecordDialog.errorListener = IMGroupChatView.this;
				}
				// Set on every touch so the recorder follows a group changed by setCustomUserID.
				mVoiceRecordDialog.groupId = mGroupID;

				// The recorder decides the touch result; the button is passed a second time as a
				// TextView.
				return mVoiceRecordDialog.onTouch(v, event, (TextView) v);
			}
		});
		mContentEditText.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View textEditText, MotionEvent motionEvent)
			{
				// Touching the edit box switches to text mode from any other state, showing the
				// edit box and the voice-mode icon on the switch button; false is returned so the
				// EditText still handles the touch itself.
				if (mInputState != INPUT_STATE_TEXT)
				{
					mRecordBtn.setVisibility(View.GONE);
					mContentEditText.setVisibility(View.VISIBLE);
					mSendOrAudioSwitchBtn.setImageDrawable(getResources().getDrawable(
							ResourceLookup.getResourceId(mActivity, "drawable", "chatting_setmode_voice_btn_normal")));

					switch (mInputState)
					{
						case INPUT_STATE_NOTHING:
							mContentEditText.requestFocus();
							break;
						case INPUT_STATE_TEXT:
							break;
						case INPUT_STATE_FACE:
							// Falls through so the face case also hides the footer.
							mEmotionManager.hide();
						case INPUT_STATE_PLUS:
							mFooterView.setVisibility(View.GONE);
							break;
						case INPUT_STATE_AUDIO:
							EmoticonText.logError();
							break;
						default:
							EmoticonText.logError();
							break;
					}
					// Hidden again for every earlier state, which covers the nothing and voice
					// cases too.
					mFooterView.setVisibility(View.GONE);
					mInputState = INPUT_STATE_TEXT;
				}
				return false;
			}

		});

		// All three callbacks are empty, so typing changes neither builder nor mInputState.
		mContentEditText.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		// This observer is registered on each addListeners call; it is taken off while the view
		// is detached.
		NotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", mBitmapObserver = new Observer()
		{
			// 接收到图片后更新对应的消息条目
			@Override
			public void update(Observable observable, Object object)
			{
				// An object that is not a TeamMessage, or a message failing any check below, is
				// only logged.
				if (!(object instanceof TeamMessage))
				{
					EmoticonText.logError();
				}
				else
				{
					final TeamMessage message = (TeamMessage) object;
					if (message.type != TeamMessage.MessageType.Photo)
					{
						EmoticonText.logError();
					}
					else if (!RecordSendHandler.checkUserId(message.senderId))
					{
						EmoticonText.logError();
					}
					else if (message.teamId == 0)
					{
						EmoticonText.logError();
					}
					else if (!RecordSendHandler.checkGroupId(Long.toHexString(message.teamId)))
					{
						EmoticonText.logError();
					}
					else if (message.sendTime == 0)
					{
						EmoticonText.logError();
					}
					else if (message.type != TeamMessage.MessageType.Photo)
					{
						EmoticonText.logError();
					}
					else if (!RecordSendHandler.checkFileId(message.getFileId()))
					{
						EmoticonText.logError();
					}
					else
					{
						final ImageFile imageFile = ImageCache.getInstance().getImageFile(message.getFileId());
						final TeamMsgHistory history = mTeamChatMsgHistory;
						// The history key is R_ plus msgId for an outgoing message, S_ plus msgId
						// when msgId is not 0, and otherwise localId as a string; an outgoing
						// msgId 42 looks up R_42.
						final int index = message.outgoing ? history.msgKeys.indexOf("R_" + message.msgId) : (message.msgId != 0 ? history.msgKeys.indexOf("S_" + message.msgId) : history.msgKeys
								.indexOf(message.localId + ""));
						if (index == -1)
						{
							EmoticonText.logError();
						}
						else
						{
							if (mAdapter != null)
							{
								// Key index to row: with 10 rows, key index 0 is row 9, the bottom
								// of the list.
								View view = getViewByPosition(mAdapter.getCount() - index - 1, mListView);
								TextView textview;
								if (message.type != null && message.type.equals(TeamMessage.MessageType.Photo))
								{
									// Indexes 8, 9 and 10 are the left image's progress, mask and
									// image views from initIDs; progress text and mask are hidden
									// and the image view takes the bitmap's pixel size.
									textview = (TextView) view.findViewById(ids.get(8));
									view.findViewById(ids.get(9)).setVisibility(View.GONE);
									textview.setVisibility(View.GONE);
									ImageView photoImageView = (ImageView) view.findViewById(ids.get(10));
									RelativeLayout.LayoutParams photoLayout = (RelativeLayout.LayoutParams) photoImageView.getLayoutParams();
									photoLayout.height = imageFile.getBitmap().getHeight();
									photoLayout.width = imageFile
											.getBitmap().getWidth();
									AppLog.log("=== IMGroupVIew  photo.mBitmap 尺寸 ： 宽= " + photoLayout.height + "  高=" + photoLayout.width);
									photoImageView.setLayoutParams(photoLayout);
									photoImageView.setImageBitmap(imageFile.getBitmap());
								}
							}
						}
					}
				}

			}
		});
	}

	/**
	 * 构建匹配所有表情关键字（删除键除外）的正则表达式
	 */
	private Pattern buildPattern()
	{
		// Builds one alternation of every face-map key except [DEL] keys, each quoted so brackets
		// and other regex characters match literally; keys [a] and [b] give (\Q[a]\E|\Q[b]\E).
		// Alternatives are tried in map iteration order, so when one key is a prefix of another,
		// whichever comes first wins at a given spot.
		final int size = EmoticonManager.getFaceMap().size();
		StringBuilder patternString = new StringBuilder(size * 3);
		patternString.append('(');
		for (String key : EmoticonManager.getFaceMap().keySet())
		{
			if (key.startsWith("[DEL]"))
				continue;
			patternString.append(Pattern.quote(key));
			patternString.append('|');
		}

		// Swaps the trailing | for the closing bracket. With no usable key the lone ( becomes ),
		// which fails to compile; replace() catches that and returns the text unchanged.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * For a visible row it returns the list child counted from the first visible position, so
	 * first 5 and pos 7 give child 2; for any other row it asks the adapter for a view with a null
	 * convertView instead.
	 */
	final View getViewByPosition(int pos, ListView listView)
	{
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		if (pos < firstListItemPosition || pos > lastListItemPosition)
		{
			return listView.getAdapter().getView(pos, null, listView);
		}
		else
		{
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/***************************************************************************************************************************************************************************************************************
	 * 初始化界面控件
	 */
	private void initCtrls()
	{

		// Follows mTitleBarVisible as read from XML; setTitleBarVisible changes it afterwards.
		if (mTitleBarVisible)
		{
			findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.GONE);
		}

		// Views with an ids entry are found by index and the rest by name, so ids must be filled
		// first, which initViews does.
		mBackBtn = (Button) findViewById(ids.get(25));
		mTitleTextView = (TextView) findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_title"));
		mTitleRightBtn = (Button) findViewById(ids.get(30));

		mListView = (ListView) findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_listview"));
		mFaceBtn = (ImageButton) findViewById(ids.get(27));
		mPlusBtn = (ImageButton) findViewById(ids.get(26));

		mContentEditText = (EditText) findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_edittext"));
		mContentEditText.requestFocus();
		mSendOrAudioSwitchBtn = (ImageButton) findViewById(ids.get(24));
		mRecordBtn = (Button) findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_record"));
		mFooterView = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_footer"));

		mFacesViewPager = (ViewPager) findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_facesviewpager"));
		mFacesViewPagerIndexPanel = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_facesindexpanel"));
		mPlusContentView = findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_pluscontent"));
		mChoosePhotoBtn = (ImageButton) findViewById(ids.get(28));
		mTakePhotoBtn = (ImageButton) findViewById(ids.get(29));
		// The root layout reports its size changes, and that is how the keyboard height is
		// learned.
		mResizeLayout= (IMResizeLayout) findViewById(ids.get(31));

		mResizeLayout.setOnResizeListener(new IMResizeLayout.OnResizeListener()
		{
			@Override
			public void OnResize(int w, int h, int oldw, int oldh)
			{
				// A growth of more than 100 px is the keyboard going away: that is its height.
				if (oldh != 0 && h - oldh > 100)
					mKeyboardHeight = h - oldh;
				// Runs on every resize, so the footer follows the newest measured height: a height
				// going from 800 to 1400 stores 600 and makes the footer 600 px tall.
				IMGroupChatView.this.reCountListHeight();
			}

			@Override
			public void OnFontSizeChanged()
			{

			}
		});
	}

	/***************************************************************************************************************************************************************************************************************
	 * 初始化相关Android View Id
	 */
	private void initIDs()
	{
		// This order is the contract with every ids.get(n) here and with ChatAdapter, which gets
		// the same list; adding at the end keeps the existing indexes.
		ids = new ArrayList<Integer>();
		ids.add(ResourceLookup.getResourceId(mActivity, "layout", "imchatview_item_chatting"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_system"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_system_content"));

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_userhead"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_addon"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_username"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left_content"));

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_root"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_progress"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image_mask"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_left_image"));

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_userhead"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_addon"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_username"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_content"));

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_root"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_progress"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image_mask"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "content_right_image"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right_progress"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_left"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "chatting_item_right"));

		// Two zeros fill indexes 22 and 23, so the input-bar ids start at 24.
		ids.add(0);
		ids.add(0);

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_sendoraudioswtich"));
		/** 返回按钮 */
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_back"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_plus"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_face"));

		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_choosephoto"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_takephoto"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebarright"));
		ids.add(ResourceLookup.getResourceId(mActivity, "id", "imchatview_root"));
	}

	/***************************************************************************************************************************************************************************************************************
	 * 为界面控件添加事件监听器
	 */
	private void initListeners()
	{
		// All seven buttons share this view's onClick, which tells them apart by their ids entry.
		mSendOrAudioSwitchBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mChoosePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
	}

	/***************************************************************************************************************************************************************************************************************
	 * 初始化界面元素
	 * @param context
	 */
	private void initViews(Context context)
	{
		if (!(context instanceof Activity))
			throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		mActivity = (Activity) context;

		// PhotoHelper gets the Activity before any photo button can be pressed;
		// onDetachedFromWindow releases it.
		PhotoHelper.init(mActivity);

		/** 设置布局文件 */
		LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context, "layout", "imchatview"), this);
		// Order matters: initCtrls needs the inflated layout and ids, initListeners needs its
		// buttons, and EmoticonPanel needs the view pager and the handler getHandler() creates
		// here.
		initIDs();
		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		initCtrls();
		initListeners();
		mEmotionManager = new EmoticonPanel(mActivity, mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());

		// Built with the GIF maximum known now; setMaxGifCountInMessage updates it later.
		mGifEmotionUtils = new EmoticonText(mMaxGifCountInMessage);
		if (mEmotionManager != null)
			System.out.println("mEmotionManager != null");
	}

	private void onBackBtnClick(View view)
	{
		// Closes the keyboard, then hands the values from setResult to the Activity and finishes
		// it; with no setResult call the result is code 0 and no data.
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		mActivity.setResult(resultCode, data);
		mActivity.finish();
	}

	private void onChoicePhotoBtnClick(View view)
	{
		PhotoHelper.choosePhoto(mActivity, CHOOSE_PHOTO);
	}

	private void onFaceBtnClick(View view)
	{
		// A second press closes the panel; otherwise the current input is closed and the face page
		// shown in the footer.
		if (mInputState == INPUT_STATE_FACE)
		{
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
		}
		else
		{
			switch (mInputState)
			{
				case INPUT_STATE_TEXT:
					mPlusContentView.setVisibility(View.GONE);
					mFacesViewPager.setVisibility(View.VISIBLE);
					mFooterView.setVisibility(View.VISIBLE);
					// The footer is sized to the keyboard before the keyboard hides, so the panel
					// opens at the height the keyboard had.
					mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					reCountListHeight();
					mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
					break;
				case INPUT_STATE_PLUS:
					mPlusContentView.setVisibility(View.GONE);
					mFacesViewPager.setVisibility(View.VISIBLE);
					mFooterView.setVisibility(View.VISIBLE);
					break;
				case INPUT_STATE_NOTHING:
					mPlusContentView.setVisibility(View.GONE);
					mFacesViewPager.setVisibility(View.VISIBLE);
					mFooterView.setVisibility(View.VISIBLE);
					break;
				case INPUT_STATE_AUDIO:
					// From voice mode the edit box is restored first through the same switch the
					// button uses.
					onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
					mPlusContentView.setVisibility(View.GONE);
					mFacesViewPager.setVisibility(View.VISIBLE);
					mFooterView.setVisibility(View.VISIBLE);
					break;
				case INPUT_STATE_FACE:
					EmoticonText.logError();
					break;
				default:
					EmoticonText.logError();
					break;
			}

			mEmotionManager.show();
			mInputState = INPUT_STATE_FACE;
			// Cleared so the first emoticon inserted after opening the panel re-parses the whole
			// text.
			builder = null;
		}
	}

	private void onPlusBtnClick(View view)
	{
		// Toggles the plus content in the footer; from face mode the footer stays visible and only
		// its inner page changes.
		if (INPUT_STATE_PLUS == mInputState)
		{
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
		}
		else
		{
			switch (mInputState)
			{
				case INPUT_STATE_FACE:
					mEmotionManager.hide();
					mFacesViewPager.setVisibility(View.GONE);
					mPlusContentView.setVisibility(View.VISIBLE);
					break;
				case INPUT_STATE_TEXT:
					mFooterView.setVisibility(View.VISIBLE);
					mFacesViewPager.setVisibility(View.GONE);
					mPlusContentView.setVisibility(View.VISIBLE);
					// As with the face panel, the footer is sized to the keyboard before the
					// keyboard hides.
					mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					reCountListHeight();
					mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
					break;

				case INPUT_STATE_PLUS:
					EmoticonText.logError();

					break;
				case INPUT_STATE_NOTHING:
					mFooterView.setVisibility(View.VISIBLE);
					mFacesViewPager.setVisibility(View.GONE);
					mPlusContentView.setVisibility(View.VISIBLE);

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
	 * 发送文本；输入为空时切换到语音输入
	 * @param view
	 */
	private void onSendOrSwitchAudioBtnClick(View view)
	{
		// Any non-empty text is sent, spaces included ("  " has length 2); an empty box makes this
		// button the voice-mode switch.
		String msg = mContentEditText.getText().toString();
		if (msg.length() > 0)
		{
			// The box is cleared and builder dropped before sending, so the next emoticon
			// re-parses from empty text.
			mContentEditText.setText("");
			builder = null;

			IMMyselfGroup.sendText(mGroupID, msg, new IMMyself.OnActionListener()
			{
				@Override
				public void onSuccess()
				{
					// Both outcomes redraw the list; a failure also shows the error text.
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailure(String errorMessage)
				{
					// When the send fails, the list is redrawn so that the message just sent shows
					// its failed state.
					RecordSendHandler.AppShowError(errorMessage);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		else
		{
			onSwitchAudioBtnClick(view);
		}
	}

	private void onTakePhotoBtnClick(View view)
	{
		// The URI is created and kept before the camera starts, since the TAKE_PHOTO result is
		// read back from mImageUri.
		mImageUri = PhotoHelper.createImageUri();
		PhotoHelper.takePhoto(mActivity, mImageUri, TAKE_PHOTO);
	}

	/**
	 * Sets the footer height to the last keyboard height the resize listener measured; while that
	 * is still 0 the footer keeps its layout height. Callers run it before hiding the keyboard so
	 * a panel opens at the same height.
	 */
	final void reCountListHeight()
	{
		if (mKeyboardHeight > 0)
		{
			ViewGroup.LayoutParams params = mFooterView.getLayoutParams();
			params.height = mKeyboardHeight;
			mFooterView.setLayoutParams(params);
		}
	}

	/**
	 * 将文字中的关键字部分替换为对应的表情图片
	 * @param text
	 */
	private CharSequence replace(CharSequence text)
	{
		try
		{
			// A new builder is stored in the field, so after this call builder holds the text
			// showNormalMsg puts into the edit box.
			builder = new SpannableStringBuilder(text);
			if (pattern == null)
				pattern = buildPattern();
			Matcher matcher = pattern.matcher(text);
			// Each key found gets an ImageSpan over its own characters, such as [a] at 3 to 6;
			// keys whose bitmap is not in the cache stay plain text.
			while (matcher.find())
			{
				String key = matcher.group();
				String iconName = EmoticonManager.getFaceMap().get(key);
				Bitmap iconBitmap = EmoticonManager.bitmapCache.get(iconName);
				if (iconBitmap != null)
				{
					ImageSpan span = new ImageSpan(mActivity, iconBitmap);
					builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			return builder;
		}
		catch (Exception e)
		{
		}
		// Any exception, a pattern that fails to compile among them, returns the text unchanged.
		return text;
	}

	/**
	 * 在输入框中插入表情，或执行删除
	 * @param msg
	 */
	private void showNormalMsg(String msg)
	{
		// Read before focus is requested so the emoticon goes where the cursor was; -1 means the
		// box has no selection.
		int curPosition = mContentEditText.getSelectionStart();// 当前光标在文本框中的位置
		if (!mContentEditText.isFocused())
		{
			mContentEditText.requestFocus();
		}
		mContentEditText.setCursorVisible(true);

		// A [DEL] key sends a delete key down and up to the box, as a key press would.
		if (msg.startsWith("[DEL]"))
		{
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			KeyEvent upKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
			mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, downEvent);
			mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, upKeyEvent);
			builder = null;
		}
		else
		{
			Editable editable = mContentEditText.getEditableText();// 获得当前文本编辑对象
			// With no cursor or the cursor at the end, for example at 2 in "hi", the key is
			// appended with its span already set; any other position inserts in the middle.
			if (curPosition < 0 || curPosition >= editable.length())
			{
				Bitmap bitmap = EmoticonManager.bitmapCache.get(EmoticonManager.getFaceMap().get(msg)); // 取得表情对应的图片
				if (bitmap != null)
				{
					ImageSpan span = new ImageSpan(mActivity, bitmap);
					SpannableString spannableString = new SpannableString(msg);
					spannableString.setSpan(span, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mContentEditText.append(spannableString);// 把选中图片添加到EditText中
					builder = null;

				}
			}
			else
			{
				// With no builder the plain key is inserted and the whole text re-parsed by
				// replace(), which also stores builder; later inserts reuse that builder and span
				// only the new key.
				if (builder == null)
				{
					editable.insert(curPosition, msg);// 在editText光标处插入表情名称
					mContentEditText.setText(replace(mContentEditText.getText()));// 将含有表情名称的内容加以转换变成表情图片
					// The cursor lands after the key: a 7-character key inserted at 3 puts it at
					// 10.
					mContentEditText.setSelection(curPosition + msg.length());// 重新设置光标位置到合适位置
				}
				else
				{
					// When the key's bitmap is not in the cache nothing is inserted on this path.
					Bitmap bitmap = EmoticonManager.bitmapCache.get(EmoticonManager.getFaceMap().get(msg));
					if (bitmap != null)
					{
						ImageSpan span = new ImageSpan(mActivity, bitmap);
						builder.insert(curPosition, msg);
						builder.setSpan(span, curPosition, curPosition + msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mContentEditText.setText(builder);
						mContentEditText.setSelection(curPosition + msg.length());// 重新设置光标位置到合适位置
					}
				}

			}
		}
	}

	private void showPhotoMessage(Uri imageUri)
	{
		// Reads the image's size, derives a sample size, decodes the scaled bitmap and sends it to
		// the group, redrawing the list on success or failure.
		int inSampleSize = 1;
		String imagePath = PhotoHelper.getPath(mActivity, imageUri);
		BitmapFactory.Options options = new BitmapFactory.Options();

		// This first decode only fills outWidth and outHeight and returns no bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Seconds since the epoch; the message object for this second is fetched with it.
		long sendTime = System.currentTimeMillis() / 1000;

		entity_team_photo = TeamMessageManager.getInstance().getTeamMessage(mTeamID, sendTime);
		entity_team_photo.outgoing = false;
		entity_team_photo.errorCount = 1;
		entity_team_photo.type = TeamMessage.MessageType.Photo;

		HashMap<String, Object> photo = new HashMap<String, Object>();

		// 以 256 * 1024 为基准的缩小比例平方根
		int sampleSize = (int) Math.sqrt((options.outWidth * options.outHeight << 2) / 262144);
		// Images under 65536 pixels give sampleSize = 0, which becomes 1 so both the division and
		// the inSampleSize stay valid.
		if (sampleSize == 0)
		{
			sampleSize = 1;
		}
		// For a 4000 x 3000 photo: 12,000,000 shifted left by 2 is 48,000,000, divided by 262144
		// gives 183, whose square root truncates to 13, so width 307 and height 230 are stored.
		photo.put("width", options.outWidth / sampleSize);
		photo.put("height", options.outHeight / sampleSize);
		photo.put("small_height", 300);
		photo.put("small_width", 300);
		photo.put("percent", 0);
		photo.put("uri", imagePath);
		// sampleSize is already at least 1 at this point, so inSampleSize is always sampleSize.
		options.inSampleSize = sampleSize != 0 ? sampleSize : inSampleSize;
		// The second decode returns the bitmap; BitmapFactory may round the sample size down to a
		// power of two, so 13 can decode as 8.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

		// Both callbacks redraw the list, a failure also shows its error text, and progress is
		// ignored.
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30L, new IMMyself.OnActionProgressListener()
		{
			@Override
			public void onSuccess()
			{
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String errorMessage)
			{
				RecordSendHandler.AppShowError(errorMessage);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress(double progress)
			{
			}
		});

	}

	/**
	 * 刷新可视区域内消息的 GIF 表情
	 * @param firstItemPosition
	 * @param lastItemPosition
	 */
	final void updataScreenGif(int firstItemPosition, int lastItemPosition)
	{
		TeamMessage message = null;

		// Walks the inclusive row range, mapping row p to key msgKeys.size() - 1 - p, so rows 3 to
		// 7 of 20 messages read keys 16 down to 12; the walk stops at the first row with no
		// message.
		for (int position = firstItemPosition; position <= lastItemPosition; position++)
		{
			message = mTeamChatMsgHistory.getMessage(mTeamChatMsgHistory.msgKeys.size() - 1 - position);

			if (message == null)
			{
				EmoticonText.logError();
				break;
			}
			if (!(message instanceof TeamMessage))
			{
				EmoticonText.logError();
				break;
			}
			// Only Normal messages whose raw text contains both { and } get animated text set.
			if (message.type == TeamMessage.MessageType.Normal && message.rawContent.indexOf("}") != -1 && message.rawContent.indexOf("{") != -1)
			{
				View view = getViewByPosition(position, mListView);
				TextView textview;
				if (view != null)
				{
					// Outgoing messages use the view at ids index 6 and the others the view at
					// index 14, as listed in initIDs.
					if (message.outgoing)
					{
						textview = (TextView) view.findViewById(ids.get(6));
					}
					else
					{
						textview = (TextView) view.findViewById(ids.get(14));
					}
					mGifEmotionUtils.setAnimatedText(textview, message.rawContent, mHandler);
				}
			}
		}
	}

	protected Activity getActivity()
	{
		return mActivity;
	}

	/**
	 * 或取聊天室的标题
	 * @return 聊天室标题
	 */
	protected String getChatRoomTitle()
	{
		return mTitleTextView.getText().toString();
	}

	/**
	 * Overrides View.getHandler with a handler created on first call under double-checked locking;
	 * it runs on the Activity's main looper and sends each message to processHandlerMessage.
	 * initViews calls it, so it exists before the emoticon panel and recorder need it.
	 */
	@Override
	public Handler getHandler()
	{
		if (mHandler == null)
		{
			synchronized (this)
			{
				if (mHandler == null)
				{
					mHandler = new Handler(mActivity.getMainLooper())
					{
						public void handleMessage(Message msg)
						{
							processHandlerMessage(msg);
						}
					};
				}
			}
		}
		return mHandler;
	}

	public int getMaxGifCountInMessage()
	{
		return mMaxGifCountInMessage;
	}

	/**
	 * 获取消息列表中用户中的主要显示为大图头像还是小图头像的四边圆角半径
	 * @return
	 */
	public int getUserMainPhotoCornerRadius()
	{
		return mUserMainPhotoCornerRadius;
	}

	/**
	 * 获取标题区域是否可见
	 * @return <b>true</b>，可见；<i>false</i>，隐藏
	 */
	public boolean isTitleBarVisible()
	{
		return mTitleBarVisible;
	}

	/**
	 * 获取消息列表中的主要显示为大图头像还是小图头像
	 * @return <b>true</b>，大图头像；<i>false</i>，小图头像
	 */
	public boolean isUserMainPhotoVisible()
	{
		return mUserMainPhotoVisible;
	}

	/**
	 * 获取消息列表中的聊天条目里的用户名是否可见
	 * @return <b>true</b>，可见；<i>false</i>，隐藏
	 */
	public boolean isUserNameVisible()
	{
		return mUserNameVisible;
	}

	/**
	 * The platform delivers activity results to the Activity, not to views, so this runs only when
	 * they are passed on. TAKE_PHOTO needs RESULT_OK and reads mImageUri; CHOOSE_PHOTO needs only
	 * a non-null intent and uses its data URI; any exception while sending is swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						showPhotoMessage(mImageUri);
					}
					catch (Exception e)
					{
					}
				}
				break;
			case CHOOSE_PHOTO:
				if (intent != null)
				{
					try
					{
						showPhotoMessage(intent.getData());
					}
					catch (Exception e)
					{
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Routes clicks by ids index: 24 send or voice switch, 25 back, 26 plus, 27 face, 28 choose
	 * photo, 29 take photo, 12 resend; 30, 31, 3 and 11 match but do nothing, and other ids are
	 * ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == ids.get(24))
		{
			onSendOrSwitchAudioBtnClick(view);
		}
		else if (view.getId() == ids.get(25))
		{
			onBackBtnClick(view);
		}
		else if (view.getId() == ids.get(26))
		{
			onPlusBtnClick(view);
		}
		else if (view.getId() == ids.get(27))
		{
			onFaceBtnClick(view);
		}
		else if (view.getId() == ids.get(28))
		{
			onChoicePhotoBtnClick(view);
		}
		else if (view.getId() == ids.get(29))
		{
			onTakePhotoBtnClick(view);
		}
		else if (view.getId() == ids.get(30))
		{

		}
		else if (view.getId() == ids.get(31))
		{
		}
		else if (view.getId() == ids.get(3))
		{
		}
		else if (view.getId() == ids.get(11))
		{
		}
		else if (view.getId() == ids.get(12))
		{
			// The resend icon is tagged with its row; the failed message is sent again.
			final TeamMessage message = mTeamChatMsgHistory.getMessage(mTeamChatMsgHistory.msgKeys.size() - 1 - (Integer) view.getTag());
			// With 12 messages, row tag 0 maps to key 11, the same row-to-key rule the list uses.
			final FileMessageSendTask task = new FileMessageSendTask();
			task.message = message;
			task.doneEndListener = new BaseAction.ActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					// When the task ends the history records the message's new id and saves itself
					// to file.
					mTeamChatMsgHistory.updateMessageId(message);
					mTeamChatMsgHistory.saveFile();
				}
			};
			task.begin();
			// The list is redrawn right after begin() returns.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Follows new messages and received photos again after a detach.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// In the XML path before setCustomUserID the history is null, so only the photo observer
		// is added then.
		if (mTeamChatMsgHistory != null)
		{
			NotificationCenter.getInstance().addObserver(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver);
		}
		NotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", mBitmapObserver);
	}

	/**
	 * Stops following new messages and received photos, releases the photo helper, stops the GIF
	 * animations and closes any open input panel when the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Both observers are removed first so no notification reaches a view that has left the
		// window.
		NotificationCenter.getInstance().removeObserver(mNewMsgObserver);
		NotificationCenter.getInstance().removeObserver(mBitmapObserver);
		PhotoHelper.release();
		mGifEmotionUtils.stopAll();// 停止正在播放的动画
		// Face falls through to hide the footer as plus does, and text mode only hides the
		// keyboard; mInputState itself is left as it was.
		switch (mInputState)
		{
			case INPUT_STATE_FACE:
                mEmotionManager.hide();
			case INPUT_STATE_PLUS:
				mFooterView.setVisibility(View.GONE);
				break;
			case INPUT_STATE_TEXT:
				mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
				break;
			case INPUT_STATE_AUDIO:
				mFooterView.setVisibility(View.GONE);
				break;
			default:
				break;
		}

	}

	/**
	 * Error callback from the recorder, which this view registered as errorListener; it dismisses
	 * the recording dialog and ignores the message text.
	 */
	@Override
	public void onError(String message)
	{
		mVoiceRecordDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back closes an open face or plus panel and consumes the key; in every other case false
		// is returned and the key is not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			switch (mInputState)
			{
				case INPUT_STATE_FACE:
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
					mInputState = INPUT_STATE_NOTHING;
					return true;

				case INPUT_STATE_PLUS:
					mInputState = INPUT_STATE_NOTHING;
					mFooterView.setVisibility(View.GONE);
					return true;
			}
		}
		return false;
	}

	public void onSwitchAudioBtnClick(View view)
	{
		// Only an ImageButton is accepted because its icon is swapped. From voice mode the edit
		// box and keyboard come back; from any other mode the open input is closed first and the
		// record button replaces the edit box.
		if (!(view instanceof ImageButton))
		{
			EmoticonText.logError();
		}
		else
		{
			ImageButton switchAudioBtn = (ImageButton) view;
			if (mInputState == INPUT_STATE_AUDIO)
			{
				{// 设置显示文本输入框
					mRecordBtn.setVisibility(View.GONE);
					mContentEditText.setVisibility(View.VISIBLE);
					switchAudioBtn.setImageDrawable(getResources().getDrawable(
							ResourceLookup.getResourceId(mActivity, "drawable", "chatting_setmode_voice_btn_normal")));
					// 开启键盘
					mInputMethodManager.showSoftInput(mContentEditText, 0);
					mContentEditText.requestFocus();
					mInputState = INPUT_STATE_TEXT;
				}
			}
			else
			{// 语音
				switch (mInputState)
				{
					case INPUT_STATE_FACE:
						mEmotionManager.hide();
						mFooterView.setVisibility(View.GONE);
						break;
					case INPUT_STATE_PLUS:
						mFooterView.setVisibility(View.GONE);
						break;
					case INPUT_STATE_AUDIO:
						EmoticonText.logError();
						break;
					case INPUT_STATE_TEXT:
						mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						break;
					case INPUT_STATE_NOTHING:

						break;
					default:
						EmoticonText.logError();
						break;
				}
				// 设置显示语音按钮
				mContentEditText.setVisibility(View.GONE);
				mRecordBtn.setVisibility(View.VISIBLE);
				switchAudioBtn.setImageDrawable(getResources().getDrawable(
						ResourceLookup.getResourceId(mActivity, "drawable", "chatting_setmode_keyboard_btn_normal")));
				mInputState = INPUT_STATE_AUDIO;
			}
		}
	}

	/**
	 * 设置聊天室标题
	 * @param title
	 */
	public void setChatRoomTitle(String title)
	{
		mTitleTextView.setText(title);
	}

	/**
	 * The XML path's counterpart of the groupID constructor: the hex group id is checked and
	 * parsed to the team id whose history the list shows.
	 */
	public void setCustomUserID(String groupID)
	{
		if (!RecordSendHandler.checkGroupId(groupID))
		{
			EmoticonText.logError();
			throw new RuntimeException(RecordSendHandler.getError());
		}
		else
		{
			mGroupID = groupID;
		}
		mTeamID = CodecUtils.parseHexLong(groupID);
		// The previous new-message observer is removed before the history is swapped, so only the
		// new team's key refreshes the list.
		NotificationCenter.getInstance().removeObserver(mNewMsgObserver);
		mTeamChatMsgHistory = HistoryManager.getInstance().getChatHistory(mTeamID);
		if (mTeamChatMsgHistory == null)
		{
			EmoticonText.logError();
		}
		else
		{
			// Each call replaces the observer of the call before.
			NotificationCenter.getInstance().addObserver(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer()
			{
				// 接收到新消息时刷新列表
				@Override
				public void update(Observable observable, Object object)
				{
					System.out.println("getNewMsgNotificationKey");
					if (mAdapter == null)
					{
						EmoticonText.logError();
					}
					else
					{
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mAdapter.getCount() - 1);
					}

				}
			});

			// Only the first call builds the adapter; later calls keep it and change just its
			// conversation id. Unlike the constructor, the list is not scrolled to the end here.
			if (mAdapter == null)
			{
				mAdapter = new ChatAdapter(mActivity, mGifEmotionUtils, ids, mUserNameVisible, mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mActionEvent,
						mGroupID);
				mListView.setAdapter(mAdapter);
				mAdapter.setResendListener(this);
				mAdapter.setItemClickListener(this);
			}
			else
			{
				mAdapter.setConversationId(mGroupID);
			}
		}

	}

	/**
	 * 设置单条消息中GIF动画最多显示个数
	 * @param maxNum
	 */
	public void setMaxGifCountInMessage(int maxNum)
	{
		// Values of 0 or less throw; a valid value reaches EmoticonText at once when it exists and
		// is used when initViews creates it otherwise.
		if (maxNum <= 0)
			throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");

		if (mGifEmotionUtils != null)
			mGifEmotionUtils.setMaxAnimated(maxNum);
		mMaxGifCountInMessage = maxNum;
	}

	public void setResult(int resultCode, Intent data)
	{
		// Only stored; the back button passes them to Activity.setResult.
		this.resultCode = resultCode;
		this.data = data;
	}

	/**
	 * 设置聊天界面是否显示返回与标题区域
	 * @param visible
	 *            <b>true</b>，可见；<i>false</i>，隐藏
	 */
	public void setTitleBarVisible(boolean visible)
	{
		// Changes the bar at once and keeps the flag for isTitleBarVisible.
		if (visible)
		{
			findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ResourceLookup.getResourceId(mActivity, "id", "imchatview_titlebar")).setVisibility(View.GONE);
		}
		mTitleBarVisible = visible;
	}

	/**
	 * 设置消息列表中用户的小图头像的四边圆角半径
	 * @param radius
	 *            四边圆角半径
	 */
	public void setUserMainPhotoCornerRadius(int radius)
	{
		// Kept in the field as well because the adapter receives it at creation; later changes are
		// forwarded to an existing adapter.
		mUserMainPhotoCornerRadius = radius;
		if (mAdapter != null)
		{
			mAdapter.setCornerRadius(radius);
		}
	}

	/**
	 * 设置消息列表中的主要显示为大图头像还是小图头像，默认为大图头像
	 * @param visible
	 *            <b>true</b>，大图头像；<i>false</i>，小图头像
	 */
	public void setUserMainPhotoVisible(boolean visible)
	{
		// Same pattern as the corner radius: stored for adapter creation and forwarded to an
		// existing adapter.
		mUserMainPhotoVisible = visible;
		if (mAdapter != null)
		{
			mAdapter.setShowAvatar(visible);
		}
	}

	/**
	 * 设置消息列表中的聊天条目里的用户名是否可见
	 * @param visible
	 *            <b>true</b>，可见；<i>false</i>，隐藏
	 */
	public void setUserNameVisible(boolean visible)
	{
		// Stored for adapter creation and forwarded to an existing adapter, so a value set before
		// the group is bound still applies.
		mUserNameVisible = visible;
		if (mAdapter != null)
		{
			mAdapter.setShowName(visible);
		}
	}
}
