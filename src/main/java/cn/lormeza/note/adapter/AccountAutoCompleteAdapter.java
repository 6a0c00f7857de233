/*
 * Keeps two lists: mUserIds, all the ids, and mShownUserIds, the ids the last filter run matched,
 * which getCount, getItem and getView read. The Filter builds a new match list on its background
 * thread and swaps it in on the main thread in publishResults. A delete removes the id from the
 * stored accounts and from both lists, then notifies the listener.
 */
package cn.lormeza.note.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizAccountSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the user id field of the login screens: the ids of the accounts stored on the
 * device that start with the typed text. With a DeleteListener each row also has a delete button
 * that forgets the stored account.
 */
public class AccountAutoCompleteAdapter extends BaseAdapter implements Filterable {

    public interface DeleteListener {
        void onDeleteUser();
    }

    private final Activity mActivity;
    /**
     * The caller's own list, not copied, so a delete here also removes the id from the caller's
     * list.
     */
    private final List<String> mUserIds;
    private final DeleteListener mDeleteListener;
    /**
     * Replaced wholesale by each filter result, never edited in place except by deleteUser.
     */
    private List<String> mShownUserIds;
    private Filter mFilter;

    public AccountAutoCompleteAdapter(Activity activity, List<String> userIds) {
        this(activity, userIds, null);
    }

    public AccountAutoCompleteAdapter(Activity activity, List<String> userIds, DeleteListener deleteListener) {
        mActivity = activity;
        mUserIds = userIds;
        mDeleteListener = deleteListener;
        // Starts as a copy of all ids, so every id shows before the first filter run.
        mShownUserIds = new ArrayList<String>(userIds);
    }

    @Override
    public int getCount() {
        return mShownUserIds.size();
    }

    @Override
    public String getItem(int position) {
        return mShownUserIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across filter runs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_account_auto_complete, parent, false);
        }
        // Captured by the click listener; a recycled view gets a fresh listener on each bind, so
        // the button always deletes the id it currently shows.
        final String userId = getItem(position);
        TextView userIdView = (TextView) view.findViewById(R.id.account_auto_complete_user_id);
        userIdView.setText(userId);
        View deleteView = view.findViewById(R.id.account_auto_complete_delete);
        // Without a listener the button is hidden, so deleteUser never runs with a null listener.
        if (mDeleteListener == null) {
            deleteView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteUser(userId);
                }
            });
        }
        return view;
    }

    private void deleteUser(String userId) {
        WizAccountSettings.removeAccount(mActivity, userId);
        // List.remove(Object) drops only the first equal entry, so a duplicated id leaves a copy
        // behind.
        mUserIds.remove(userId);
        mShownUserIds.remove(userId);
        notifyDataSetChanged();
        mDeleteListener.onDeleteUser();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Case is ignored under a fixed English locale. A null constraint becomes "",
                    // which every id starts with, so all ids match. Typing "Al" matches "alice"
                    // and "ALEX" but not "sal".
                    String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ENGLISH);
                    List<String> matched = new ArrayList<String>();
                    // Iterates a copy, so a delete on the main thread cannot change the list in
                    // the middle of this loop.
                    for (String userId : new ArrayList<String>(mUserIds)) {
                        if (userId.toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                            matched.add(userId);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matched;
                    results.count = matched.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The new list is set before notifying, so the view reads the matches. An
                    // empty result invalidates the data set rather than reporting a change.
                    mShownUserIds = (List<String>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        // Created once and reused by every later getFilter call.
        return mFilter;
    }
}
