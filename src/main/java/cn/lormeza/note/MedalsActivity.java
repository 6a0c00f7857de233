package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The medals of the account, group by group: each medal in colour once the user has it, in grey
 * before. WizMedalUtil loads the catalogue, the user's medals and their images.
 */
public class MedalsActivity extends WizBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /** WizMedalGroup header rows, each followed by its WizMedal2 rows. */
    private final List<Object> mRows = new ArrayList<>();
    private MedalsAdapter mAdapter;

    public static void startForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, MedalsActivity.class), ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medals);
        setTitle(R.string.medals_title);
        mAdapter = new MedalsAdapter();
        ((ListView) findViewById(R.id.medals_list)).setAdapter(mAdapter);
        WizLoading.showLoading(this, R.string.prompt_processing);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, List<Object>>() {
            @Override
            public List<Object> work(WizAsyncAction.WizAsyncActionThread<Object, List<Object>> thread, Object params) {
                WizMedalUtil.initMedals(MedalsActivity.this);
                List<Object> rows = new ArrayList<>();
                for (WizObject.WizMedalGroup group : WizMedalUtil.getMedalGroups()) {
                    rows.add(group);
                    for (Long id : group.medalsId) {
                        WizObject.WizMedal2 medal = WizMedalUtil.getMedals().get(id);
                        if (medal != null) {
                            rows.add(medal);
                        }
                    }
                }
                return rows;
            }

            @Override
            public void onEnd(Object params, List<Object> rows) {
                WizLoading.dismissLoading();
                mRows.clear();
                mRows.addAll(rows);
                mAdapter.notifyDataSetChanged();
                findViewById(R.id.medals_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onException(Object params, Exception e) {
                WizLoading.dismissLoading();
                findViewById(R.id.medals_empty).setVisibility(View.VISIBLE);
            }
        });
    }

    private class MedalsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_medal, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.medal_icon);
            TextView title = (TextView) convertView.findViewById(R.id.medal_title);
            TextView description = (TextView) convertView.findViewById(R.id.medal_description);
            Object row = mRows.get(position);
            if (row instanceof WizObject.WizMedalGroup) {
                icon.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                title.setText(((WizObject.WizMedalGroup) row).groupTitle);
                return convertView;
            }
            WizObject.WizMedal2 medal = (WizObject.WizMedal2) row;
            File image = medal.got ? medal.getColorImage(MedalsActivity.this) : medal.getGrayImage(MedalsActivity.this);
            icon.setVisibility(View.VISIBLE);
            // An image that could not be downloaded leaves the icon empty.
            icon.setImageBitmap(image.exists() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null);
            title.setText(medal.title);
            description.setVisibility(View.VISIBLE);
            description.setText(medal.description);
            return convertView;
        }
    }
}
