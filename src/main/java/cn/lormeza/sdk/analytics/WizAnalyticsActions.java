/*
 * Defines analytics event names as string constants, grouped by feature: home list, sharing,
 * widgets, quick shortcuts, notification bar, folders, tags, sign-in, note list, edit toolbar and
 * groups. Interface fields are implicitly public, static and final, and these are compile-time
 * constants, so callers compile the literal in; a changed value takes effect only after callers
 * are rebuilt. Each value is the exact string, so GO_HOME, SWIPE_RIGHT_MAIN and SWIPE_LEFT_MAIN
 * end with a space. SEARCH and WIDGET_SEARCH share "Search", so the two cannot be told apart by
 * value. EDIT_NOTE and MANAGE_TEAM reuse the values of the like-named constants in
 * WizAnalyticsDurations.
 */
package cn.lormeza.sdk.analytics;

/**
 * 统计事件名称
 */
public interface WizAnalyticsActions {

	/**
	 * Event for entering settings. WIDGET_SETTING uses "Setting" and QUICK_SETTINGS uses
	 * "QuickSettings", so the three entry points keep distinct names.
	 */
	public static final String SETTINGS = "Settings";
	
	/**
	 * 进入笔记列表
	 */
	public static final String GO_HOME = "GotoHome ";
	
	/**
	 * 屏幕向右滑动
	 */
	public static final String SWIPE_RIGHT_MAIN = "SwipeRightMain ";
	
	/**
	 * 屏幕向左滑动
	 */
	public static final String SWIPE_LEFT_MAIN = "SwipeLeftMain ";
	
	/**
	 * 笔记列表切换至按照时间排序
	 */
	public static final String SORY_BY_DATE_UPDATED = "SoryByDateUpdated";
	
	/**
	 * 笔记列表切换至按照最近浏览排序
	 */
	public static final String SORT_BY_LAST_VIEWED = "SortByLastViewed";
	
	/**
	 * 笔记列表切换至按照创建时间排序
	 */
	public static final String SORT_BY_DATE_CREATED = "SortByDateCreated";
	
	/**
	 * 笔记列表切换至按照标题排序
	 */
	public static final String SORT_BY_TITLE = "SortByTitle";

	/**
	 * home界面搜索
	 */
	public static final String SEARCH = "Search";

	/**
	 * 手动同步
	 */
	public static final String SYNC = "Sync";

	/**
	 * 退出账户
	 */
	public static final String SIGN_OUT = "SignOut";
	/**
	 * 匿名登录返回
	 */
	public static final String SIGN_OUT_ANONYMOUS = "SignOutAnonymous";
	/**
	 * 右边分享图标
	 */
	public static final String SHARE = "Share";
	/**
	 * 分享到微信
	 */
	public static final String SHARE_TO_WE_CHAT = "ShareToWeChat";
	/**
	 * 分享到微信朋友圈
	 */
	public static final String SHARE_TO_WE_CHAT_MOMENTS = "ShareToWeChatMoments";
	/**
	 * 分享到微博
	 */
	public static final String SHARE_TO_WEIBO = "ShareToWeibo";
	/**
	 * 分享到QQ
	 */
	public static final String SHARE_TO_QQ = "ShareToQQ";
	/**
	 * 分享到QQ空间
	 */
	public static final String SHARE_TO_QZONE = "ShareToQzone";
	/**
	 * 分享到信息
	 */
	public static final String SHARE_MESSAGES = "ShareMessages";
	/**
	 * 发送到为知
	 */
	public static final String SEND_TO_WIZ = "SendToWiz";
	/**
	 * 分享给为知用户
	 */
	public static final String SHARE_TO_WIZ_GROUP = "ShareToWizGroup";
	/**
	 * 分享到邮件
	 */
	public static final String SHARE_BY_EMAIL = "ShareByEmail";
	/**
	 * 拷贝为为知文档
	 */
	public static final String COPY_DOCUMENT = "CopyDocument";

	/**
	 * 开启或关闭导航栏
	 */
	public static final String SHOW_FOLDER_LIST_STATUS = "ShowFolderListStatus";
	/**
	 * 开启或关闭置顶列表
	 */
	public static final String SHOW_RECENT_NOTES_LIST_STATUS = "ShowRecentNotesListStatus";
	/**
	 * 开启或关闭标签列表
	 */
	public static final String SHOW_TAG_LIST_STATUS = "ShowTagListStatus";

