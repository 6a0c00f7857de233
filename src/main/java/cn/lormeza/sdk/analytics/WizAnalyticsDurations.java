/*
 * Names screens and tasks whose durations are measured, as string constants whose values match the
 * constant names in camel case. EDIT_NOTE and MANAGE_TEAM share values with WizAnalyticsActions,
 * so a name alone cannot tell an action from a duration.
 */
package cn.lormeza.sdk.analytics;

public interface WizAnalyticsDurations {

	/**
	 * 笔记列表浏览时间
	 */
	public static final String PERSONAL_FOLDER_NOTE_LIST = "PersonalFolderNoteList";
	/**
	 * 标签里笔记列表浏览时间
	 */
	public static final String PERSONAL_TAG_NOTE_LIST = "PersonalTagNoteList";
	/**
	 * Search results list for personal notes. The personal group and BizGroup lists below follow
	 * the same folder-list and search-list pairing.
	 */
	public static final String PERSONAL_SEARCH_NOTE_LIST = "PersonalSearchNoteList";
	/**
	 * 个人群笔记列表
	 */
	public static final String PERSONAL_GROUP_FOLDER_NOTE_LIST = "PersonalGroupFolderNoteList";
	public static final String PERSONAL_GROUP_SEARCH_NOTE_LIST = "PersonalGroupSearchNoteList";
	public static final String BIZ_GROUP_FOLDER_NOTE_LIST = "BizGroupFolderNoteList";
	public static final String BIZ_GROUP_SEARCH_NOTE_LIST = "BizGroupSearchNoteList";
	/**
	 * 转到笔记浏览界面
	 */
	public static final String PERSONAL_VIEW_NOTE ="PersonalViewNote";
	public static final String PERSONAL_GROUP_VIEW_NOTE ="PersonalGroupViewNote";
	public static final String BIZ_GROUP_VIEW_NOTE ="BizGroupViewNote";
	/**
	 * Timings for whole screens and tasks. View and search are split by owner kind, and AUTO_SYNC
	 * and MANUAL_SYNC keep the two sync triggers apart.
	 */
	public static final String USER_INFO ="UserInfo";
	public static final String PERSONAL_SEARCH ="PersonalSearch";
	public static final String PERSONAL_GROUP_SEARCH ="PersonalGroupSearch";
	public static final String BIZ_GROUP_SEARCH ="BizGroupSearch";
	public static final String AUTO_SYNC="AutoSync";
	public static final String MANUAL_SYNC="ManualSync";
	public static final String EDIT_NOTE = "EditNote";
	public static final String  MANAGE_TEAM = "ManageTeam";
}
