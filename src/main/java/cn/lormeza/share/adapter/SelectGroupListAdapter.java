/*
 * Feeds an expandable list with one header row per name in the given list and, under each header,
 * the WizKb entries the map holds for that name, each drawn by its name field. Header rows and
 * child rows both go through one helper that reuses or inflates a stock Android layout and writes
 * a single line of text.
 */
package cn.lormeza.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import cn.lormeza.sdk.api.WizObject.WizKb;

/**
 * Groups (children) under their team name (group headers) for SelectGroupActivity.
 */
public class SelectGroupListAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Header order comes from this list, and each entry must be a key of mGroups, or the child
     * lookups below fail with a NullPointerException.
     */
    private final ArrayList<String> mBizList;
    /**
     * Both collections are stored as passed in, not copied, so the caller's later edits show up
     * only after the list is told to redraw.
     */
    private final HashMap<String, ArrayList<WizKb>> mGroups;

    public SelectGroupListAdapter(Context context, ArrayList<String> bizList, HashMap<String, ArrayList<WizKb>> groups) {
        mContext = context;
        mBizList = bizList;
        mGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return mBizList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(mBizList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mBizList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(mBizList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: the same id can name a
        // different row after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private View text(View convertView, ViewGroup parent, int layout, CharSequence text) {
        // A recycled row is reused as it is, so both layouts passed in must hold a TextView with
        // id text1, which both stock layouts used here do.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, mBizList.get(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_list_item_1, ((WizKb) getChild(groupPosition, childPosition)).name);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
