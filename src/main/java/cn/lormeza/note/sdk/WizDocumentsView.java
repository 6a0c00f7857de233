/*
 * Builds and refreshes the rows of the note lists. The init methods put a
 * WizDocumentSortListAdapter on a ListView with one WizListAdapterHelper per sort order. The
 * active helper's getElements loads the documents and groups them into rows: category headers, a
 * pinned "top" section, a to-be-uploaded section, a today's-reminders row and a read-here marker.
 * Its getView sends each element to one of the static row builders, which fill a
 * ListNotesViewHolder kept as the view's tag. Later events, such as an avatar download, a new
 * abstract, a sync change or new read counts, patch the visible rows through those holders and the
 * adapter's cached elements. A tablet helper highlights one selected document, and a search helper
 * family reuses or runs a server or local search and sorts the result by match, time or title.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.custom.menu.PullDownMenuIndicateByItemPressed;
import cn.lormeza.note.R;
import cn.lormeza.note.SearchResultActivity;
import cn.lormeza.note.adapter.WizDocumentSortListAdapter;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizEventsCenter.WizObjectSyncStatus;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.SearchSwitch;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizDocumentWithKb;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizObjectBase;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizAdapterHelperBase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListAdapter;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListAdapterHelper;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDocument;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDocumentCategory;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDocumentTagReadHere;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDynamicsDocument;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListElement;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizRemindTask;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizSearchDocument;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WizDocumentsView {

    /**
     * These values match the order of the four helpers that initNotesList receives and the case
     * labels in the row builders: modified time, created time, title, last viewed time.
     */
    private static final int SORT_BY_MODIFIED_TIME = 0;
    private static final int SORT_BY_CREATED_TIME = 1;
    private static final int SORT_BY_TITLE = 2;
    private static final int SORT_BY_LAST_VIEWED_TIME = 3;

    /**
     * Callers must have set a WizListAdapter (directly or wrapped). Any other adapter type makes
     * the cast throw ClassCastException, while a list with no adapter returns null.
     */
    public static WizListAdapter getWizListAdapter(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        if (null == listAdapter) {
            return null;
        }

        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views exist,
        // so the real adapter has to be unwrapped first.
        if (listAdapter instanceof HeaderViewListAdapter) {
            return (WizListAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            return (WizListAdapter) listAdapter;
        }
    }

    /**
     * The position of each helper in the varargs is its sort index, so callers must pass them in
     * the order modified, created, title, last viewed. The stored setting picks which one is
     * active first.
     */
    private static void initNotesList(ListView list, Context context, WizListAdapterHelper... helpers) {
        // Any other count returns without setting an adapter, which leaves the list as it was. The
        // search list has five helpers and builds its adapter directly.
        if (helpers.length != 4)
            return;
        // The index comes from the saved preference, so a reopened list starts in the order the
        // user last chose.
        int sortIndex = WizSystemSettings.getDocumentsSortTypeIndex(context);
        list.setAdapter(new WizDocumentSortListAdapter(context, helpers, sortIndex));
    }

    /**
     * Only a WizDocumentSortListAdapter is switched. With any other adapter the list stays as it
     * is, but the widget is still asked to refresh.
     */
    public static void onSortTypeChanged(Context context, ListView list, int sortIndex) {
        WizListAdapter adapter = getWizListAdapter(list);
        if (adapter instanceof WizDocumentSortListAdapter) {
            ((WizDocumentSortListAdapter) adapter).setSortType(sortIndex);
        }

        // 更新小部件UI
        WizWidget.updateWizWidget(context);
    }

    /**
     * Recent notes: each helper loads the recent documents from its own database query and groups
     * them by month, except the title helper, which shows no category headers.
     */
    public static void initRecentNotesList(ListView list, String userId, Context context, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        initNotesList(list, context, new WizListRecentNotesSortByModifiedTimeAdapterHelper(userId, context, helper,
                batchActionModeHelper), new WizListRecentNotesSortByCreatedTimeAdapterHelper(userId, context, helper,
                batchActionModeHelper), new WizListRecentNotesSortByTitleAdapterHelper(userId, context, helper,
                batchActionModeHelper), new WizListRecentNotesSortByLastViewedTimeAdapterHelper(userId, context,
                helper, batchActionModeHelper));
    }

    /**
     * All four sort slots get a dynamics helper of the same class, so the dynamics list is grouped
     * per knowledge base and ordered by modified time whatever sort index is stored.
     */
    public static void initDynamicsNoteList(ListView list, String userId, Context context, WizAdapterHelperBase helper,
            WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        initNotesList(list, context,
                new WizListDynamicsNotesSortByModifiedTimeAdapterHelper(userId, context, helper, batchActionModeHelper),
                new WizListDynamicsNotesSortByModifiedTimeAdapterHelper(userId, context, helper, batchActionModeHelper),
                new WizListDynamicsNotesSortByModifiedTimeAdapterHelper(userId, context, helper, batchActionModeHelper),
                new WizListDynamicsNotesSortByModifiedTimeAdapterHelper(userId, context, helper, batchActionModeHelper));
    }

    /**
     * location is the folder path that the helpers query. includeChildren also selects notes in
     * sub-folders, both for the query and for the pinned-note filter.
     */
    public static void initNotesByLocationList(ListView list, String userId, Context context, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        initNotesList(list, context, new WizListFolderNotesSortByModifiedTimeAdapterHelper(userId, context, helper, location,
                includeChildren, batchActionModeHelper), new WizListFolderNotesSortByCreatedTimeAdapterHelper(userId, context, helper,
                location, includeChildren, batchActionModeHelper), new WizListFolderNotesSortByTitleAdapterHelper(userId,
                context, helper, location, includeChildren, batchActionModeHelper), new WizListFolderNotesSortByLastViewedTimeAdapterHelper(
                userId, context, helper, location, includeChildren, batchActionModeHelper));
    }

    /**
     * tagGuid and includeChildren are passed to every helper. They decide both the database query
     * and which pinned notes belong to this list.
     */
    public static void initNotesByTagList(ListView list, String userId, Context context, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        initNotesList(list, context, new WizListTagNotesSortByModifiedTimeAdapterHelper(userId, context, helper, tagGuid,
                includeChildren, batchActionModeHelper), new WizListTagNotesSortByCreatedTimeAdapterHelper(userId,
                context, helper, tagGuid, includeChildren, batchActionModeHelper), new WizListTagNotesSortByTitleAdapterHelper(
                userId, context, helper, tagGuid, includeChildren, batchActionModeHelper), new WizListTagNotesSortByLastViewedTimeAdapterHelper(
                userId, context, helper, tagGuid, includeChildren, batchActionModeHelper));
    }

    /**
     * The search list has five orders, with match order at index 0. All of them share one
     * WizSearchNotesHelper, so they share its cached search result.
     */
    public static void initNotesBySearchList(ListView list, String userId, String password, Context context, WizSearchNotesHelper helper,
            WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        WizListAdapterHelper[] helpers = new WizListAdapterHelper[] { new WizListSearchNotesSortByMatchAdapterHelper( // 按匹配度
                userId, password, context, helper, batchActionModeHelper),
                new WizListSearchNotesSortByModifiedTimeAdapterHelper(userId, password, context, helper, batchActionModeHelper), // 按修改时间
                new WizListSearchNotesSortByCreatedTimeAdapterHelper(userId, password, context, helper, batchActionModeHelper), // 按创建时间
                new WizListSearchNotesSortByTitleAdapterHelper(userId, password, context, helper, batchActionModeHelper), // 按标题
                new WizListSearchNotesSortByLastViewedTimeAdapterHelper(userId, password, context, helper, batchActionModeHelper), // 按最后阅读时间
        };

        // The search list starts in match order every time instead of the saved sort preference.
        list.setAdapter(new WizDocumentSortListAdapter(context, helpers, 0));
    }

    /**
     * One holder class serves every row layout in this file. Each builder fills only the views its
     * layout has, so fields a layout lacks stay null, and code that reads a holder must allow for
     * that (see updateOwnerAvatar and updateDocumentAbstract).
     */
    public static final class ListNotesViewHolder {
        public TextView title;
        public TextView location;
        public TextView modifiedTime;
        public ImageView syncStatus;
        public TextView summaryContent;
        public ImageView summaryPicture;
        public TextView name;
        public ImageView avatar;
        public View noteDivider;
        public TextView noteNormalCategory;
        public TextView noteNormalCategoryFlex;
        public PullDownMenuIndicateByItemPressed sort;
        public TextView readHere;
        public TextView remindTaskNum;
        public ImageView reminder;
        public ImageView noteEncrypt;

        /**
         * Id of the document the row is showing now. It changes each time a recycled row is bound
         * again, and getViewHolderByObjectGuid uses it to find the row for a document.
         */
        public String objectGuid;

        // 平板查看笔记界面专属 begin
        public View noteItemContainer;
        public View noteIndicator;
        public View noteShadow;

        // 平板查看笔记界面专属 end
    }

    /**
     * Binds a personal-note row. convertView must be null or a row that this method inflated,
     * since its tag is cast to ListNotesViewHolder and its fields are used without null checks.
     * batchActionModeHelper must not be null. Every property is set on both branches of each test,
     * because a recycled row still shows the previous document's icons, text and background.
     */
    public static View getListNotesView(String userId, Context context, WizListAdapterHelper helper, WizListDocument document, View convertView,
            WizDocumentsBatchActionModeHelper batchActionModeHelper, boolean bShowAbstract, boolean bShowImage) {
        View view = null;
        ListNotesViewHolder holder = null;
        // convertView为null的时候创建一个新的item
        if (convertView == null) {
            holder = new ListNotesViewHolder();

            view = View.inflate(context, R.layout.list_item_note, null);
            holder.title = (TextView) view.findViewById(R.id.note_item_title);
            holder.modifiedTime = (TextView) view.findViewById(R.id.note_item_date_modified);
            holder.location = (TextView) view.findViewById(R.id.note_item_location);
            holder.summaryContent = (TextView) view.findViewById(R.id.note_item_summary);
            holder.summaryPicture = (ImageView) view.findViewById(R.id.note_item_thumb);
            holder.syncStatus = (ImageView) view.findViewById(R.id.note_item_sync_status);
            holder.noteEncrypt = (ImageView) view.findViewById(R.id.note_encrypt);
            holder.noteDivider = view.findViewById(R.id.divider);
            holder.reminder = (ImageView) view.findViewById(R.id.note_item_reminders);

            // Storing the holder as the tag lets later binds and the update methods reach the
            // child views without calling findViewById again.
            view.setTag(holder);
        } // convertView 不为null的时候采用复用的原则 ，大大提高
        // 列表滑动的流畅性 不过ViewHolder的内不宜过多。
        else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }

        // Set on every bind so a recycled row never keeps reporting the guid of the document it
        // showed before.
        holder.objectGuid = document.getId();
        // The localized "top" string is passed in as the title text used for pinned notes.
        holder.title.setText(document.getTitle(context.getString(R.string.top)));
        holder.location.setText(document.getLocation());

        String modifiedTime = document.getModifiedTime();
        String createdTime = document.getCreateTime();
        String lastViewedTime = document.getLastReadTime();
        // The date column follows the saved sort order. Index 0 and index 2 (title) show the
        // modified time, index 1 shows the created time and index 3 shows the last read time.
        int sortType = WizSystemSettings.getDocumentsSortTypeIndex(context);
        switch (sortType) {
        case 0: // 按修改时间

            holder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            holder.modifiedTime.setVisibility(View.VISIBLE);
            try {
                if (document.encrypted)
                    holder.noteEncrypt.setVisibility(View.VISIBLE);
                else
                    holder.noteEncrypt.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 1: // 按创建时间
            holder.modifiedTime.setText(getListNotesDisplayTime(createdTime));
            holder.modifiedTime.setVisibility(View.VISIBLE);
            try {
                if (document.encrypted)
                    holder.noteEncrypt.setVisibility(View.VISIBLE);
                else
                    holder.noteEncrypt.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 2: // 按标题
            // Sorting by title has no date key of its own, so the modified time is shown.
            holder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            holder.modifiedTime.setVisibility(View.VISIBLE);
            try {
                if (document.encrypted)
                    holder.noteEncrypt.setVisibility(View.VISIBLE);
                else
                    holder.noteEncrypt.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 3: // 按最后读取时间
            holder.modifiedTime.setText(getListNotesDisplayTime(lastViewedTime));
            holder.modifiedTime.setVisibility(View.VISIBLE);

            try {
                if (document.encrypted)
                    holder.noteEncrypt.setVisibility(View.VISIBLE);
                else
                    holder.noteEncrypt.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        // 根据是否上传改变同步状态图标变色
        updateSyncStatusColor(holder, document);

        // 设置摘要与略览图
        WizAbstract abs = null;
        // For an encrypted note, any cached abstract is also dropped, so it cannot show on a later
        // bind. abs stays null, which hides both the picture and the text below.
        if (document.encrypted) {
            // 加密笔记没有摘要
            WizDocumentAbstractCache.removeAbstractFromCache(userId, document.getId());
        } else {
            abs = WizDocumentAbstractCache.getAbstractFromCache(userId, document.getId());
        }
        // A search hit shows its highlighted HTML snippet instead of the cached abstract, and no
        // thumbnail.
        if (document instanceof WizSearchDocument) {
            holder.summaryPicture.setVisibility(View.GONE);
            WizSearchDocument searchDoc = (WizSearchDocument) document;
            if (TextUtils.isEmpty(searchDoc.htmlText)) {
                holder.summaryContent.setVisibility(View.GONE);
            } else {
                holder.summaryContent.setVisibility(View.VISIBLE);
            }

            // The snippet and title are HTML built by the search code. Html.fromHtml turns markup
            // such as the red font tags into styled text.
            holder.summaryContent.setText(Html.fromHtml(searchDoc.htmlText));
            if (!TextUtils.isEmpty(searchDoc.htmlTitle)) {
                holder.title.setText(Html.fromHtml(searchDoc.htmlTitle));
            }
        } else {
            // With no cached abstract, both views are hidden. updateDocumentAbstract fills the row
            // later when an abstract arrives for this document.
            if (abs != null) {
                String summary = abs.abstractText;
                Bitmap picture = abs.abstractImage;

                // summary可能为null
                if (picture != null && bShowImage) {
                    holder.summaryPicture.setImageBitmap(picture);
                    holder.summaryPicture.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryPicture.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(summary) && bShowAbstract) {
                    holder.summaryContent.setText(summary);
                    holder.summaryContent.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryContent.setVisibility(View.GONE);
                }
            } else {
                holder.summaryPicture.setVisibility(View.GONE);
                holder.summaryContent.setVisibility(View.GONE);
            }
        }
        // The attachment and reminder counts are read through the helper, so the helper's database
        // decides them.
        if (document.getAttachmentsCount(helper) > 0) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
                    R.drawable.icon_note_item_attachment), null, null, null);
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // Both branches set the drawable, so a recycled row does not keep the collaboration icon
        // of the previous document.
        if (document.isCollaboration()) {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_note_item_col), null, null, null);
        } else {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // Any positive reminder count shows the bell icon; zero hides it.
        boolean isHasReminder = document.getRemindersCount(helper) > 0;
        holder.reminder.setVisibility(isHasReminder ? View.VISIBLE : View.GONE);

        // While batch mode is on, selected rows get the pressed color. All other rows go back to
        // the normal selector, which also clears a highlight left over from recycling.
        if (batchActionModeHelper.isShowing() && batchActionModeHelper.getSelectedDocumentIds().contains(document.getId())) {
            view.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorListParentPressed));
        } else {
            view.setBackgroundResource(R.drawable.selector_common_white_item);
        }
        // INVISIBLE hides the divider under the last row of a category but keeps its space, so row
        // height stays the same.
        if (document.isCategoryLastItem()) {
            holder.noteDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.noteDivider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Empty or null input gives an empty string. A timestamp whose text contains today's date in
     * yyyy-MM-dd form shows only its time (HH:mm:ss). Any other day shows only its date.
     */
    public static String getListNotesDisplayTime(String dateString) {
        if (TextUtils.isEmpty(dateString))
            return "";

        // The test is a plain substring check against today's date text. It therefore depends on
        // the stored string using the same yyyy-MM-dd form that the SQL-pattern parser reads.
        String nowDate = TimeUtil.getCurrentString("yyyy-MM-dd");
        Date dateModified = TimeUtil.getDateByStringWithSqlPattern(dateString);

        if (dateString.contains(nowDate)) {
            return TimeUtil.getStringByDate(dateModified, "HH:mm:ss");
        } else {
            return TimeUtil.getStringByDate(dateModified, "yyyy-MM-dd");
        }
    }

    /**
     * Binds a group-note or dynamics row: owner name and avatar, tag names, and a relative time.
     * As in getListNotesView, convertView must come from this layout. A null batchActionModeHelper
     * is allowed and skips the selection background.
     */
    public static View getGroupListNotesView(String userId, Context context, WizListAdapterHelper helper, WizListDocument document, View convertView,
            WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        View view = null;
        ListNotesViewHolder holder = null;
        // convertView为null的时候创建一个新的item
        if (convertView == null) {
            holder = new ListNotesViewHolder();

            view = View.inflate(context, R.layout.list_item_group_note, null);
            holder.title = (TextView) view.findViewById(R.id.group_note_item_title);
            holder.location = (TextView) view.findViewById(R.id.group_note_item_location);
            holder.modifiedTime = (TextView) view.findViewById(R.id.group_note_item_date_modified);
            holder.name = (TextView) view.findViewById(R.id.group_note_item_name);
            holder.avatar = (ImageView) view.findViewById(R.id.group_note_item_avatar);
            holder.syncStatus = (ImageView) view.findViewById(R.id.group_note_item_sync_status);
            holder.noteDivider = view.findViewById(R.id.divider);
            holder.reminder = (ImageView) view.findViewById(R.id.note_item_reminders);

            view.setTag(holder);
        } // convertView 不为null的时候采用复用的原则 ，大大提高
          // 列表滑动的流畅性 不过ViewHolder的内不宜过多。
        else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }

        holder.objectGuid = document.getId();
        holder.title.setText(document.getTitle(context.getString(R.string.top)));

        // Falls back to the owner id when the owner has no display name, so the name view is not
        // left empty.
        String ownerUserName = TextUtils.isEmpty(document.getOwnerName()) ? document.getOwnerId() : document.getOwnerName();
        // The owner id is stored on the name view so updateOwnerAvatar can match rows to an
        // avatar's user id.
        holder.name.setTag(document.getOwnerId());

        /* set group note item infos */
        // 群动态
        if (null != document && document instanceof WizListDynamicsDocument) {
            // Dynamics rows mix documents from several knowledge bases, so tag names are resolved
            // in the database of the document's own knowledge base rather than the helper's.
            String dynamicsKbGuid = ((WizListDynamicsDocument) document).getKbGuid();
            // 设置人名
            holder.name.setText(ownerUserName);

            // 设置标签
            String tagFullName = WizLocalMisc.getDocumentTagsFullName(
                    WizDatabase.getDb(context, userId, dynamicsKbGuid), document.getTagGuids());
            holder.location.setText(tagFullName);
        } else {
            // 设置人名
            holder.name.setText(ownerUserName);

            // 设置标签
            String tagFullName = WizLocalMisc.getDocumentTagsFullName(helper.getDb(), document.getTagGuids());
            holder.location.setText(tagFullName);
        }

        // 设置头像
        WizAvatar avatar = WizAvatarCache.getAvatar(context, userId, document.getOwnerId());
        // Without a cached avatar, the default avatar's bitmap is used. updateOwnerAvatar replaces
        // it when the real one arrives.
        Bitmap avatarBM = (null == avatar) ? ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_user_avatar_light))
                .getBitmap() : avatar.bitmap;
        holder.avatar.setBackgroundDrawable(new BitmapDrawable(context.getResources(), avatarBM));

        // 设置时间
        String modifiedTime = document.getModifiedTime();
        // Group rows show elapsed time from WizLocalMisc.getTimeHasPassed instead of the
        // sort-dependent date used for personal rows.
        holder.modifiedTime.setText(WizLocalMisc.getTimeHasPassed(context, modifiedTime));
        holder.modifiedTime.setVisibility(View.VISIBLE);

        // 根据是否上传改变同步状态图标变色
        updateSyncStatusColor(holder, document);
        
        if (document.getAttachmentsCount(helper) > 0) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
                    R.drawable.icon_note_item_attachment), null, null, null);
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (document.isCollaboration()) {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_note_item_col), null, null, null);
        } else {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        boolean isHasReminder = document.getRemindersCount(helper) > 0;
        holder.reminder.setVisibility(isHasReminder ? View.VISIBLE : View.GONE);

        if (document.isCategoryLastItem()) {
            holder.noteDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.noteDivider.setVisibility(View.VISIBLE);
        }

        // With no batch helper, the row keeps whatever background it already had.
        if (batchActionModeHelper == null)
            return view;
        // 批处理颜色显示
        if (batchActionModeHelper.isShowing() && batchActionModeHelper.getSelectedDocumentIds().contains(document.getId())) {
            view.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorListParentPressed));
        } else {
            view.setBackgroundResource(R.drawable.selector_common_white_item);
        }
        return view;
    }

    /** 用于搜索界面群笔记显示 */
    public static View getSearchGroupListNotesView(String userId, Context context, WizListAdapterHelper helper, WizSearchDocument document,
            View convertView, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
        // Binds a group row in the search list. It differs from getGroupListNotesView by also
        // showing the HTML snippet in the abstract view, and by always reading tag names from the
        // helper's database.
        View view = null;
        ListNotesViewHolder holder = null;
        // convertView为null的时候创建一个新的item
        if (convertView == null) {
            holder = new ListNotesViewHolder();

            view = View.inflate(context, R.layout.list_item_group_note, null);
            // Only this group builder maps the abstract view. Rows inflated by
            // getGroupListNotesView keep summaryContent null even though they use the same layout.
            holder.summaryContent = (TextView) view.findViewById(R.id.group_note_item_abstract);
            holder.title = (TextView) view.findViewById(R.id.group_note_item_title);
            holder.location = (TextView) view.findViewById(R.id.group_note_item_location);
            holder.modifiedTime = (TextView) view.findViewById(R.id.group_note_item_date_modified);
            holder.name = (TextView) view.findViewById(R.id.group_note_item_name);
            holder.avatar = (ImageView) view.findViewById(R.id.group_note_item_avatar);
            holder.syncStatus = (ImageView) view.findViewById(R.id.group_note_item_sync_status);

            holder.noteDivider = view.findViewById(R.id.divider);
            holder.reminder = (ImageView) view.findViewById(R.id.note_item_reminders);

            view.setTag(holder);
        } // convertView 不为null的时候采用复用的原则 ，大大提高
          // 列表滑动的流畅性 不过ViewHolder的内不宜过多。
        else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }

        holder.objectGuid = document.getId();
        holder.title.setText(document.getTitle(context.getString(R.string.top)));

        // 设置摘要
        if (!TextUtils.isEmpty(document.htmlText)) {
            // The snippet is shown only when it is non-empty, so rows with no body match collapse
            // to title, owner and tags.
            holder.summaryContent.setVisibility(View.VISIBLE);
            holder.summaryContent.setText(Html.fromHtml(document.htmlText));
        } else {
            holder.summaryContent.setVisibility(View.GONE);
        }

        String ownerUserName = TextUtils.isEmpty(document.getOwnerName()) ? document.getOwnerId() : document.getOwnerName();

        /* set group note item infos */
        // 设置人名与标签
        holder.name.setText(ownerUserName);
        // Same owner-id tag as the other group rows, so avatar updates reach search rows too.
        holder.name.setTag(document.getOwnerId());
        // The search is limited to the helper's knowledge base, so its database resolves the tag
        // guids.
        WizDatabase database = helper.getDb();
        String tagFullName = WizLocalMisc.getDocumentTagsFullName(database, document.getTagGuids());
        holder.location.setText(tagFullName);

        // 设置头像
        WizAvatar avatar = WizAvatarCache.getAvatar(context, userId, document.getOwnerId());
        Bitmap avatarBM = (null == avatar) ? ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_user_avatar_light))
                .getBitmap() : avatar.bitmap;
        holder.avatar.setBackgroundDrawable(new BitmapDrawable(context.getResources(), avatarBM));

        // 设置时间
        String modifiedTime = document.getModifiedTime();
        holder.modifiedTime.setText(WizLocalMisc.getTimeHasPassed(context, modifiedTime));
        holder.modifiedTime.setVisibility(View.VISIBLE);
        // 根据是否上传改变同步状态图标变色
        updateSyncStatusColor(holder, document);

        if (document.getAttachmentsCount(helper) > 0) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
                    R.drawable.icon_note_item_attachment), null, null, null);
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (document.isCollaboration()) {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_note_item_col), null, null, null);
        } else {
            holder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        boolean isHasReminder = document.getRemindersCount(helper) > 0;
        holder.reminder.setVisibility(isHasReminder ? View.VISIBLE : View.GONE);

        if (document.isCategoryLastItem()) {
            holder.noteDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.noteDivider.setVisibility(View.VISIBLE);
        }

        // The background is left alone without a batch helper, as in getGroupListNotesView.
        if (batchActionModeHelper == null)
            return view;
        // 批处理颜色显示
        if (batchActionModeHelper.isShowing() && batchActionModeHelper.getSelectedDocumentIds().contains(document.getId())) {
            view.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorListParentPressed));
        } else {
            view.setBackgroundResource(R.drawable.selector_common_white_item);
        }
        return view;
    }

    /** 获取分类类目 */
    public static View getNoteCategory(Context context, WizListDocumentCategory category, View convertView, ViewGroup parent) {
        // Category header rows reuse ListNotesViewHolder but fill only noteNormalCategory. The
        // fold/unfold view in the same layout is looked up separately by expandOrCollapseCategory.
        ListNotesViewHolder holder;
        View view;
        if (convertView == null) {
            // Inflating against parent with attachToRoot false applies the parent's layout params
            // without adding the view; the ListView adds it itself.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_note_normal_category, parent, false);

            holder = new ListNotesViewHolder();
            holder.noteNormalCategory = (TextView) view.findViewById(R.id.note_normal_category_item);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }
        String categoryString = category.getCategory();
        holder.noteNormalCategory.setText(categoryString);
        return view;
    }

    /** 显示“上次读取到这里” */
    public static View getReadHere(Context context, WizListDocumentCategory readHere, View convertView, ViewGroup parent) {

        // The read-here marker is a WizListDocumentCategory whose category text is the localized
        // "last time read here" label set by addReadHereIfNeeded.
        ListNotesViewHolder holder;
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_note_normal_readhere, parent, false);

            holder = new ListNotesViewHolder();
            holder.readHere = (TextView) view.findViewById(R.id.note_normal_readhere_item);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }
        String categoryString = readHere.getCategory();
        holder.readHere.setText(categoryString);
        return view;
    }

    /**
     * Shows today's reminder count. The count is formatted into the remind_reminders_today string,
     * so a taskNum of 3 fills the string's argument with "3".
     */
    public static View getRemindTask(Context context, WizRemindTask readHere, View convertView, ViewGroup parent) {

        ListNotesViewHolder holder;
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_note_normal_remind_task, parent, false);

            holder = new ListNotesViewHolder();
            holder.remindTaskNum = (TextView) view.findViewById(R.id.note_normal_remind_task_item);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ListNotesViewHolder) view.getTag();
        }
        // The view's own context is used here, and the number is passed as a string argument.
        String categoryString = view.getContext().getString(R.string.remind_reminders_today, Integer.toString(readHere.taskNum));
        holder.remindTaskNum.setText(categoryString);
        return view;
    }

    /**
     * 更新用户头像
     * 
     * @param avatar
     * @return void
     */
    public static void updateOwnerAvatar(Context context, ListView list, WizAvatar avatar) {
        // A null avatar does nothing. Otherwise only the rows now attached to the list are
        // changed, and rows scrolled away pick the avatar up from the cache when they are bound
        // again.
        if (null == avatar) {
            return;
        }

        final int childCount = list.getChildCount();
        // Header views are child views too while on screen. The number still visible is the header
        // count minus the first visible position. With 2 headers: first position 0 starts at child
        // 2, first position 1 starts at child 1, and first position 3 starts at child 0.
        final int MaxIndex = list.getHeaderViewsCount();
        int startIndex = 0;

        if (list.getFirstVisiblePosition() >= MaxIndex)
            startIndex = 0;
        else
            startIndex = MaxIndex - list.getFirstVisiblePosition();

        for (int index = startIndex; index < childCount; index++) {
            View view = list.getChildAt(index);
            ListNotesViewHolder holder = (ListNotesViewHolder) view.getTag();
            // Rows without a name view (personal notes, categories, markers) have no owner and are
            // skipped.
            if (null == holder.name) {
                continue;
            }

            // 检查当前item是否为被改变用户头像的用户
            if (TextUtils.equals((String) holder.name.getTag(), avatar.userId)) {
                // A new BitmapDrawable is made for each matching row, so every row of the same
                // owner is updated.
                holder.avatar.setBackgroundDrawable(new BitmapDrawable(context.getResources(), avatar.bitmap));
            }
        }
    }

    /**
     * Server changes take precedence: a document changed on both sides shows the download icon. An
     * unchanged document hides the icon.
     */
    private static void updateSyncStatusColor(ListNotesViewHolder holder, WizListDocument document) {
        if (document.isServerChanged()) {
            holder.syncStatus.setVisibility(View.VISIBLE);
            holder.syncStatus.setImageResource(R.drawable.icon_sync_status_download);
        } else if (document.isLocalChanged()) {
            holder.syncStatus.setVisibility(View.VISIBLE);
            holder.syncStatus.setImageResource(R.drawable.icon_sync_status_upload);
        } else {
            holder.syncStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Finds the holder of the on-screen row bound to objectGuid. It returns null when that
     * document is scrolled out of view, when no row matches, or when any exception is thrown, so
     * callers must treat null as nothing to update.
     */
    public static ListNotesViewHolder getViewHolderByObjectGuid(ListView list, String objectGuid) {
        try {
            final int childCount = list.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View view = list.getChildAt(index);
                Object tag = view.getTag();
                // tag有可能是null
                if (tag != null && tag instanceof ListNotesViewHolder) {
                    // Header views and rows of other kinds can carry other tags, so only
                    // ListNotesViewHolder tags are checked.
                    ListNotesViewHolder holder = (ListNotesViewHolder) tag;
                    // objectGuid有可能是null
                    if (holder.objectGuid != null && holder.objectGuid.equals(objectGuid)) {
                        return holder;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新文档摘要
     * 
     * @param abs
     * @return void
     */
    public static void updateDocumentAbstract(ListView list, WizAbstract abs) {
        // Called when an abstract becomes available, to show it in the matching row without
        // rebuilding the list. The show-picture and show-abstract options are read on each call,
        // so a changed option applies to the next update.
        boolean bShowImage = WizSystemSettings.isViewOptionShowPic(list.getContext());
        boolean bShowAbstract = WizSystemSettings.isViewOptionShowAbs(list.getContext());

        try {

            ListNotesViewHolder holder = getViewHolderByObjectGuid(list, abs.documentGuid);

            WizListAdapter adapter = getWizListAdapter(list);
            WizListAdapterHelper helper = adapter.getHelper();
            // Search rows show the search snippet, so a new abstract must not overwrite it. Any
            // failure, including a list with no adapter, lands in the catch below.
            if (helper instanceof WizSearchNotesAdapterHelper) {
                // 搜索不刷新摘要
                return;
            }

            if (holder != null) {
                if (holder.summaryPicture != null && bShowImage) {
                    Bitmap img = abs.abstractImage;
                    // A recycled bitmap cannot be drawn, so it is treated like a missing picture
                    // and the thumbnail is hidden.
                    if (img != null && !img.isRecycled()) {
                        holder.summaryPicture.setImageBitmap(img);
                        holder.summaryPicture.setVisibility(View.VISIBLE);
                    } else {
                        holder.summaryPicture.setVisibility(View.GONE);
                    }
                    // When the option is off, the thumbnail is left as getListNotesView set it;
                    // only an enabled option lets a late abstract change it.
                    holder.summaryPicture.invalidate();
                }

                if (holder.summaryContent != null && bShowAbstract) {
                    String content = abs.abstractText;
                    if (!TextUtils.isEmpty(content)) {
                        holder.summaryContent.setText(content);
                        holder.summaryContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.summaryContent.setVisibility(View.GONE);
                    }
                    holder.summaryContent.invalidate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新文档同步状态
     * 
     * @param doc
     * @return void
     */
    public static void updateDocumentSyncStatus(ListView list, WizDocument doc, WizObjectSyncStatus type) {
        // Two steps: recolor the visible row at once, then update the adapter's cached element so
        // the next bind shows the same state.
        try {
            ListNotesViewHolder holder = getViewHolderByObjectGuid(list, doc.guid);

            // 更新页面显示
            if (holder != null) {
                // The visible row is recolored from a WizListDocument built around the updated
                // document, because updateSyncStatusColor reads the change flags from it.
                WizListDocument wizListDoc = new WizListDocument(doc);
                updateSyncStatusColor(holder, wizListDoc);
                holder.syncStatus.invalidate();
            }

            // 更新缓存信息
            ListAdapter listAdapter = list.getAdapter();
            // The adapter is unwrapped the same way as in getWizListAdapter, but here a
            // non-WizListAdapter is skipped instead of cast.
            if (listAdapter instanceof HeaderViewListAdapter)
                listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();

            if (listAdapter instanceof WizListAdapter) {
                WizListAdapter adapter = (WizListAdapter) listAdapter;
                // After an upload the whole data set is reloaded. This runs before the cached
                // element is looked up below, so the element that gets patched is found after the
                // reload.
                if (WizObjectSyncStatus.ObjectUploaded == type) {
                    adapter.refreshData();
                }

                // Only the change flags are copied onto the cached element, so other cached fields
                // stay as they were.
                WizListElement element = adapter.getItemById(doc.guid);
                if (null != element && element instanceof WizDocument) {
                    WizDocument existedDoc = (WizDocument) element;
                    // 判断是当前文档guid是否相同
                    if (existedDoc.guid.equals(doc.guid)) {
                        existedDoc.serverChanged = doc.serverChanged;
                        existedDoc.localChanged = doc.localChanged;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新文档已读状态
     * 
     * @param records
     * @return void
     */
    public static void updateDocumentReadStatus(String userId, ListView list, List<WizObjectBase> records) {
        // Nothing is done without a user id.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter instanceof HeaderViewListAdapter) {
            listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }

        if (!(listAdapter instanceof WizListAdapter))
            return;

        WizListAdapter adapter = (WizListAdapter) listAdapter;
        // A null list means the set of changed records is unknown, so everything is reloaded. An
        // empty list changes nothing but still triggers a redraw.
        if (null == records) {
            // 为null时刷新整个List
            adapter.refreshData();
        } else {
            // 更新列表对应的记录
            for (WizObjectBase r : records) {

                if (!(r instanceof WizDocument)) {
                    continue;
                }

                WizDocument doc = (WizDocument) r;

                // Records whose guid is not in the list are skipped; only read counts are copied
                // into the cached documents.
                WizDocument b = (WizDocument) adapter.getItemById(doc.guid);
                if (b == null) {
                    continue;
                }

                b.readCount = doc.readCount;
            }

            // One notifyDataSetChanged after all copies redraws the visible rows once.
            adapter.notifyDataSetChanged();
        }
    }

    // **********************************************************
    // 查看笔记平板界面 begin
    // **********************************************************

    public static class TabletViewNoteDocumentListAdapterHelper implements WizListAdapterHelper {

        /**
         * Only two row types exist here: the row type follows whether the helper's database is a
         * personal knowledge base.
         */
        private static final int PERSONAL_NOTE = 0;
        private static final int GROUP_NOTE = 1;

        private String mUserId;
        /**
         * Guid of the document that is open next to the list. The row with this id is drawn as
         * pressed. Setting it only changes rows when they are bound again.
         */
        private String mCurrentSelectedDocumentGuid;
        private Context mContext;
        private WizAdapterHelperBase mHelper;

        /**
         * The documents are supplied by the caller and only wrapped, not queried, so this list
         * shows exactly what it was given.
         */
        protected ArrayList<WizDocument> mDocuments;

        /**
         * The display options are read once here and again after each data load.
         */
        public TabletViewNoteDocumentListAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, ArrayList<WizDocument> docs) {
            mUserId = userId;
            mContext = context;
            mHelper = helper;

            mDocuments = docs;

            mShowPic = WizSystemSettings.isViewOptionShowPic(mContext);
            mShowAbs = WizSystemSettings.isViewOptionShowAbs(mContext);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Every row gets the same type, because the database does not change per row; element and
         * position are ignored.
         */
        @Override
        public int getItemViewType(WizListElement element, int position) {
            if (getDb().isPersonalKb()) {
                return PERSONAL_NOTE;
            } else {
                return GROUP_NOTE;
            }

        }

        @Override
        public WizDatabase getDb() {
            return mHelper.getDb();
        }

        /**
         * Records the clicked document as the selection. It does the same as
         * setSelectedDocumentGuid, and callers must refresh the adapter to see the change.
         */
        public void onItemClick(String guid) {
            mCurrentSelectedDocumentGuid = guid;
        }

        public String getCurrentSelectedId() {
            return mCurrentSelectedDocumentGuid;
        }

        public void setSelectedDocumentGuid(String docGuid) {
            mCurrentSelectedDocumentGuid = docGuid;
        }

        /**
         * Cached copies of the show-picture and show-abstract settings, passed to the tablet
         * personal-row builder.
         */
        private boolean mShowPic;
        private boolean mShowAbs;

        /**
         * Dispatches by the knowledge-base type to the tablet builders, which draw the selection
         * highlight instead of batch-mode colors.
         */
        @Override
        public View getView(WizListAdapter adapter, WizListElement element, View convertView, ViewGroup parent, int position) {
            View v = convertView;
            int type = getItemViewType(element, position);
            switch (type) {
            case GROUP_NOTE:
                // 群笔记
                v = getGroupListNotesViewForTabletViewNote(mUserId, mContext, this, (WizListDocument) element, convertView);
                break;
            case PERSONAL_NOTE:
                v = getListNotesViewForTabletViewNote(mUserId, mContext, this, (WizListDocument) element, convertView, mShowAbs, mShowPic);
                break;
            }
            return v;
        }

        /**
         * Lets the wrapped helper react first, then re-reads the display options so the next binds
         * follow the current settings.
         */
        @Override
        public void onDataLoaded(Adapter adapter, Object data, boolean isThreadData) {
            mHelper.onDataLoaded(adapter, data, isThreadData);

            mShowAbs = WizSystemSettings.isViewOptionShowAbs(mContext);
            mShowPic = WizSystemSettings.isViewOptionShowPic(mContext);
        }

        @Override
        public ArrayList<WizDocument> getDocuments() {
            return mDocuments;
        }

        /**
         * Wraps each given document as a list row, without categories or pinned sections. In a
         * business-group knowledge base the owner's alias replaces the owner name where one
         * exists.
         */
        @Override
        public ArrayList<WizListElement> getElements(WizAsyncActionThread thread, int listViewHandleType) {
            WizDatabase db = getDb();
            WizKb kb = db.getKb();
            HashMap<String, BizGroupUser> users = db.getBizGroupUsersByKbGuid(kb.kbGuid);
            boolean isBizGroupKb = kb.isBizGroupKb();

            ArrayList<WizListElement> items = new ArrayList<WizListElement>();
            for (WizDocument doc : mDocuments) {
                WizListDocument d = new WizListDocument(doc);
                changeOwnerByAlias(isBizGroupKb, users, d);
                items.add(d);
            }

            return items;
        }

        /**
         * The alias is applied only in a group knowledge base and only when the user has a
         * non-empty alias; otherwise the document keeps its own owner name.
         */
        private void changeOwnerByAlias(boolean isGroupKb, HashMap<String, BizGroupUser> users, WizListDocument doc) {
            if (isGroupKb) {
                BizGroupUser bu = users.get(doc.owner);
                if (bu != null && !TextUtils.isEmpty(bu.alias)) {
                    doc.setOwnerName(bu.alias);
                }
            }
        }
    };

    /**
     * Tablet version of the personal row. The date and abstract logic match getListNotesView, but
     * there is no search-snippet or encryption icon branch, and the highlight comes from the
     * helper's selected id instead of batch mode.
     */
    public static View getListNotesViewForTabletViewNote(String mUserId, Context context, TabletViewNoteDocumentListAdapterHelper helper,
            WizListDocument doc, View convertView, boolean bShowAbstract, boolean bShowImage) {
        View itemContainer = null;
        ListNotesViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ListNotesViewHolder();
            itemContainer = View.inflate(context, R.layout.list_item_note_tablet_view_note, null);

            viewHolder.title = (TextView) itemContainer.findViewById(R.id.note_item_title);
            viewHolder.modifiedTime = (TextView) itemContainer.findViewById(R.id.note_item_date_modified);
            viewHolder.location = (TextView) itemContainer.findViewById(R.id.note_item_location);
            viewHolder.summaryContent = (TextView) itemContainer.findViewById(R.id.note_item_summary);
            viewHolder.summaryPicture = (ImageView) itemContainer.findViewById(R.id.note_item_thumb);
            viewHolder.syncStatus = (ImageView) itemContainer.findViewById(R.id.note_item_sync_status);

            viewHolder.noteItemContainer = itemContainer.findViewById(R.id.note_item_container);
            viewHolder.noteIndicator = itemContainer.findViewById(R.id.tablet_view_note_document_category_indicator);
            viewHolder.noteShadow = itemContainer.findViewById(R.id.tablet_view_note_document_category_shadow);

            viewHolder.reminder = (ImageView) itemContainer.findViewById(R.id.note_item_reminders);

            // The holder also keeps the container, indicator and shadow views that the pressed and
            // normal states toggle.
            itemContainer.setTag(viewHolder);
        } else {
            itemContainer = convertView;
            viewHolder = (ListNotesViewHolder) convertView.getTag();
        }

        viewHolder.objectGuid = doc.getId();

        // 设置标题
        viewHolder.title.setText(doc.getTitle(context.getString(R.string.top)));

        // 设置分类
        viewHolder.location.setText(doc.getLocation());

        // 设置日期
        String modifiedTime = doc.getModifiedTime();
        String createdTime = doc.getCreateTime();
        String lastViewedTime = doc.getLastReadTime();
        // As in the phone row, title sort (2) shows the modified time; any index outside 0 to 3
        // leaves the date text unchanged.
        int sortType = WizSystemSettings.getDocumentsSortTypeIndex(context);
        switch (sortType) {
        case 0: // 按修改时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 1: // 按创建时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(createdTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 2: // 按标题
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 3: // 按最后读取时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(lastViewedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

        // 根据是否上传改变同步状态图标变色
        updateSyncStatusColor(viewHolder, doc);

        // 设置摘要与略览图
        WizAbstract abs = null;
        // Encrypted notes drop any cached abstract, so no summary or picture shows for them.
        if (doc.encrypted) {
            // 加密笔记没有摘要
            WizDocumentAbstractCache.removeAbstractFromCache(mUserId, doc.getId());
        } else {
            abs = WizDocumentAbstractCache.getAbstractFromCache(mUserId, doc.getId());
        }
        if (abs != null) {
            String summary = abs.abstractText;
            Bitmap picture = abs.abstractImage;

            // summary可能为null
            if (picture != null && bShowImage) {
                viewHolder.summaryPicture.setImageBitmap(picture);
                viewHolder.summaryPicture.setVisibility(View.VISIBLE);
            } else {
                viewHolder.summaryPicture.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(summary) && bShowAbstract) {
                viewHolder.summaryContent.setText(summary);
                viewHolder.summaryContent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.summaryContent.setVisibility(View.GONE);
            }
        } else {
            viewHolder.summaryPicture.setVisibility(View.GONE);
            viewHolder.summaryContent.setVisibility(View.GONE);
        }

        if (doc.getAttachmentsCount(helper) > 0) {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
                    R.drawable.icon_note_item_attachment), null, null, null);
        } else {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (doc.isCollaboration()) {
            viewHolder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_note_item_col), null, null, null);
        } else {
            viewHolder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        boolean isHasReminder = doc.getRemindersCount(helper) > 0;
        viewHolder.reminder.setVisibility(isHasReminder ? View.VISIBLE : View.GONE);


        // The row whose id equals the selected guid is drawn pressed, and every other row is reset
        // to normal, which also clears a highlight left on a recycled row.
        if (doc.getId().equals(helper.getCurrentSelectedId())) {
            showPressedStatus(context, viewHolder);
        } else {
            showNormalStatus(viewHolder);
        }

        return itemContainer;
    }

    /**
     * Normal state: selector background, indicator hidden but keeping its space, shadow visible.
     */
    private static void showNormalStatus(ListNotesViewHolder viewHolder) {
        if (viewHolder == null)
            return;

        viewHolder.noteItemContainer.setBackgroundResource(R.drawable.selector_common_white_item);
        viewHolder.noteIndicator.setVisibility(View.INVISIBLE);
        viewHolder.noteShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Pressed state is the reverse of showNormalStatus: a solid pressed color, the indicator shown
     * and the shadow removed.
     */
    private static void showPressedStatus(Context context, ListNotesViewHolder viewHolder) {
        if (viewHolder == null)
            return;

        viewHolder.noteItemContainer.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorListParentPressed));
        viewHolder.noteIndicator.setVisibility(View.VISIBLE);
        viewHolder.noteShadow.setVisibility(View.GONE);
    }

    /**
     * Tablet version of the group row. Unlike getGroupListNotesView, it uses the owner name as
     * stored with no fallback to the owner id, and a sort-dependent date instead of elapsed time.
     */
    public static View getGroupListNotesViewForTabletViewNote(String userId, Context context, TabletViewNoteDocumentListAdapterHelper helper,
            WizListDocument doc, View convertView) {
        View itemContainer = null;
        ListNotesViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ListNotesViewHolder();
            itemContainer = View.inflate(context, R.layout.list_item_group_note_tablet_view_note, null);

            viewHolder.title = (TextView) itemContainer.findViewById(R.id.group_note_item_title);
            viewHolder.location = (TextView) itemContainer.findViewById(R.id.group_note_item_location);
            viewHolder.modifiedTime = (TextView) itemContainer.findViewById(R.id.group_note_item_date_modified);
            viewHolder.name = (TextView) itemContainer.findViewById(R.id.group_note_item_name);
            viewHolder.avatar = (ImageView) itemContainer.findViewById(R.id.group_note_item_avatar);
            viewHolder.syncStatus = (ImageView) itemContainer.findViewById(R.id.group_note_item_sync_status);

            viewHolder.noteItemContainer = itemContainer.findViewById(R.id.note_item_container);
            viewHolder.noteIndicator = itemContainer.findViewById(R.id.tablet_view_note_document_category_indicator);
            viewHolder.noteShadow = itemContainer.findViewById(R.id.tablet_view_note_document_category_shadow);

            viewHolder.reminder = (ImageView) itemContainer.findViewById(R.id.note_item_reminders);


            itemContainer.setTag(viewHolder);
        } else {
            itemContainer = convertView;
            viewHolder = (ListNotesViewHolder) convertView.getTag();
        }

        viewHolder.objectGuid = doc.getId();

        // 设置标题
        viewHolder.title.setText(doc.getTitle(context.getString(R.string.top)));

        // 设置用户名称与其Id
        viewHolder.name.setText(doc.getOwnerName());
        // The owner id tag lets updateOwnerAvatar update tablet group rows as well.
        viewHolder.name.setTag(doc.getOwnerId());

        // 设置分类
        viewHolder.location.setText(WizLocalMisc.getDocumentTagsFullName(helper.getDb(), doc.getTagGuids()));

        // 设置头像
        WizAvatar avatar = WizAvatarCache.getAvatar(context, userId, doc.getOwnerId());
        Bitmap avatarBM = (null == avatar) ? ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_user_avatar_light))
                .getBitmap() : avatar.bitmap;
        viewHolder.avatar.setBackgroundDrawable(new BitmapDrawable(context.getResources(), avatarBM));

        // 设置日期
        String modifiedTime = doc.getModifiedTime();
        String createdTime = doc.getCreateTime();
        String lastViewedTime = doc.getLastReadTime();
        int sortType = WizSystemSettings.getDocumentsSortTypeIndex(context);
        switch (sortType) {
        case 0: // 按修改时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 1: // 按创建时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(createdTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 2: // 按标题
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(modifiedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        case 3: // 按最后读取时间
            viewHolder.modifiedTime.setText(getListNotesDisplayTime(lastViewedTime));
            viewHolder.modifiedTime.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

        // 根据是否上传改变同步状态图标变色
        updateSyncStatusColor(viewHolder, doc);

        if (doc.getAttachmentsCount(helper) > 0) {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
                    R.drawable.icon_note_item_attachment), null, null, null);
        } else {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (doc.isCollaboration()) {
            viewHolder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_note_item_col), null, null, null);
        } else {
            viewHolder.modifiedTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        boolean isHasReminder = doc.getRemindersCount(helper) > 0;
        viewHolder.reminder.setVisibility(isHasReminder ? View.VISIBLE : View.GONE);

        if (doc.getId().equals(helper.getCurrentSelectedId())) {
            showTabletGroupNotePressedStatus(context, viewHolder);
        } else {
            showTabletGroupNoteNormalStatus(viewHolder);
        }

        return itemContainer;
    }

    /**
     * These do the same as showNormalStatus and showPressedStatus, but are used by the tablet
     * group rows.
     */
    private static void showTabletGroupNoteNormalStatus(ListNotesViewHolder viewHolder) {
        if (viewHolder == null)
            return;

        viewHolder.noteItemContainer.setBackgroundResource(R.drawable.selector_common_white_item);
        viewHolder.noteIndicator.setVisibility(View.INVISIBLE);
        viewHolder.noteShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a holder from the tablet group layout, since the container, indicator and shadow
     * fields are used without null checks.
     */
    private static void showTabletGroupNotePressedStatus(Context context, ListNotesViewHolder viewHolder) {
        if (viewHolder == null)
            return;

        viewHolder.noteItemContainer.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorListParentPressed));
        viewHolder.noteIndicator.setVisibility(View.VISIBLE);
        viewHolder.noteShadow.setVisibility(View.GONE);
    }

    // **********************************************************
    // 查看笔记平板界面 end
    // **********************************************************

    // **********************************************************
    // 下面是用于完成查看笔记界面的控件缓存 begin
    // **********************************************************
    public static interface WizSearchNotesHelper extends WizAdapterHelperBase {
        /**
         * Text the user searched for. getSearchResult trims it and returns an empty result when
         * nothing remains.
         */
        public String getSearchText();

        public SearchSwitch getPartialStatus();

        public SearchSwitch getSyntaxStatus();

        /**
         * Previously stored result, or null when none exists yet. A non-null value is reused,
         * after removing deleted documents, instead of searching again.
         */
        public ArrayList<WizDocument> getSearchResult();

        /**
         * Receives the sorted result after each load, so switching to another sort order re-sorts
         * the same hits.
         */
        public void setSearchResult(ArrayList<WizDocument> documents);
    };

    /**
     * Shared base for the note lists. getElements turns the documents from getDocumentsSorted into
     * a flat element list with headers and marker rows, and getView picks a row builder by element
     * type. Subclasses supply only the loading query, the category key, the pinned-note filter and
     * the recent/dynamics flags.
     */
    public abstract static class WizListNotesAdapterHelper implements WizListAdapterHelper {
        /**
         * Last loaded documents in display order, replaced on every getElements call and returned
         * by getDocuments.
         */
        protected ArrayList<WizDocument> mDocuments;

        private String mUserId;
        private Context mContext;
        private WizAdapterHelperBase mHelper;
        private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;

        /**
         * The batch helper is passed to every row builder, so selection colors follow batch mode.
         */
        public WizListNotesAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            mUserId = userId;
            mContext = context;
            mHelper = helper;
            mBatchActionModeHelper = batchActionModeHelper;

            mShowPic = WizSystemSettings.isViewOptionShowPic(mContext);
            mShowAbs = WizSystemSettings.isViewOptionShowAbs(mContext);
        }

        /**
         * Must equal the number of distinct values getItemViewType can return (0 to 5). ListView
         * recycling keeps one pool per type and needs types below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public int getItemViewType(WizListElement element, int position) {

            // The read-here element is also a WizListDocumentCategory (getView casts it to one),
            // so this test must come before the category test, or read-here rows would be drawn as
            // headers.
            if (element instanceof WizListDocumentTagReadHere) {
                return READ_HERE;
            }

            if (element instanceof WizListDocumentCategory) {
                return NOTE_CATEGORY;
            }

            // Dynamics documents are tested before the knowledge-base check so they always get the
            // dynamics type, whatever database the helper points at.
            if (element instanceof WizListDynamicsDocument) {
                return DYNAMICS_NOTE;
            }

            if (element instanceof WizRemindTask) {
                return REMIND_TASK;
            }

            // Any other element is a plain document; its layout depends on whether the helper's
            // knowledge base is personal or a group.
            if (getDb().isPersonalKb()) {
                return PERSONAL_NOTE;
            } else {
                return GROUP_NOTE;
            }

        }

        @Override
        public WizDatabase getDb() {
            return mHelper.getDb();
        }

        /**
         * Cached view options, refreshed in onDataLoaded and passed to the personal-row builder.
         */
        private boolean mShowPic;
        private boolean mShowAbs;

        /**
         * Row type ids. The values must stay within 0 to getViewTypeCount()-1.
         */
        private static final int PERSONAL_NOTE = 0;
        private static final int GROUP_NOTE = 1;
        private static final int NOTE_CATEGORY = 2;
        private static final int READ_HERE = 3;
        private static final int DYNAMICS_NOTE = 4;
        private static final int REMIND_TASK = 5;

        /**
         * Each case builds the row for its element type. Dynamics and group notes share the same
         * builder, and category headers also get their fold control wired to this position.
         */
        @Override
        public View getView(final WizListAdapter adapter, WizListElement element, View convertView, ViewGroup parent, final int position) {
            View v = convertView;
            int type = getItemViewType(element, position);
            switch (type) {
            case GROUP_NOTE:
                // 群笔记
                v = getGroupListNotesView(mUserId, mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper);
                break;
            case DYNAMICS_NOTE:
                //群动态
                v = getGroupListNotesView(mUserId, mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper);
                break;
            case NOTE_CATEGORY:
                // 类目
                v = getNoteCategory(mContext, (WizListDocumentCategory) element, convertView, parent);
                // Wiring is redone on every bind, because a recycled header may belong to another
                // category and position.
                expandOrCollapseCategory(adapter, (WizListDocumentCategory) element, v, position);
                break;
            // Value 3 is READ_HERE.
            case 3: // READ_HERE
                // 上次阅读到这里
                v = getReadHere(mContext, (WizListDocumentCategory) element, convertView, parent);
                break;
            case REMIND_TASK:
                v = getRemindTask(mContext, (WizRemindTask) element, convertView, parent);
                break;
            case PERSONAL_NOTE:
                v = getListNotesView(mUserId, mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper, mShowAbs, mShowPic);
                break;
            }
            return v;
        }

        /**
         * Sets up the fold/unfold control of a category header. A click edits the adapter's
         * element list in place, flips the category's flag, saves it as the recent or folder
         * preference, and redraws.
         */
        private void expandOrCollapseCategory(final WizListAdapter adapter, final WizListDocumentCategory category,
                View v, final int listIndex) {

            // This is the adapter's live list, not a copy, so the removals and insertions made by
            // the click take effect at once on notify.
            final ArrayList<WizListElement> elements = adapter.getElements();

            TextView flex = (TextView) v.findViewById(R.id.note_normal_category_flex);
            // Only categories that report canExpand show the control; for the others it is gone.
            flex.setVisibility(category.canExpand() ? View.VISIBLE : View.GONE);

            flex.setText(category.isExpand() ? mContext.getString(R.string.fold) : mContext.getString(R.string.unfold));
            // listIndex is captured when the row is bound. A click uses it as the header's
            // position, so the list must not have shifted since that bind.
            flex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category.isExpand()) {
                        removeTopItems(elements, listIndex);
                    } else {
                        addTopItems(elements, listIndex);
                    }
                    category.setExpand(!category.isExpand());

                    // Recent lists and folder lists keep separate expand states, and getElements
                    // reads them back on the next load.
                    if (isRecent())
                        WizSystemSettings.setRecentTopCategoryExpand(mContext, category.isExpand());
                    else
                        WizSystemSettings.setFolderTopCategoryExpand(mContext, category.isExpand());
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Pinned rows taken out while the top section is collapsed, in their original order.
         * Cleared at each load so rows from an old load cannot come back.
         */
        private ArrayList<WizListElement> mRemovedElements = new ArrayList<WizListElement>();

        /**
         * Puts the stored rows back right after the header, in order. With the header at 3 and
         * stored [A, B], A goes to 4 and B to 5. The store is then emptied.
         */
        private void addTopItems(ArrayList<WizListElement> elements, int pos) {
            for (WizListElement element : mRemovedElements) {
                // Pre-increment puts each row after the one inserted before it, not at the
                // header's own index.
                elements.add(++pos, element);
            }

            mRemovedElements.clear();
        }

        /**
         * Removes the rows right after pos whose category is the localized top string, and moves
         * them into mRemovedElements. It stops at the first row of another category, a null row or
         * the end of the list. For [top header, T1, T2, May header], called at 0, it removes T1
         * and T2.
         */
        private void removeTopItems(ArrayList<WizListElement> elements, int pos) {
            String TOP = mContext.getString(R.string.top);
            int nextPos = pos + 1;

            while (true) {
                if (nextPos < elements.size()) {
                    WizListElement element = elements.get(nextPos);
                    if (element == null)
                        break;

                    // The next header's category is its own key, not the top string, so the loop
                    // stops at the next section.
                    if (TextUtils.equals(TOP, element.getCategory())) {
                        mRemovedElements.add(element);
                        elements.remove(nextPos);
                    } else {
                        break;
                    }
                } else
                    break;
            }
        }

        /**
         * Delegates to the wrapped helper before refreshing the display options, so the options
         * for later binds are current.
         */
        @Override
        public void onDataLoaded(Adapter adapter, Object data, boolean isThreadData) {
            mHelper.onDataLoaded(adapter, data, isThreadData);

            mShowPic = WizSystemSettings.isViewOptionShowPic(mContext);
            mShowAbs = WizSystemSettings.isViewOptionShowAbs(mContext);
        }

        /**
         * Builds the element list in one of two ways: grouped by knowledge base for dynamics, or
         * as sections (reminders, top, to-be-uploaded, then categories) for all other lists.
         */
        @Override
        public ArrayList<WizListElement> getElements(WizAsyncActionThread thread, int listViewHandleType) {
            // A new load rebuilds everything, so rows held back by an earlier collapse are dropped
            // rather than inserted into the new list.
            mRemovedElements.clear();

            // The loaded documents are kept in mDocuments, which getDocuments returns.
            mDocuments = getDocumentsSorted(thread, listViewHandleType);

            boolean isDynamics = isDynamics();
            if (isDynamics) {
                Map<String, ArrayList<WizListDynamicsDocument>> docKbMap = new HashMap<String, ArrayList<WizListDynamicsDocument>>();
                ArrayList<WizListElement> items = new ArrayList<WizListElement>();

                int sumb = mDocuments.size();
                for (int i = 0; i < sumb; ++i) {

                    WizDocumentWithKb doc = (WizDocumentWithKb) mDocuments.get(i);
                    if (doc != null) {
                        ArrayList<WizListDynamicsDocument> kbList = docKbMap.get(doc.kbGuid);
                        if (kbList == null) {
                            kbList = new ArrayList<WizListDynamicsDocument>();
                            docKbMap.put(doc.kbGuid, kbList);
                        }

                        WizListDynamicsDocument ldd = new WizListDynamicsDocument(doc);
                        // Only the last document of the whole loaded list is marked as a category
                        // end, not the last one of each knowledge base.
                        if (i == (sumb - 1)) {
                            ldd.setIsCategoryLastItem();
                        }
                        kbList.add(ldd);
                    }

                }
                // Rows are grouped by knowledge base in HashMap key order, so the time order from
                // getDocumentsSorted holds only within each group.
                Set<String> keys = docKbMap.keySet();
                String readHereGuid = WizSystemSettings.getReadHereDocGuid(mContext, mUserId);
                for (String kbGuid : keys) {

                    WizDatabase db = WizDatabase.getDb(mContext, mUserId, kbGuid);
                    HashMap<String, BizGroupUser> users = db.getBizGroupUsersByKbGuid(kbGuid);
                    ArrayList<WizListDynamicsDocument> kbList = docKbMap.get(kbGuid);
                    for (WizListDynamicsDocument doc : kbList) {
                        changeOwnerByAlias(true, users, doc);

                        items.add(doc);
                        // The read-here marker is added after the matching document, and that
                        // document is marked as a category end so its divider is hidden above the
                        // marker.
                        if (addReadHereIfNeeded(items, doc, readHereGuid)) {
                            doc.setIsCategoryLastItem();
                        }
                    }
                }

                return items;
            } else {

                // The current knowledge base is resolved once, and its group users are read once,
                // for the alias lookups below.
                WizDatabase db = getDb();
                WizKb kb = db.getKb();
                HashMap<String, BizGroupUser> users = db.getBizGroupUsersByKbGuid(kb.kbGuid);
                boolean isBizGroupKb = kb.isBizGroupKb();

                Map<String, List<WizListDocument>> catDocuments = new HashMap<String, List<WizListDocument>>();
                ArrayList<WizListElement> items = new ArrayList<WizListElement>();
                // 显示今日提醒栏（搜索结果中不显示）
                if (WizSystemSettings.isShowTodayRemindItem(mContext) && !(this instanceof WizSearchNotesAdapterHelper)) {
                    // The reminder row is the first element, before any section.
                    WizRemindTask remindTask = new WizRemindTask();
                    remindTask.taskNum = WizRemindHelper.getTodayCount();
                    items.add(remindTask);
                }

                // Section keys in display order. Top is inserted at 0 and to-be-uploaded at 0 or
                // 1, while all other keys are appended in the order first met in the sorted
                // documents, so months follow the sort.
                List<String> categories = new ArrayList<String>();
                // 置顶
                ArrayList<WizDocument> stickied = getStickiedDocument(mHelper.getDb().getStickParams(mHelper.getDb().getKb().kbGuid));
                // Guids of the pinned documents, used to keep them from showing a second time in
                // their normal section.
                ArrayList<String> stickiedGuids = new ArrayList<String>();

                for (WizDocument doc : stickied) {

                    // getStickiedDocument may return null for a guid that no longer resolves, and
                    // only documents that still report isStickied are shown.
                    if (doc != null && doc.isStickied()) {
                        stickiedGuids.add(doc.guid);

                        WizListDocument d = new WizListDocument(doc);
                        changeOwnerByAlias(isBizGroupKb, users, d);

                        String key = mContext.getString(R.string.top);
                        d.setCategory(key);
                        if (catDocuments.containsKey(key)) {
                            List<WizListDocument> list = catDocuments.get(key);
                            list.add(d);
                        } else {
                            List<WizListDocument> list = new ArrayList<WizListDocument>();
                            catDocuments.put(key, list);
                            // Top always goes first among the sections.
                            categories.add(0, key);
                            list.add(d);
                        }
                    }
                }
                // Read once, because it does not change during the loop.
                boolean hasCategory = hasCategory();
                for (WizDocument doc : mDocuments) {

                	// A pinned document appears only in the top section.
                	if(stickiedGuids.contains(doc.guid))
                		continue;
                	
                    // A document with unsent local changes goes to the to-be-uploaded section,
                    // whatever its date.
                    if (doc.localChanged != 0) {
                        WizListDocument d = new WizListDocument(doc);
                        changeOwnerByAlias(isBizGroupKb, users, d);

                        String key = mContext.getString(R.string.to_be_uploaded);
                        d.setCategory(key);

                        if (catDocuments.containsKey(key)) {
                            List<WizListDocument> list = catDocuments.get(key);
                            list.add(d);
                        } else {
                            List<WizListDocument> list = new ArrayList<WizListDocument>();
                            catDocuments.put(key, list);

                            // Pinned rows were added before this loop, so when a top section
                            // exists, to-be-uploaded goes right after it.
                            if (catDocuments.containsKey(mContext.getString(R.string.top))) {
                                categories.add(1, key);
                            } else {
                                categories.add(0, key);
                            }
                            list.add(d);
                        }
                    } else {
                        WizListDocument d = new WizListDocument(doc);
                        changeOwnerByAlias(isBizGroupKb, users, d);

                        // Without categories (title sort), every document shares the NoCategory
                        // key, whose header is not added below, so the section shows as one list
                        // without headers.
                        String key = hasCategory ? getCategory(d) : "NoCategory";
                        d.setCategory(key);

                        if (catDocuments.containsKey(key)) {
                            List<WizListDocument> list = catDocuments.get(key);
                            list.add(d);
                        } else {
                            List<WizListDocument> list = new ArrayList<WizListDocument>();
                            catDocuments.put(key, list);
                            // Sections are appended in the order their first document appears, so
                            // sorted input gives sorted sections.
                            categories.add(key);
                            list.add(d);
                        }
                    }
                }

                // Each section adds its header (if it has one), its rows, and then, for a
                // collapsed top section, takes the rows out again.
                for (String key : categories) {
                    boolean isTopCategory = TextUtils.equals(mContext.getString(R.string.top), key);

                    WizListDocumentCategory cat = new WizListDocumentCategory(key, isTopCategory);
                    // Every header gets the saved expand state, but only the top section is
                    // actually collapsed.
                    boolean needExpand = isRecent() ? WizSystemSettings.isRecentTopCategoryExpand(mContext) : WizSystemSettings
                            .isFolderTopCategoryExpand(mContext);
                    cat.setExpand(needExpand);

                    // The NoCategory section gets no header.
                    if (!TextUtils.equals(key, "NoCategory"))
                        items.add(cat);

                    List<WizListDocument> list = catDocuments.get(key);
                    // Every key in categories was created together with a non-empty list, so there
                    // is a last element to mark.
                    WizListDocument last = list.get(list.size() - 1);
                    last.setIsCategoryLastItem();

                    for (WizListDocument doc : list) {
                        items.add(doc);
                    }

                    // Collapsing at load time uses the same removeTopItems as a click, so a later
                    // unfold can put the pinned rows back.
                    if (isTopCategory && !needExpand) {
                        int pos = items.indexOf(cat);
                        removeTopItems(items, pos);
                    }
                }

                return items;
            }
        }

        /**
         * Only dynamics documents can carry the marker. It is added after the document whose guid
         * equals the saved read-here guid, and true tells the caller to hide that document's
         * divider.
         */
        private boolean addReadHereIfNeeded(ArrayList<WizListElement> items, WizDocument doc, String readHereGuid) {

            if (doc instanceof WizListDynamicsDocument) {
                if (TextUtils.equals(doc.guid, readHereGuid)) {
                    items.add(new WizListDocumentTagReadHere(mContext.getString(R.string.last_time_read_here)));
                    return true;
                }
            }

            return false;
        }

        /**
         * Same alias rule as in the tablet helper. The dynamics branch passes true because every
         * dynamics knowledge base is treated as a group.
         */
        private void changeOwnerByAlias(boolean isGroupKb, HashMap<String, BizGroupUser> users, WizListDocument doc) {
            if (isGroupKb) {
                BizGroupUser bu = users.get(doc.owner);
                if (bu != null && !TextUtils.isEmpty(bu.alias)) {
                    doc.setOwnerName(bu.alias);
                }
            }

        }

        @Override
        public ArrayList<WizDocument> getDocuments() {
            return mDocuments;
        }

        /**
         * False makes every document share one header-less NoCategory section.
         */
        public abstract boolean hasCategory();

        /**
         * True switches getElements to the per-knowledge-base dynamics grouping.
         */
        public abstract boolean isDynamics();

        /**
         * Picks which saved expand state (recent or folder) the top section reads and writes.
         */
        public abstract boolean isRecent();

        /**
         * Key of the section a document belongs to. Documents with equal keys are grouped under
         * one header.
         */
        public abstract String getCategory(WizListDocument doc);

        /**
         * Turns the knowledge base's stick parameters into the pinned documents that belong in
         * this list. Null entries are allowed; getElements skips them.
         */
        public abstract ArrayList<WizDocument> getStickiedDocument(List<WizParam> params);

        /**
         * Loads the documents in display order. getElements relies on this order both for row
         * order and for section order.
         */
        public abstract ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType);
    };

    /**
     * Groups documents under the month of their modified time.
     */
    private abstract static class WizListNotesSortByModifiedTimeAdapterHelper extends WizListNotesAdapterHelper {
        public WizListNotesSortByModifiedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        /**
         * The month string is the section key and header text, so documents of the same month
         * share one header.
         */
        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getModifiedTimeMonth();
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

    }

    /**
     * Groups documents under the month of their creation time.
     */
    private abstract static class WizListNotesSortByCreatedTimeAdapterHelper extends WizListNotesAdapterHelper {
        public WizListNotesSortByCreatedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getCreatedTimeMonth();
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

    }

    /**
     * Groups documents under the month of their last viewing time.
     */
    private abstract static class WizListNotesSortByLastViewedTimeAdapterHelper extends WizListNotesAdapterHelper {
        public WizListNotesSortByLastViewedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getLastViewedTimeMonth();
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

    }

    /**
     * Title order has no time key, so it turns categories off.
     */
    private abstract static class WizListNotesSortByTitleAdapterHelper extends WizListNotesAdapterHelper {
        public WizListNotesSortByTitleAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public boolean hasCategory() {
            return false;
        }

        /**
         * Not consulted, since hasCategory returns false.
         */
        @Override
        public String getCategory(WizListDocument doc) {
            return null;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

    }

    /**
     * Recent notes by modified time. The query takes listViewHandleType, and every pinned document
     * of the knowledge base is included.
     */
    private static class WizListRecentNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
        public WizListRecentNotesSortByModifiedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        /**
         * The query also receives the list view handle type that getElements got.
         */
        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {

            // 获取最近
            return getDb().getDocumentsByModifiedTime(listViewHandleType);
        }

        /**
         * Every stick parameter is resolved with no location or tag filter. A guid with no
         * document gives null, which getElements skips.
         */
        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                items.add(getDb().getDocumentByGuid(p.docGuid));
            }

            return items;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return true;
        }
    }

    private static class WizListRecentNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
        public WizListRecentNotesSortByCreatedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {

            // 获取最近
            return getDb().getRecentDocumentsByCreatedTime(listViewHandleType);
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                items.add(getDb().getDocumentByGuid(p.docGuid));
            }

            return items;

        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return true;
        }
    }

    /**
     * Recent notes by title. isDynamics is inherited (false) from the title base.
     */
    private static class WizListRecentNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
        public WizListRecentNotesSortByTitleAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            // 获取最近
            return getDb().getRecentDocumentsByTitle(listViewHandleType);
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                items.add(getDb().getDocumentByGuid(p.docGuid));
            }

            return items;
        }

        @Override
        public boolean isRecent() {
            return true;
        }
    }

    private static class WizListRecentNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
        public WizListRecentNotesSortByLastViewedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            // 获取最近
            return getDb().getRecentDocumentsByLastViewedTime(listViewHandleType);
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                items.add(getDb().getDocumentByGuid(p.docGuid));
            }

            return items;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return true;
        }
    }

    // for dynamics
    private static class WizListDynamicsNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {

        /**
         * Private copies, because the base class keeps its user id and context private and the
         * loading code needs them to open each knowledge base's database.
         */
        private String mUserId;
        private Context mContext;

        public WizListDynamicsNotesSortByModifiedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mUserId = userId;
            mContext = context;
        }

        /**
         * Collects documents from every dynamics knowledge base, tags each with its kb guid, and
         * sorts the combined list newest first. getElements casts every document to
         * WizDocumentWithKb to read that guid.
         */
        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {

            ArrayList<WizDocument> docs = new ArrayList<WizDocument>();

            for (String kbGuid : getDb().getAllDynamicsKbs().keySet()) {

                WizDatabase db = WizDatabase.getDb(mContext, mUserId, kbGuid);
                // Each knowledge base is read through its own database; the argument 1 is passed
                // to getDocumentsByWeek as is.
                List<WizDocument> sub = db.getDocumentsByWeek(1);
                for (WizDocument doc : sub) {
                    WizDocumentWithKb docWithKb = new WizDocumentWithKb(doc);
                    docWithKb.kbGuid = kbGuid;
                    docs.add(docWithKb);
                }
            }

            // The modified-time strings are compared with the default-locale Collator, b before a,
            // so later times come first.
            Collections.sort(docs, new Comparator<WizDocument>() {

                @Override
                public int compare(WizDocument a, WizDocument b) {
                    Collator c = Collator.getInstance();
                    return c.compare(b.dateModified, a.dateModified);
                }

            });

            return docs;
        }

        @Override
        public boolean isDynamics() {
            return true;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        /**
         * Dynamics lists have no pinned section.
         */
        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            return items;
        }

    }

    // for personal
    private static class WizListFolderNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
        /**
         * Folder path of the list, and whether its sub-folders are included.
         */
        private String mLocation;
        private boolean mIncludeChildren;

        public WizListFolderNotesSortByModifiedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String location,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mLocation = location;
            mIncludeChildren = includeChildren;
        }

        /**
         * The database returns the folder's documents already sorted by modified time.
         */
        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByLocationSortByModifiedTime(mLocation, mIncludeChildren);

            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        /**
         * A pinned document belongs to this list only if its folder matches: exactly, or by prefix
         * when children are included, so "/Work/" matches "/Work/Plans/". Guids with no document
         * are skipped.
         */
        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = mIncludeChildren ? doc.location.startsWith(mLocation) : TextUtils.equals(doc.location, mLocation);
                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Folder list by creation time; pinned notes are filtered by the same location rule.
     */
    private static class WizListFolderNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
        private String mLocation;
        private boolean mIncludeChildren;

        public WizListFolderNotesSortByCreatedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String location,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mLocation = location;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByLocationSortByCreatedTime(mLocation, mIncludeChildren);

            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = mIncludeChildren ? doc.location.startsWith(mLocation) : TextUtils.equals(doc.location, mLocation);
                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Folder list by title, with no sections; pinned notes are filtered by location as above.
     */
    private static class WizListFolderNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
        private String mLocation;
        private boolean mIncludeChildren;

        public WizListFolderNotesSortByTitleAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String location,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mLocation = location;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByLocationSortByTitle(mLocation, mIncludeChildren);

            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = mIncludeChildren ? doc.location.startsWith(mLocation) : TextUtils.equals(doc.location, mLocation);
                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Folder list by last viewing time; pinned notes are filtered by location as above.
     */
    private static class WizListFolderNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
        private String mLocation;
        private boolean mIncludeChildren;

        public WizListFolderNotesSortByLastViewedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper,
                String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mLocation = location;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByLocationSortByLastViewedTime(mLocation, mIncludeChildren);

            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = mIncludeChildren ? doc.location.startsWith(mLocation) : TextUtils.equals(doc.location, mLocation);
                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Lists the documents of one tag, optionally with its child tags.
     */
    private static class WizListTagNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
        private String mTagGuid;
        private boolean mIncludeChildren;

        public WizListTagNotesSortByModifiedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String tagGuid,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mTagGuid = tagGuid;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByTagSortByModifiedTime(mTagGuid, mIncludeChildren);
            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        /**
         * A pinned document belongs here when its tagGUIDs value equals this tag's guid, or, with
         * children included, one of the child tags' guids.
         */
        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = false;
                    if (mIncludeChildren) {
                        // The child tags are looked up again for each stick parameter.
                        ArrayList<WizTag> allSubTags = getDb().getAllChildTags(mTagGuid);
                        HashSet<String> guids = new HashSet<String>();
                        for (WizTag tag : allSubTags) {
                            guids.add(tag.guid);
                        }

                        // 把自己加入进去
                        guids.add(mTagGuid);

                        // The whole tagGUIDs string is looked up as one set member, so this
                        // matches only when it holds exactly one of these guids.
                        match = guids.contains(doc.tagGUIDs);
                    } else {
                        // Without children, the whole tagGUIDs string must equal this tag's guid.
                        match = TextUtils.equals(mTagGuid, doc.tagGUIDs);
                    }

                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Tag list by creation time; pinned notes use the same tag matching as above.
     */
    private static class WizListTagNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
        private String mTagGuid;
        private boolean mIncludeChildren;

        public WizListTagNotesSortByCreatedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String tagGuid,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mTagGuid = tagGuid;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByTagSortByCreatedTime(mTagGuid, mIncludeChildren);
            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = false;

                    if (mIncludeChildren) {
                        ArrayList<WizTag> allSubTags = getDb().getAllChildTags(mTagGuid);
                        HashSet<String> guids = new HashSet<String>();
                        for (WizTag tag : allSubTags) {
                            guids.add(tag.guid);
                        }

                        // 把自己加入进去
                        guids.add(mTagGuid);

                        match = guids.contains(doc.tagGUIDs);
                    } else {
                        match = TextUtils.equals(mTagGuid, doc.tagGUIDs);
                    }
                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Tag list by title, with no sections; pinned notes use the same tag matching.
     */
    private static class WizListTagNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
        private String mTagGuid;
        private boolean mIncludeChildren;

        public WizListTagNotesSortByTitleAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String tagGuid,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mTagGuid = tagGuid;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByTagSortByTitle(mTagGuid, mIncludeChildren);
            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = false;

                    if (mIncludeChildren) {
                        ArrayList<WizTag> allSubTags = getDb().getAllChildTags(mTagGuid);
                        HashSet<String> guids = new HashSet<String>();
                        for (WizTag tag : allSubTags) {
                            guids.add(tag.guid);
                        }

                        // 把自己加入进去
                        guids.add(mTagGuid);

                        match = guids.contains(doc.tagGUIDs);
                    } else {
                        match = TextUtils.equals(mTagGuid, doc.tagGUIDs);
                    }

                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Tag list by last viewing time; pinned notes use the same tag matching.
     */
    private static class WizListTagNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
        private String mTagGuid;
        private boolean mIncludeChildren;

        public WizListTagNotesSortByLastViewedTimeAdapterHelper(String userId, Context context, WizAdapterHelperBase helper, String tagGuid,
                boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);

            mTagGuid = tagGuid;
            mIncludeChildren = includeChildren;
        }

        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {
            ArrayList<WizDocument> docs = getDb().getDocumentsByTagSortByLastViewedTime(mTagGuid, mIncludeChildren);
            return docs;
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {
            ArrayList<WizDocument> items = new ArrayList<WizDocument>();
            for (WizParam p : params) {
                WizDocument doc = getDb().getDocumentByGuid(p.docGuid);
                if (doc != null) {
                    boolean match = false;

                    if (mIncludeChildren) {
                        ArrayList<WizTag> allSubTags = getDb().getAllChildTags(mTagGuid);
                        HashSet<String> guids = new HashSet<String>();
                        for (WizTag tag : allSubTags) {
                            guids.add(tag.guid);
                        }

                        // 把自己加入进去
                        guids.add(mTagGuid);

                        match = guids.contains(doc.tagGUIDs);
                    } else {
                        match = TextUtils.equals(mTagGuid, doc.tagGUIDs);
                    }

                    if (match) {
                        items.add(doc);
                    }
                }
            }

            return items;
        }

    }

    /**
     * Search list base. It skips the section building of the base class: rows are the search hits
     * in comparator order. Results are cached in the WizSearchNotesHelper, so sort changes do not
     * search again.
     */
    private static abstract class WizSearchNotesAdapterHelper extends WizListNotesAdapterHelper {
        private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;
        private Context mContext;
        private WizSearchNotesHelper mHelper;
        private String mPassword;

        public WizSearchNotesAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, context, helper, batchActionModeHelper);
            mBatchActionModeHelper = batchActionModeHelper;

            mPassword = password;
            mHelper = helper;
            mContext = context;
        }

        /**
         * Personal hits use the phone note row with abstracts and images off, since the search
         * snippet fills the summary instead. Group hits use the search group row.
         */
        @Override
        public View getView(WizListAdapter adapter, WizListElement element, View convertView, ViewGroup parent, int position) {
            WizDatabase db = getDb();
            if (db.isPersonalKb()) {
                return getListNotesView(db.getUserId(), mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper,
                        false, false);
            } else {
                return getSearchGroupListNotesView(db.getUserId(), mContext, this, (WizSearchDocument) element, convertView,
                        mBatchActionModeHelper);
            }
        }

        @Override
        public boolean isDynamics() {
            return false;
        }

        @Override
        public boolean isRecent() {
            return false;
        }

        /**
         * Keeps only WizSearchDocument entries, in the order from getDocumentsSorted, with no
         * headers, pinned section or reminder row.
         */
        @Override
        public ArrayList<WizListElement> getElements(WizAsyncActionThread thread, int listViewHandleType) {
            mDocuments = getDocumentsSorted(thread, listViewHandleType);

            ArrayList<WizListElement> items = new ArrayList<WizListElement>();
            // 搜索结果不分类目
            WizDatabase db = WizDatabase.getDb(mContext, getDb().getUserId(), null);
            // Group users are read once for the helper's knowledge base.
            HashMap<String, BizGroupUser> users = db.getBizGroupUsersByKbGuid(getDb().getKbGuid());

            for (WizDocument doc : mDocuments) {
                if (doc instanceof WizSearchDocument) {

                    // 群的搜索，显示的是群标签名和作者别名
                    if (getDb().isBizGroupKb()) {
                        // In a business group the owner name is replaced by the alias, or by an
                        // empty string when the user is unknown, so search rows show aliases only.
                        BizGroupUser bu = users.get(doc.owner);
                        ((WizListDocument) doc).setOwnerName(bu == null ? "" : bu.alias);
                    }

                    items.add((WizListElement) doc);
                }
            }
            return items;
        }

        /**
         * Reuses the stored result, minus documents no longer in the database, or runs a new
         * search. Either way it sorts with the subclass comparator and stores the sorted list back
         * for the next sort change.
         */
        @Override
        public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int listViewHandleType) {

            // Null means no search has run yet; an empty list is a finished search with no hits.
            ArrayList<WizDocument> docs = mHelper.getSearchResult();
            if (docs == null) {
                docs = getSearchResult(thread);
            } else {
                // 搜索结果有可能已删除：不在数据库里的文档说明已被删除，需过滤掉
                WizDatabase db = mHelper.getDb();
                // A stored hit whose guid no longer resolves in the database has been deleted and
                // is left out.
                ArrayList<WizDocument> outDocs = new ArrayList<WizDocument>();
                for (WizDocument doc : docs) {
                    if (db.getDocumentByGuid(doc.guid) != null) {
                        outDocs.add(doc);
                    }
                }
                docs = outDocs;
            }

            // The comparator decides the row order, because getElements does not group the search
            // hits.
            Collections.sort(docs, getSortComparor());

            // Stored after sorting, so the cache holds the last order shown.
            mHelper.setSearchResult(docs);

            return docs;
        }

        /**
         * Search lists have no pinned section.
         */
        @Override
        public ArrayList<WizDocument> getStickiedDocument(List<WizParam> params) {

            return new ArrayList<WizDocument>();
        }

        /**
         * Runs the search itself. A blank query returns an empty list. The server is used when the
         * user is not anonymous and server search is on; otherwise the local database is searched
         * and keywords in titles are highlighted.
         */
        private ArrayList<WizDocument> getSearchResult(WizAsyncActionThread thread) {
            String keywords = mHelper.getSearchText();
            mHelper.getPartialStatus();
            mHelper.getSyntaxStatus();

            // Surrounding spaces are removed, so a query of only spaces gives no results.
            String text = keywords.trim();
            if (TextUtils.isEmpty(text)) {
                return new ArrayList<WizDocument>();
            }

            WizDatabase db = mHelper.getDb();
            String kbGuid = db.getKbGuid();
            String userGuid = db.getUserId();

            db.getKbByGuid(kbGuid);
            // 如果SearchResultActivity.getSearchFromServer(mContext) 为true,表示只从服务器搜索
            if (!WizDatabase.isAnonymousUserId(userGuid) && SearchResultActivity.getSearchFromServer(mContext)) {
                // Hits kept from the server path; an exception below returns whatever was
                // collected up to that point.
                ArrayList<WizDocument> docs = new ArrayList<WizDocument>();

                // Lowers both the Java priority and the Linux thread priority of the loading
                // thread for the network search.
                thread.setPriority(Thread.MIN_PRIORITY);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                try {
                    WizKSXmlRpcServer server = WizKSXmlRpcServer.getInstance(db.getKbGuid());

                    ArrayList<WizSearchDocument> results;
                    try {
                        // On any exception from the server, the local keyword search is used
                        // instead, so a failed network still gives results.
                        results = server.getSearchResultDocuments(text);
                    } catch (Exception e) {
                        Logger.printExceptionToFile(e);
                        // 网络搜索失败时，改用本地搜索
                        results = new ArrayList<WizSearchDocument>();
                        // The local fallback keeps the plain title (no highlighting) and an empty
                        // snippet.
                        ArrayList<WizDocument> searchDocs = db.searchDocumentsByKeys(text);
                        String[] keywordsArray = WizMisc.string2Array(text, ' ');
                        HashSet<String> patterns = new HashSet<String>();
                        for (String keyword : keywordsArray) {
                            patterns.add(keyword);
                        }

                        for (WizDocument doc : searchDocs) {
                            results.add(new WizSearchDocument(doc, "", doc.title, patterns));
                        }
                    }
                    int sum = results.size();
                    for (int i = 0; i < sum; ++i) {
                        WizSearchDocument doc = results.get(i);
                        // The rank is the server's result position, assigned before deleted items
                        // are skipped. For [a, b in Deleted Items, c], a gets 0 and c gets 2, so
                        // match order survives the gaps.
                        doc.sortIndex = i;
                        // Documents under the "/Deleted Items/" folder are never shown as hits.
                        if (doc.location.startsWith("/Deleted Items/")) {
                            continue;
                        }
                        docs.add(doc);
                    }
                } catch (Exception e) {
                    // Any other failure is printed, and the hits collected so far are returned.
                    e.printStackTrace();
                }
                return docs;
            }

            // Local search path, used for anonymous users or when server search is off.
            ArrayList<WizDocument> docs = getDb().searchDocumentsByKeys(text);
            ArrayList<WizDocument> outDocs = new ArrayList<WizDocument>();
            String[] keywordsArray = WizMisc.string2Array(text, ' ');
            HashSet<String> patterns = new HashSet<String>();
            for (String keyword : keywordsArray) {
                patterns.add(keyword);
            }

            for (WizDocument d : docs) {
                String title = d.title;

                // 标题中高亮关键字（关键字按普通文本匹配）
                // All keywords are matched in one pass over the original title. The match is
                // case-insensitive, and the keyword is treated as literal text, as is the
                // replacement. The highlighted text is the keyword as typed. For example,
                // keyword "plan" turns the title "Plan B" into "<font color='red'>plan</font> B".
                title = highlightKeywords(title, keywordsArray);

                // The highlighted title and the keyword set go into the search document; its
                // snippet is left empty.
                WizSearchDocument doc = new WizSearchDocument(d, "", title, patterns);
                if (doc.location.startsWith("/Deleted Items/")) {
                    continue;
                }
                outDocs.add(doc);
            }

            return outDocs;
        }

        /**
         * Builds one alternation with a capturing group per keyword, in keyword order, so group g
         * belongs to keywords[g - 1]. At a position where two keywords could match, the one listed
         * first wins. With keywords ["ab", "a"] and title "abc", the match "ab" takes group 1.
         */
        private static String highlightKeywords(String title, String[] keywords) {
            StringBuilder regex = new StringBuilder();
            for (String keyword : keywords) {
                if (regex.length() > 0)
                    regex.append('|');
                // Pattern.quote makes each keyword match as literal text, so characters such as
                // "." or "+" have no regex meaning.
                regex.append('(').append(Pattern.quote(keyword)).append(')');
            }
            Matcher m = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(title);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // Exactly one group is non-null in each match, and its index picks the keyword to
                // write back.
                for (int g = 1; g <= m.groupCount(); g++) {
                    if (m.group(g) != null) {
                        m.appendReplacement(sb, "<font color='red'>" + Matcher.quoteReplacement(keywords[g - 1]) + "</font>");
                        break;
                    }
                }
            }
            // Copies the text after the last match, so the rest of the title is kept.
            m.appendTail(sb);
            return sb.toString();
        }

        /**
         * Order used for the search hits, given by each search sort subclass.
         */
        protected abstract Comparator<WizDocument> getSortComparor();

    };

    /**
     * Match order, using the rank that getSearchResult gives each server hit.
     */
    private static class WizListSearchNotesSortByMatchAdapterHelper extends WizSearchNotesAdapterHelper {
        public WizListSearchNotesSortByMatchAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, password, context, helper, batchActionModeHelper);
        }

        @Override
        protected Comparator<WizDocument> getSortComparor() {
            return new Comparator<WizDocument>() {
                @Override
                public int compare(WizDocument a, WizDocument b) {
                    // Ascending rank: the server's first hit comes first. Ranks are small list
                    // positions, so the subtraction cannot overflow.
                    return ((WizSearchDocument) a).sortIndex - ((WizSearchDocument) b).sortIndex;
                }
            };
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getModifiedTimeMonth();
        }

    }

    /**
     * Newest modified first.
     */
    private static class WizListSearchNotesSortByModifiedTimeAdapterHelper extends WizSearchNotesAdapterHelper {
        public WizListSearchNotesSortByModifiedTimeAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, password, context, helper, batchActionModeHelper);
        }

        @Override
        protected Comparator<WizDocument> getSortComparor() {
            return new Comparator<WizDocument>() {
                @Override
                public int compare(WizDocument a, WizDocument b) {
                    Collator c = Collator.getInstance();
                    // The date strings are compared with the default-locale Collator, b before a,
                    // so later values sort first.
                    return c.compare(b.dateModified, a.dateModified);
                }
            };
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getModifiedTimeMonth();
        }

    }

    /**
     * Title order, compared with the default-locale Collator from a to b, so titles sort ascending
     * in locale order.
     */
    private static class WizListSearchNotesSortByTitleAdapterHelper extends WizSearchNotesAdapterHelper {
        public WizListSearchNotesSortByTitleAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, password, context, helper, batchActionModeHelper);
        }

        @Override
        protected Comparator<WizDocument> getSortComparor() {
            return new Comparator<WizDocument>() {
                @Override
                public int compare(WizDocument a, WizDocument b) {
                    Collator c = Collator.getInstance();
                    // Titles here may already contain highlight markup from the local search, and
                    // that markup is part of what gets compared.
                    return c.compare(a.title, b.title);
                }
            };
        }

        @Override
        public boolean hasCategory() {
            return false;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return null;
        }

    }

    /**
     * Newest created first, comparing the creation date strings with the Collator, b before a.
     */
    private static class WizListSearchNotesSortByCreatedTimeAdapterHelper extends WizSearchNotesAdapterHelper {
        public WizListSearchNotesSortByCreatedTimeAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, password, context, helper, batchActionModeHelper);
        }

        @Override
        protected Comparator<WizDocument> getSortComparor() {
            return new Comparator<WizDocument>() {
                @Override
                public int compare(WizDocument a, WizDocument b) {
                    Collator c = Collator.getInstance();
                    return c.compare(b.dateCreated, a.dateCreated);
                }
            };
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getCreatedTimeMonth();
        }

    }

    /**
     * Most recently read first, comparing the last-read date strings with the Collator, b before
     * a.
     */
    private static class WizListSearchNotesSortByLastViewedTimeAdapterHelper extends WizSearchNotesAdapterHelper {
        public WizListSearchNotesSortByLastViewedTimeAdapterHelper(String userId, String password, Context context, WizSearchNotesHelper helper,
                WizDocumentsBatchActionModeHelper batchActionModeHelper) {
            super(userId, password, context, helper, batchActionModeHelper);
        }

        @Override
        protected Comparator<WizDocument> getSortComparor() {
            return new Comparator<WizDocument>() {
                @Override
                public int compare(WizDocument a, WizDocument b) {
                    Collator c = Collator.getInstance();
                    return c.compare(b.dateLastRead, a.dateLastRead);
                }
            };
        }

        @Override
        public boolean hasCategory() {
            return true;
        }

        @Override
        public String getCategory(WizListDocument doc) {
            return doc.getLastViewedTimeMonth();
        }

    }
    // *************************************************************
    // ***================查看笔记界面控件缓存结束==================***
    // *************************************************************

}
