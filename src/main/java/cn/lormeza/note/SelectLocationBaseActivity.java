/*
 * Shows a single scrolling list from which the user picks where a note goes, and hands the choice
 * back to the caller through the activity result. getData builds a flat list of row objects in
 * this order: the subclass hooks for the current folder, then recently used folders, then the
 * all-folders hook, then the personal-note hook, and finally the group kbs with a header row
 * before each run. LocationAdapter loads that list once through WizAsyncAction and draws each row
 * by its type. Tapping a group's expand icon inserts one folders row holding a nested tree.
 * Picking a folder sets the result and finishes. Checkbox rows edit mSelectedKbs instead.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.sdk.WizTreeView;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses decide which extra rows appear by implementing the four abstract hooks. They read the
 * final choice through the protected mLocationData and mSelectedKbs.
 */
public abstract class SelectLocationBaseActivity extends WizBaseActivity implements
        AdapterView.OnItemClickListener {

    private ListView mLocation;
    private String mTitle;
    private LayoutInflater mInflater;
    /**
     * Maps a kb guid to a list of strings. The initializer is replaced in onCreate by the
     * database's dynamics kbs. Checking a group row adds a ["all"] entry only when the guid has
     * none yet.
     */
    protected HashMap<String,ArrayList<String>> mSelectedKbs = new HashMap<String,ArrayList<String>>();
    /**
     * Only used by getData to detect when a header row is due. PersonalKb serves purely as the
     * starting value, so the first group always gets a header.
     */
    public static enum WizKbType
    {
    	PersonalKb,
    	BizGroupKb,
    	NormalGroupKb,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the adapter exists, since getView inflates every row with it.
        mInflater = LayoutInflater.from(this);
		
        setContentView(R.layout.activity_select_location);

		mTitle = getIntent().getStringExtra("Title");
		mSelectedKbs = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null).getAllDynamicsKbs();
        setTitle(mTitle);
         
        mLocation = (ListView) findViewById(R.id.location_select_list);

        // The constructor immediately starts the asynchronous load, so the list is empty until
        // onEnd appends the data.
        mLocationAdapter = new LocationAdapter(this,
        		WizAccountSettings.getUserId(SelectLocationBaseActivity.this));
        
        mLocation.setAdapter(mLocationAdapter);
        mLocation.setOnItemClickListener(this);
    }

    /**
     * Left empty here. Folder rows and the expand icons get their own click listeners in getView,
     * and subclasses may override this.
     */
    @Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	/**
	 * Only stores the result; each caller in this class calls finish right after. The two extras
	 * are read back by getKbGuidFromIntent and getLocationFromIntent.
	 */
	protected void setIntentBunleData(String kbGuid, String location) {
        Intent result = new Intent();
        result.putExtra("location", location);
        result.putExtra("kbGuid", kbGuid);
        setResult(RESULT_OK, result);
    }

    /**
     * Reads the "kbGuid" extra written by setIntentBunleData, for use in the caller's result
     * handler.
     */
    public static String getKbGuidFromIntent(Intent data) {
        return data.getStringExtra("kbGuid");
    }

    public static String getLocationFromIntent(Intent data) {
        return data.getStringExtra("location");
    }

    /**
     * Base row. The meaning of name and id depends on the subclass. Group rows hold the kb name
     * and kb guid. Folder rows hold a location or tag guid plus the kb guid. Header rows hold
     * display text and an empty id.
     */
    protected static class LocationListItem {
        public String name;
        public String id;

        public LocationListItem(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    protected static class LocationListItemFactory {
        public static LocationListGroupItem createGroupItem(WizObject.WizKb kb) {
            return new LocationListGroupItem(kb.name, kb.kbGuid);
        }

        /**
         * Copies the history entry's name into name and its kbGuid into id. getView relies on
         * this: an empty id means name is a personal-kb location, otherwise name is a tag guid in
         * that kb.
         */
        public static LocationListFolderItem createFolderItem(
                WizDatabase.HistoryItem historyItem) {
            return new LocationListFolderItem(historyItem.name,
                    historyItem.kbGuid);
        }

        public static LocationListCategoryItem createCategoryItem(String name) {
            return new LocationListCategoryItem(name);
        }

        public static LocationListBizItem createBizItem(String name) {
            return new LocationListBizItem(name);
        }
        
        public static UserListBizItem createUserItem(String name) {
            return new UserListBizItem(name);
        }    
        /**
         * isChecked is the row's starting checkbox state. Later changes go through
         * addKbToSelectKbs.
         */
        public static GroupListBizItem createGroupBizItem(WizObject.WizKb kb, boolean isChecked ) {
            return new GroupListBizItem(kb.name, kb.kbGuid, isChecked);
        }        
    }

    /**
     * The order of the calls below is the order of rows on screen. It runs inside the adapter's
     * async work step, and its result is appended to mLocationData in onEnd.
     */
    protected ArrayList<LocationListItem> getData(Context context, String userId) {
        ArrayList<LocationListItem> listItems = new ArrayList<LocationListItem>();
        onAddCurrentFolder(listItems);
        List<WizDatabase.HistoryItem> commonFolders = getCommonFolders(this, userId);
        // The "common folders" header is only added when there is at least one recent folder, so
        // an empty history leaves no stray header.
        if (commonFolders.size() > 0) {
            listItems.add(LocationListItemFactory.createCategoryItem(getString(R.string.location_common_folders)));
            for (WizDatabase.HistoryItem historyItem : commonFolders) {
                listItems.add(LocationListItemFactory.createFolderItem(historyItem));
            }
        }
        onAddAllFolder(listItems);
        WizDatabase db = WizDatabase.getDb(context, userId, null);
        List allGroups = db.getAllGroups();
        // Header placement depends on this sort grouping same-type and same-biz kbs together. If
        // kbs of one biz were not adjacent, their header would repeat.
        Collections.sort(allGroups);
        onAddPersonalNote(listItems, db);
        // a header is inserted whenever the kb type or the biz changes
        WizKbType lastType = WizKbType.PersonalKb;
        String lastBizName = "";
        // Example: sorted author kbs [biz Sales g1, biz Sales g2, biz Ops g3, normal g4] give
        // header Sales, g1, g2, header Ops, g3, personal-groups header, g4.
        for (WizObject.WizKb kb : (List<WizObject.WizKb>) allGroups) {
            // Groups the user cannot write to are dropped without touching lastType or
            // lastBizName, so they never trigger a header.
            if (!kb.isAuthor()) {
                continue;
            }
            WizKbType kbType;
            if (kb.isBizGroupKb()) {
                kbType = WizKbType.BizGroupKb;
            } else {
                kbType = WizKbType.NormalGroupKb;
            }
            if (kbType != lastType) {
                if (kbType == WizKbType.BizGroupKb) {
                    listItems.add(LocationListItemFactory.createBizItem(kb.bizName));
                    lastBizName = kb.bizName;
                } else if (kbType == WizKbType.NormalGroupKb) {
                    listItems.add(LocationListItemFactory.createBizItem(getString(R.string.personal_groups)));
                }
            } else if (lastType == WizKbType.BizGroupKb && !lastBizName.equals(kb.bizName)) {
                listItems.add(LocationListItemFactory.createBizItem(kb.bizName));
                lastBizName = kb.bizName;
            }
            listItems.add(LocationListItemFactory.createGroupItem(kb));
            lastType = kbType;
        }
        return listItems;
    }

    /**
     * Placeholder row for the nested folder tree. Its id is the guid of the group it sits under,
     * and expandOrCollapseFoldersIfGroup keeps at most one in the list.
     */
    private static class LocationListFoldersItem extends LocationListItem {

        public LocationListFoldersItem(String kbGuid) {
            super("", kbGuid);
        }
    }
 
    /**
     * One holder class serves every row type. Each type fills and reads only its own fields, so a
     * holder is only reused by rows of the same view type.
     */
    static class ViewHolder {
        TextView categoryName;
        TextView bizName;

        TextView groupName;
        ImageView groupStatus;
        View divider;

        TextView folderName;
        TextView folderDetails;

        ListView folders;
        CheckBox groupCheckbox;
    }

    /**
     * Owns the list's view logic, but the data itself lives in the activity's mLocationData, which
     * this adapter both fills and edits when folders rows are inserted or removed.
     */
    private class LocationAdapter extends BaseAdapter implements
            WizDbAdapter.WizAdapterHelperBase {
        private Context mContext;
        private String mUserId;

        /**
         * mKbGuid is the guid of the expanded group and mLastPosition the index of its folders
         * row. Both are null together when nothing is expanded, and the group row is always at
         * mLastPosition - 1.
         */
        private String mKbGuid = null;
        private Integer mLastPosition;
        /**
         * Set by notifyDataSetChanged(true). The folders row builds a new tree adapter only while
         * it is true, then clears it, so later redraws keep the existing tree.
         */
        private boolean mIsAdapterReload;

        public LocationAdapter(Context context, String userId) {
            mContext = context;
            mUserId = userId;
            refreshData();
        }

        /**
         * Builds "/", then the biz name or the personal-groups label, then "/", the kb name, and
         * whatever getFullPath returns appended directly. Example: biz Sales, kb Docs, and a path
         * "/Plans/" give "/Sales/Docs/Plans/".
         */
        private String getGroupFolderDetailsStr(WizDatabase db, WizObject.WizTag tag) {
            WizObject.WizKb kb = db.getKb();
            StringBuilder sb = new StringBuilder();
            sb.append("/");
            if (kb.isBizGroupKb()) {
                sb.append(kb.bizName);
            } else {
                sb.append(mContext.getString(R.string.personal_groups));
            }
            sb.append("/");
            sb.append(kb.name);
            sb.append(tag.getFullPath(db));
            return sb.toString();
        }

        @Override
        public int getCount() {
            return mLocationData.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null. isEnabled and getItemViewType both guard against
            // them.
            if(position < mLocationData.size())
            	return mLocationData.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Rows are told apart by position only.
            return 0;
        }
        
        @Override
        public boolean isEnabled(int position) {
        	// Header rows cannot be tapped. A null from an out-of-range position counts as
        	// enabled.
        	Object o = getItem(position);
        	if (o != null) {
        		return !(o instanceof LocationListCategoryItem);
        	}
        	return true;
        }

        @Override
        public int getViewTypeCount() {
            // Must be one more than the highest value getItemViewType returns (0 to 6), or the
            // list could hand a recycled view of the wrong type to getView.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
        	if(position < mLocationData.size()) {
			        	LocationListItem item = mLocationData.get(position);
			        	if (item instanceof LocationListCategoryItem)
			        		return 0;
			        	if (item instanceof LocationListBizItem)
			        		return 1;
			        	if (item instanceof LocationListGroupItem)
			        		return 2;
			        	if (item instanceof LocationListFoldersItem)
			        		return 3;
			        	if (item instanceof LocationListFolderItem)
			        		return 4;
			        	if (item instanceof  UserListBizItem)
			        		return 5;
			        	if (item instanceof GroupListBizItem)
			        		return 6;
        	}
        	// Returned for positions past the end. getView asks for position + 1, so the last row
        	// sees this as its next type.
        	return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
        	ViewHolder holder;
        	// Used only to decide whether a group row draws its divider. The divider shows when
        	// the next row is another group row (2) or the folders row (3).
        	int nxtItemViewType = getItemViewType(position + 1);
        	int itemViewType = getItemViewType(position);
        	
        	switch (itemViewType) {
        	case 0:
        		LocationListCategoryItem categoryItem = (LocationListCategoryItem) mLocationData
        			.get(position);
        		if (convertView == null) {
        			convertView = mInflater.inflate(
        					R.layout.list_item_location_category, parent, false);
        			holder = new ViewHolder();
        			holder.categoryName = (TextView) convertView
        					.findViewById(R.id.location_category_name);
        			convertView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}
        		holder.categoryName.setText(categoryItem.name);
        		break;
        	case 1:
        		LocationListBizItem bizItem = (LocationListBizItem) mLocationData
        		.get(position);
        		if (convertView == null) {
         			convertView = mInflater.inflate(
        					R.layout.list_item_location_biz, parent, false);
        			holder = new ViewHolder();
        			holder.bizName = (TextView) convertView
        					.findViewById(R.id.location_biz_name);
        			convertView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}

        		holder.bizName.setText(bizItem.name);
        		break;
        	case 2:
        		LocationListGroupItem groupItem = (LocationListGroupItem) mLocationData
        			.get(position);
        		if (convertView == null) {
        			convertView = mInflater.inflate(
        					R.layout.list_item_location_group, parent, false);
        			holder = new ViewHolder();
        			holder.groupName = (TextView) convertView
        					.findViewById(R.id.location_group_name);
        			holder.groupStatus = (ImageView) convertView
        					.findViewById(R.id.location_group_status);
        			holder.divider = convertView.findViewById(R.id.divider);
        			convertView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}
        		holder.divider.setVisibility((nxtItemViewType == 2 || nxtItemViewType == 3) ?
        				View.VISIBLE : View.GONE);
        		holder.groupName.setText(groupItem.name);
        		// The listener captures this bind's position, so each redraw after
        		// notifyDataSetChanged re-registers it with the row's current index.
        		holder.groupStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandOrCollapseFoldersIfGroup(position);
                    }
                });
                holder.groupStatus
                        .setImageResource(groupItem.isExpanded ? R.drawable.icon_expanded_true: R.drawable.icon_expanded_false);
        		break;
        	case 3:
        			LocationListFoldersItem foldersItem = (LocationListFoldersItem) mLocationData
        			.get(position);
        		if (convertView == null) {
        			convertView = mInflater.inflate(
        					R.layout.list_item_location_folders, parent, false);
        			holder = new ViewHolder();
        			holder.folders = (ListView) convertView.findViewById(R.id.location_folders);
        			convertView.setTag(holder);
        		}
        		else
        		{
        			holder = (ViewHolder) convertView.getTag();
        		}       		
        		
        		// Without this check, every scroll past the folders row would rebuild the tree and
        		// lose its state.
        		if (mIsAdapterReload) {
        			
        			WizDbAdapter.WizTreeAdapter adapter ;
        			// An empty group id selects the location tree, which returns a location
        			// string. Any other id selects the tag tree, which returns the tag guid as the
        			// location.
        			if (foldersItem.id.equals("")) {
        				adapter  = WizTreeView.createLocationAdapter(
        						mContext, this, 0);
        				holder.folders.setOnItemClickListener(
        						new ListView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
                                            final View view, int position, long id) {
                                        WizDbAdapter.WizTreeLocation location = (WizDbAdapter.WizTreeLocation) ((WizDbAdapter.WizTreeAdapter) parent
                                                .getAdapter()).getItem(position);
                                        // mKbGuid is the empty id of the expanded group here. The
                                        // caller receives it together with the tree node's
                                        // location string.
                                        setIntentBunleData(mKbGuid,
                                                location.getLocation());
                                        finish();                                        
                                    }        							
        						});
        			}
        			else {
        				adapter = WizTreeView.createTagsAdapter(
        						mContext, this, null, 0, true);
        				holder.folders.setOnItemClickListener(
        						new ListView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
                                            final View view, int position, long id) {
                                        WizDbAdapter.WizTreeTag tag = (WizDbAdapter.WizTreeTag) ((WizDbAdapter.WizTreeAdapter) parent
                                                .getAdapter()).getItem(position);
                                        // For group kbs the "location" extra carries the tag guid
                                        // rather than a path.
                                        setIntentBunleData(mKbGuid, tag.guid);
                                        finish();      						
									}        							
        						});
        				
        			}
        			holder.folders.setAdapter(adapter);
        			mIsAdapterReload = false;
        		}
        		break;
        	case 4:
        		final LocationListFolderItem folderItem = (LocationListFolderItem) mLocationData
        			.get(position);
        		if (convertView == null) {
        			convertView = mInflater.inflate(
        					R.layout.list_item_location_folder, parent, false);
        			holder = new ViewHolder();

        			holder.folderName = (TextView) convertView
        					.findViewById(R.id.location_folder_name);
        			holder.folderDetails = (TextView) convertView
        					.findViewById(R.id.location_folder_details);

        			convertView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}
        		// Empty id means a personal-kb history entry whose name is a location path.
        		// Otherwise id is the group's kb guid and name is a tag guid looked up in that
        		// kb's database.
        		if (TextUtils.isEmpty(folderItem.id)) {
        			WizObject.WizLocation location = new WizObject.WizLocation(folderItem.name);
        			holder.folderName.setText(location.getDisplayName());
        			String personalGroupName = WizDatabase
        					.getDb(mContext, mUserId, null).getPersonalKb().name;
        			holder.folderDetails.setText("/" + personalGroupName
        					+ location.getFullDisplayName());
        		} else {
        			WizDatabase db = WizDatabase.getDb(mContext, mUserId,
        					folderItem.id);
        			WizObject.WizTag tag = db.getTagByGuid(folderItem.name);
        			holder.folderName.setText(tag.name);
        			holder.folderDetails.setText(getGroupFolderDetailsStr(db, tag));
        		}
        		convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns the history entry unchanged, kb guid as kbGuid and name as
                        // location, matching what the folders tree returns for the same kb type.
                        setIntentBunleData(folderItem.id, folderItem.name);
                        finish();
                    }
                });
        		break;
				
        	case 6:
        		GroupListBizItem groupBizItem = (GroupListBizItem)mLocationData
                .get(position);
        		if (convertView == null) {
        			convertView = mInflater.inflate(R.layout.list_item_location_group_users, parent, false);
        			holder = new ViewHolder();
        			holder.groupName = (TextView) convertView.findViewById(R.id.location_group_name);
        			holder.groupCheckbox = (CheckBox) convertView.findViewById(R.id.groupCheckbox);
        			holder.groupStatus = (ImageView) convertView.findViewById(R.id.location_group_status);
        			holder.divider = convertView.findViewById(R.id.divider);
        			convertView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}
        		holder.divider.setVisibility((nxtItemViewType == 2 || nxtItemViewType == 3) ?
        				View.VISIBLE : View.GONE);
        		holder.groupName.setText(groupBizItem.name);
        		holder.groupCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						addKbToSelectKbs(isChecked, position);
					}
				});

        		// The listener is attached before setChecked. So when a recycled box changes state
        		// here, addKbToSelectKbs runs for this row with the item's own isChecked value.
        		holder.groupCheckbox.setChecked(groupBizItem.isChecked);

        		holder.groupStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandOrCollapseFoldersIfGroup(position);
                    }
                });
		        holder.groupStatus
		                .setImageResource(groupBizItem.isExpanded ? R.drawable.icon_expanded_true : R.drawable.icon_expanded_false);
		        break;
        	default:
        		break;
        	}
        	
            return convertView;
        }

        /**
         * Passing true makes the next folders-row draw rebuild its nested tree adapter. Both
         * expand and collapse use this.
         */
        public void notifyDataSetChanged(boolean isAdapterReload) {
            mIsAdapterReload = isAdapterReload;
            notifyDataSetChanged();
        }

        private void refreshData() {
            // Called only from the constructor. onEnd appends with addAll rather than replacing,
            // so the list starts from the empty mLocationData.
            WizAsyncAction.startAsyncAction(mContext, action);
        }

        WizAsyncAction.WizAction action = new WizAsyncAction.WizAction() {

            @Override
            public void onBegin(Object context) {

            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object context)
                    throws Exception {
                // The context handed to the action is the one given to startAsyncAction, which is
                // the activity passed to this adapter.
                return getData((Activity) context, WizAccountSettings.getUserId(mContext));
            }

            @Override
            public void onEnd(Object context, Object result) {
       	
                // mLocationData and the list are only touched here after work has returned the
                // full list.
                mLocationData.addAll((ArrayList<LocationListItem>) result);            			
                notifyDataSetChanged();
            }

            @Override
            public void onStatus(Object context, String text,
                    int progressCurrent, int progressTotal, Object result) {

            }

            @Override
            public void onException(Object context, Exception e) {

            }
        };

        /**
         * Does nothing for rows that are not group rows. Tapping the expanded group
         * collapses it; tapping another group moves the folders row under that group. Returns the
         * new folders-row index, or null.
         */
        public Integer expandOrCollapseFoldersIfGroup(int pos) {
            String kbGuid = getKbGuid(pos);
            if (kbGuid == null) {
                return null;
            }
            if (TextUtils.equals(kbGuid,mKbGuid)) {
                removeExpandedItemIfExist();
                return null;
            }
           
            // Example: group at 2 with folders row at 3, then tapping the group at 6 removes index
            // 3, shifting that group to 5, and inserts at 6. Tapping the group at 1 instead
            // inserts at 2.
            setGroupExpanded(pos, true);
            if (mLastPosition != null) {
                // The previous group is un-expanded before its folders row is removed, while
                // mLastPosition - 1 still points at it.
                setGroupExpanded(mLastPosition - 1, false);
                mLocationData.remove(mLastPosition.intValue());
                if (pos < mLastPosition) {
                    pos++;
                }
            } else {
                pos++;
            }
            // pos can never equal mLastPosition here, because the folders row is not a group row
            // and getKbGuid returns null for it.
            mLocationData.add(pos, new LocationListFoldersItem(kbGuid));
            mLastPosition = pos;
            mKbGuid = kbGuid;
            notifyDataSetChanged(true);
            return mLastPosition;
        }

        private void removeExpandedItemIfExist() {
            // Reached only when mKbGuid matched a non-null guid, so mLastPosition is set. Removing
            // the folders row first does not shift the group above it.
            mLocationData.remove(mLastPosition.intValue());
            setGroupExpanded(mLastPosition - 1, false);

            mLastPosition = null;
            mKbGuid = null;
            notifyDataSetChanged(true);
        }

        /**
         * Only group rows, both plain and checkbox kinds, yield a guid. The id is trimmed, so an
         * id of spaces becomes empty and selects the location tree.
         */
        public String getKbGuid(int position) {
            LocationListItem item = mLocationData.get(position);
            if (item instanceof LocationListGroupItem || item instanceof GroupListBizItem) {
                return item.id.trim();
            }
            return null;
        }

        /**
         * Callers pass only group-row positions. Any other row type would fail the cast in the
         * else branch.
         */
        private void setGroupExpanded(int pos, boolean expanded) {
            LocationListItem item = mLocationData.get(pos);
            if (item instanceof GroupListBizItem) {
                ((GroupListBizItem) item).isExpanded = expanded;
            } else {
                ((LocationListGroupItem) item).isExpanded = expanded;
            }
        }

        @Override
        public void onDataLoaded(Adapter adapter, Object data,
                boolean isFirstLoad) {

        }

        @Override
        public WizDatabase getDb() {
            // Built from mKbGuid, so it follows whichever group is currently expanded.
            return WizDatabase.getDb(mContext, mUserId, mKbGuid);
        }
    }

    /**
     * Shared by getData's consumer, the adapter and the subclasses. Indices in it are what
     * mLastPosition and the captured listener positions refer to.
     */
    protected ArrayList<LocationListItem> mLocationData = new ArrayList<LocationListItem>();
    private LocationAdapter mLocationAdapter;
    private static class LocationListCategoryItem extends LocationListItem {

        public LocationListCategoryItem(String name) {
            super(name, "");
        }
    }

    private static class LocationListBizItem extends LocationListItem {

        public LocationListBizItem(String name) {
            super(name, "");
        }
    }
    
    private static class UserListBizItem extends LocationListItem {
    	
    	public UserListBizItem(String bizName) {
    		super(bizName, "");
    	}
    }
    
    /**
     * Group row with a checkbox. isExpanded mirrors LocationListGroupItem so setGroupExpanded and
     * the expand icon work on both kinds.
     */
    private static class GroupListBizItem extends LocationListItem {

    	public boolean isExpanded;
    	public boolean isChecked;

        public GroupListBizItem(String name, String id, boolean isChecked) {
            super(name, id);
            this.isChecked = isChecked;
        }
    }
    
    private static class LocationListGroupItem extends LocationListItem {

        public boolean isExpanded;

        public LocationListGroupItem(String name, String id) {
            super(name, id);
        }
    }

    protected static class LocationListFolderItem extends LocationListItem {

        public LocationListFolderItem(String name, String id) {
            super(name, id);
        }
    }

    /**
     * Updates the row's checked flag and mSelectedKbs for the group at position. It assumes that
     * position holds a GroupListBizItem.
     */
    private void addKbToSelectKbs(boolean isChecked, int position) {
    	
    	((GroupListBizItem)mLocationData.get(position)).isChecked = isChecked;
    	GroupListBizItem groupListBizItem = (GroupListBizItem)mLocationData.get(position);
    	groupListBizItem.isChecked = isChecked;
    	if (isChecked) {
    		// An existing entry is kept as is. Only a missing guid gets the ["all"] list.
    		if (mSelectedKbs.get(groupListBizItem.id) == null) {
    			ArrayList<String>list = new ArrayList<String>();
    			list.add("all");
    			mSelectedKbs.put(groupListBizItem.id, list);
    		}
    	}
    	else{
    		// Unchecking drops the guid's whole entry, whatever list it held.
    		if (mSelectedKbs.get(groupListBizItem.id) != null)
    			mSelectedKbs.remove(groupListBizItem.id);
    	}
	}

    /**
     * Called first in getData, so anything added here appears at the top of the list.
     */
    protected abstract void onAddCurrentFolder(ArrayList<LocationListItem> listItems);

    protected abstract void onAddPersonalNote(ArrayList<LocationListItem> listItems, WizDatabase db);

    protected abstract void onAddAllFolder(ArrayList<LocationListItem> listItems);


    /**
     * Its result is checked with size(), so implementations should return an empty list rather
     * than null when there is no history.
     */
    protected abstract List<WizDatabase.HistoryItem> getCommonFolders(Context context, String mUserId);
}