	/**
	 * 搜索
	 */
	public static final String WIDGET_SEARCH = "Search";
	/**
	 * 创建文字笔记
	 */
	public static final String WIDGET_CREATE_TEXT_NOTE = "CreateTextNote";
	/**
	 * 创建手绘涂鸦笔记
	 */
	public static final String WIDGET_CREATE_PAINTING_NOTE = "CreatePaintingNote";
	/**
	 * 创建语音笔记
	 */
	public static final String WIDGET_CREATE_RECORD_NOTE = "CreateRecordNote";
	/**
	 * 创建拍照笔记
	 */
	public static final String WIDGET_CREATE_PHOTO_NOTE = "CreatePhotoNote";
	/**
	 * 语音转文字笔记
	 */
	public static final String WIDGET_VOICE_TO_TEXT = "VoiceToText";
	/**
	 * 扫描二维码发送到电脑
	 */
	public static final String WIDGET_CAMERA_FOR_COMPUTER = "CameraForComputer";
	/**
	 * 设置
	 */
	public static final String WIDGET_SETTING = "Setting";
	/**
	 * 最近打开的笔记
	 */
	public static final String WIDGET_RECENT_NOTES = "WidgetRecentNotes";

	/**
	 * Prefixes naming four widget kinds. They end without a separator, and the WIDGET_ action
	 * values are plain words, so joining the two gives one word: SmallWidget plus CreateTextNote
	 * reads SmallWidgetCreateTextNote.
	 */
	public static final String WIDGET_SMALL_PREFIX = "SmallWidget";
	public static final String WIDGET_LIST_PREFIX = "ListWidget";
	public static final String WIDGET_SINGLE_PREFIX = "SingleWidget";
	public static final String WIDGET_BIG_PREFIX = "BigWidget";

	/**
	 * 快捷方式扫描二维码
	 */
	public static final String QUICK_CAMERA_FOR_COMPUTER = "QuickCameraForComputer";

	/**
	 * 通知栏常驻开启截屏功能
	 */
	public static final String NOTIFICATION_CLIPBOARD_CREATE = "NotificationClipboardCreate";

	/**
	 * 通知栏常驻关闭截屏功能
	 */
	public static final String NOTIFICATION_CLIPBOARD_CLOSE = "NotificationClipboardClose";

	/**
	 * 通知栏快捷创建选项
	 */
	public static final String NOTIFICATION_QUICKLY_CREATE = "NotificationQuicklyCreate";

	/**
	 * 通知栏截屏设置选项
	 */
	public static final String NOTIFICATION_CLIPBOARD_CREATE_SETTINGS = "NotificationClipboardCreateSettings";

	/**
	 * 通知栏添加文本到截屏笔记内容底部
	 */
	public static final String NOTIFICATION_CLIPBOARD_APPEND = "NotificationClipboardAppend";

	/**
	 * 启动设置界面的浮动按钮功能
	 */
	public static final String SETTING_FAB_START_ACTIVITY = "StartSettingFloatingActionButtonActivity";

	/**
	 * 新建文字笔记
	 */
	public static final String QUICK_CREATE_TEXT_NOTE = "QuickCreateTextNote";
	/**
	 * 新建手绘笔记
	 */
	public static final String QUICK_CREATE_PAINTING_NOTE = "QuickCreatePaintingNote";
	/**
	 * 新建Markdown笔记
	 */
	public static final String QUICK_CREATE_MARKDOWN_NOTE = "QuickCreateMarkdownNote";
	/**
	 * 新建录音笔记
	 */
	public static final String QUICK_CREATE_RECORD_NOTE = "QuickCreateRecordNote";
	/**
	 * 新建拍照笔记
	 */
	public static final String QUICK_CREATE_PHOTO_NOTE = "QuickCreatePhotoNote";
	/**
	 * 语音转文字
	 */
	public static final String QUICK_VOICE_TO_TEXT = "QuickVoiceToText";
	/**
	 * 设置
	 */
	public static final String QUICK_SETTINGS = "QuickSettings";

	/**
	 * 创建新的个人文件夹(根目录)
	 */
	public static final String CREATE_PERSONAL_ROOT_FOLDER = "CreatePersonalFolder";
	/**
	 * 重命名个人文件夹
	 */
	public static final String RENAME_PERSONAL_FOLDER = "RenamePersonalFolder";
	/**
	 * 删除个人文件夹
	 */
	public static final String DELETE_PERSONAL_FOLDER = "DeletePersonalFolder";
	/**
	 * 展开个人文件夹
	 */
	public static final String EXPAND_PERSONAL_FOLDER = "ExpandPersonalFolder";
	/**
	 * 创建个人文件夹子文件夹
	 */
	public static final String CREATE_PERSONAL_SUB_FOLDER = "CreatePersonalSubFolder";

	/**
	 * 创建个人群文件夹(根目录)
	 */
	public static final String CREATE_PERSONAL_GROUP_ROOT_FOLDER = "CreatePersonalGroupFolder";
	/**
	 * 创建个人群子文件夹
	 */
	public static final String CREATE_PERSONAL_GROUP_SUB_FOLDER = "CreatePersonalGroupSubFolder";
	/**
	 * 重命名个人群文件夹
	 */
	public static final String RENAME_PERSONAL_GROUP_FOLDER = "RenamePersonalGroupFolder";
	/**
	 * 删除个人群文件夹
	 */
	public static final String DELETE_PERSONAL_GROUP_FOLDER = "DeletePersonalGroupFolder";
	/**
	 * 展开个人群文件夹
	 */
	public static final String EXPAND_PERSONAL_GROUP_FOLDER = "ExpandPersonalGroupFolder";

	/**
	 * 标签滑动至文件夹
	 */
	public static final String TAG_SCROLL_TO_FOLDER = "TagScrollToFolder";
	/**
	 * 文件夹滑动至标签
	 */
	public static final String FOLDER_SCROLL_TO_TAG = "FolderScrollToTag";
	/**
	 * 文件夹滑动至历史
	 */
	public static final String FOLDER_SCROLL_TO_RECENT = "FolderScrollToRecent";
	/**
	 * 历史滑动至文件夹
	 */
	public static final String RECENT_SCROLL_TO_FOLDER = "RecentScrollToFolder";
	/**
	 * 文件夹列表下拉刷新
	 */
	public static final String PULL_TO_SYNC = "PullToSync";

	/**
	 * 点击创建云笔记的按钮
	 */
	public static final String INIT_SIGN_UP = "InitSignUp";
	/**
	 * 点击登陆按钮
	 */
	public static final String INIT_SIGN_IN = "InitSignIn";
	/**
	 * 点击使用社交账号登陆的按钮
	 */
	public static final String INIT_SOCIAL_LOG_IN = "InitSocialLogIn";
	/**
	 * 点击忘记密码的按钮
	 */
	public static final String INIT_FORGOT_PASSWORD = "InitForgotPassword";
	/**
	 * 跳过注册
	 */
	public static final String INIT_SKIP_SIGN_UP = "InitSkipSignUp";
	/**
	 * 拖动原地暗地滑块数以获得正确图形验证码的次数
	 */
	public static final String INIT_SHOW_CAPTCHA = "InitShowCaptcha";
	/**
	 * 每次弹出拖动滑块图形验证码框后，因未拖动滑块的次数
	 */
	public static final String INIT_INVALID_CAPTCHA = "InitInvalidCaptcha";

	/**
	 * 删除文件夹
	 */
	public static final String DELETE_BIZ_GROUP_FOLDER = "DeleteBizGroupFolder";
	/**
	 * 展开文件夹
	 */
	public static final String EXPAND_BIZ_GROUP_FOLDER = "ExpandBizGroupFolder";
	/**
	 * 重命名文件夹
	 */
	public static final String RENAME_BIZ_GROUP_FOLDER = "RenameBizGroupFolder";

	/**
	 * Actions on a note from the note list. Folder moves are split by the folder's owner:
	 * personal, BizGroup and personal group, each with its own name.
	 */
	public static final String NOTE_LIST_DELETE_NOTE = "NoteListDeleteNote";
	public static final String NOTE_LIST_RENAME_NOTE = "NoteListRenameNote";
	public static final String NOTE_LIST_MODIFY_NOTE_TAG = "NoteListModifyNoteTag";
	public static final String NOTE_LIST_MODIFY_PERSONAL_NOTE_FOLDER = "NoteListModifyPersonalNoteFolder";
	public static final String NOTE_LIST_ADD_NOTE_TO_DESKTOP = "NoteListAddNoteToDesktop";
	public static final String NOTE_LIST_MODIFY_BIZ_GROUP_NOTE_FOLDER = "NoteListModifyBizGroupNoteFolder";
	public static final String NOTE_LIST_MODIFY_PERSONAL_GROUP_NOTE_FOLDER = "NoteListModifyPersonalGroupNoteFolder";

	/**
	 * Tag actions. CREATE_ROOT_TAG's value is "CreateTag", without Root, just as the root folder
	 * values drop it (CreatePersonalFolder, CreateBizGroupFolder).
	 */
	public static final String CREATE_ROOT_TAG = "CreateTag";
	public static final String DELETE_TAG = "DeleteTag";
	public static final String RENAME_TAG = "RenameTag";
	public static final String CREATE_SUB_TAG = "CreateSubTag";
	public static final String EXPAND_TAG = "ExpandTag";

	/**
	 * Entry names for managing the team, BizGroup groups and personal groups. The two BizGroup
	 * folder-creation names sit alongside them.
	 */
	public static final String MANAGE_TEAM = "ManageTeam";
	public static final String MANAGE_BIZ_GROUP = "ManageBizGroup";
	public static final String MANAGE_PERSONAL_GROUP = "ManagePersonalGroup";
	public static final String CREATE_BIZ_GROUP_ROOT_FOLDER = "CreateBizGroupFolder";
	public static final String CREATE_BIZ_GROUP_SUB_FOLDER = "CreateBizGroupSubFolder";

	// 分享到为知微信公众号
	public static final String WECHAT_SAVE_TO_WIZ = "WechatSaveToWiz";
	// 分享伙伴
	public static final String REFER_TO_GROUP_MEMBERS = "ReferToGroupMembers";

	// 笔记排序设置
	public static final String SHOW_SORT_TYPE = "ShowSortType";
	/**
	 * Shares the note-sort comment with SHOW_SORT_TYPE above, and its value differs only by the
	 * List suffix.
	 */
	public static final String SHOW_SORT_TYPE_LIST = "ShowSortTypeList";

	/**
	 * 创建文字笔记按钮
	 */
	public static final String HOME_CREATE_NOTE = "HomeCreateNote";
	/**
	 * 首页更多选项
	 */
	public static final String HOME_MORE_MENU = "HomeMoreMenu";
	/**
	 * 确认上传图片的质量
	 */
	public static final String UPLOAD_IMAGE_QUALITY_LOW = "UploadImageQualityLow";
	/**
	 * The remaining upload quality levels, following LOW above. There is one name per level, so a
	 * new level needs its own constant.
	 */
	public static final String UPLOAD_IMAGE_QUALITY_MEDIUM = "UploadImageQualityMedium";
	public static final String UPLOAD_IMAGE_QUALITY_HIGH = "UploadImageQualityHigh";
	public static final String UPLOAD_IMAGE_QUALITY_ORIGINAL = "UploadImageQualityOriginal";

	/**
	 * 打开个人账号页面
	 */
	public static final String ACCOUNT_INFO_MYWIZ_EMAIL = "AccountInfoMyWizEmail";

	/**
	 * 使用语音转文字按钮
	 */
	public static final String ACTION_VOICE_TO_TEXT_UNCHECKED = "ActionVoiceToTextUnchecked";

	/**
	 * 使用摄像头扫描的按钮
	 */
	public static final String CAMERA_FOR_COMPUTER_UNCHECKED = "CameraForComputerUnchecked";
	/**
	 * 创建录音笔记时按钮
	 */
	public static final String CREATE_RECORD_NOTE_UNCHECKED = "CreateRecordNoteUnchecked";
	/**
	 * 创建拍照笔记时按钮
	 */
	public static final String CREATE_PHOTO_NOTE_UNCHECKED = "CreatePhotoNoteUnchecked";
	/**
	 * 创建手绘笔记时按钮
	 */
	public static final String CREATE_PAINTING_NOTE_UNCHECKED = "CreatePaintingNoteUnchecked";

	/**
	 * 笔记页点击附件
	 */
	public static final String VIEW_NOTE_ATTACHMENTS = "ViewNoteAttachments";
	/**
	 * 笔记页点击删除
	 */
	public static final String VIEW_NOTE_DELETE_NOTE = "ViewNoteDeleteNote";

	/**
	 * 查看选项
	 */
	public static final String VIEW_OPTION = "ViewOption";
	/**
	 * Two separate choices inside the view options, one for hiding the abstract and one for hiding
	 * pictures.
	 */
	public static final String VIEW_OPTION_HIDE_ABSTRACT = "ViewOptionHideAbstract";
	public static final String VIEW_OPTION_HIDE_PICTURE = "ViewOptionHidePicture";

	/**
	 * 点击编辑工具条
	 */
	public static final String EDIT_TOOL_BAR_COLOR = "EditToolBarColor";
	/**
	 * Hiding and showing the toolbar have separate names rather than one toggle carrying a state.
	 */
	public static final String EDIT_TOOL_BAR_HIDE_BAR = "EditToolBarHideBar";
	public static final String EDIT_TOOL_BAR_SHOW_BAR = "EditToolBarShowBar";
	/**
	 * From here on there is one name per toolbar button, and each value is the constant name in
	 * camel case, starting with EditToolBar.
	 */
	public static final String EDIT_TOOL_BAR_BOLD = "EditToolBarBold";
	public static final String EDIT_TOOL_BAR_INSERT_UNORDERED_LIST = "EditToolBarInsertUnorderedList";
	public static final String EDIT_TOOL_BAR_INSERT_ORDERED_LIST = "EditToolBarInsertOrderedList";
	/**
	 * Font size is recorded as two separate steps, bigger and smaller, with no size value.
	 */
	public static final String EDIT_TOOL_BAR_FONT_SIZE_BIGGER = "EditToolBarFontSizeBigger";
	public static final String EDIT_TOOL_BAR_FONT_SIZE_SMALLER = "EditToolBarFontSizeSmaller";
	public static final String EDIT_TOOL_BAR_VOICE_TO_TEXT = "EditToolBarVoiceToText";
	public static final String EDIT_TOOL_BAR_CHOOSE_IMAGE = "EditToolBarChooseImage";
	public static final String EDIT_TOOL_BAR_TAKE_PHOTO = "EditToolBarTakePhoto";
	public static final String EDIT_TOOL_BAR_PAINTING = "EditToolBarPainting";
	public static final String EDIT_TOOL_BAR_RECORD = "EditToolBarRecord";
	public static final String EDIT_TOOL_BAR_ADD_ATTACHMENT = "EditToolBarAddAttachment";
	public static final String EDIT_TOOL_BAR_CHECK_LIST = "EditToolBarCheckList";
	public static final String EDIT_TOOL_BAR_MODIFY_TAGS = "EditToolBarModifyTags";
	public static final String EDIT_TOOL_BAR_MODIFY_FOLDER = "EditToolBarModifyFolder";
	public static final String EDIT_TOOL_BAR_RENAME = "EditToolBarRename";
	public static final String EDIT_TOOL_BAR_ATTAMENTS = "EditToolBarAttaments";
	public static final String EDIT_TOOL_BAR_DISCARD_CHANGES = "EditToolBarDiscardChanges";
	public static final String EDIT_TOOL_BAR_STRIKE_THROUGH = "EditToolBarStrikeThrough";

	/**
	 * 编辑笔记
	 */
	public static final String EDIT_NOTE = "EditNote";
	/**
	 * 点击切换到个人文件夹
	 */
	public static final String EDIT_CHANGE_FOLDER = "EditChangeFolder";

	/**
	 * Sending to a computer. The Quick prefix on QUICK_SEND_IMAGE_TO_COMPUTER follows the QUICK_
	 * names above, which are documented as shortcut entry points.
	 */
	public static final String SEND_SHORTCUT = "SendShortcut";
	public static final String SEND_IMAGE_TO_COMPUTER = "SendImageToComputer";
	public static final String QUICK_SEND_IMAGE_TO_COMPUTER = "QuickSendImageToComputer";

	/**
	 * Offline reading and comment names for each owner kind, with BizGroup, personal group and
	 * personal each having both.
	 */
	public static final String BIZ_GROUP_OFFLINE_READING = "BizGroupOfflineReading";
	public static final String BIZ_GROUP_COMMENT = "BizGroupComment";
	/**
	 * CREATE_BIZ sits among these but has no offline or comment pair of its own.
	 */
	public static final String CREATE_BIZ = "CreateBiz";
	public static final String PERSONAL_GROUP_OFFLINE_READING = "PersonalGroupOfflineReading";
	public static final String PERSONAL_OFFLINE_READING = "PersonalOfflineReading";
	public static final String PERSONAL_COMMENT = "PersonalComment";
	public static final String PERSONAL_GROUP_COMMENT = "PersonalGroupComment";

	/**
	 * 首页开启和关闭护眼模式
	 */
	public static final String NIGHT_MODE = "NightMode";
}
