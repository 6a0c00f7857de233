package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminders of one note: those the user receives, then those the user set for others. A tap
 * edits a reminder; the menu adds one.
 */
public class DocumentRemindActivity extends BaseRemindActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, WizObject.WizDocument document, String kbGuid) {
        activity.startActivityForResult(getIntent(activity, document, kbGuid), ACTIVITY_ID);
    }

    public static void startForResult(Fragment fragment, WizObject.WizDocument document, String kbGuid) {
        fragment.startActivityForResult(getIntent(fragment.getActivity(), document, kbGuid), ACTIVITY_ID);
    }

    private static Intent getIntent(Context context, WizObject.WizDocument document, String kbGuid) {
        Intent intent = new Intent(context, DocumentRemindActivity.class);
        intent.putExtra("document", document);
        intent.putExtra("kbGuid", kbGuid);
        return intent;
    }

    private WizObject.WizDocument getDocument() {
        return getIntent().getParcelableExtra("document");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_remind);
        init();
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.document_remind_list);
    }

    /**
     * A reminder the user both set and receives is listed once, under the received ones.
     */
    @Override
    protected List<WizObject.WizRemind> getRemind() throws Exception {
        String docGuid = getDocument().guid;
        List<WizObject.WizRemind> remindList = new ArrayList<>();
        List<WizObject.WizRemind> received = mRemindHelper.getReceivedDocReminds(docGuid);
        List<WizObject.WizRemind> created = new ArrayList<>();
        for (WizObject.WizRemind remind : mRemindHelper.getCreatedDocReminds(docGuid)) {
            if (!remind.isReceiver) {
                created.add(remind);
            }
        }
        if (!WizMisc.isEmptyArray(received)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.remind_my_reminders, 0));
            remindList.addAll(received);
        }
        if (!WizMisc.isEmptyArray(created)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.remind_i_assign_others, 0));
            remindList.addAll(created);
        }
        return remindList;
    }

    @Override
    protected void setActionBarTitle() {
        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle(R.string.remind_note_reminders);
        }
    }

    /**
     * All rows belong to the same note, so the second layout shows the time and the repeat
     * instead of the note title.
     */
    @Override
    protected void setItemData(RemindListAdapter.RemindHolder holder, int color, WizObject.WizRemind remind) {
        holder.contentLayout.setVisibility(View.GONE);
        holder.contentLayoutSecond.setVisibility(View.VISIBLE);
        holder.titleSecond.setText(remind.getRemindTimeStr());
        holder.titleSecond.setTextColor(color);
        holder.repeatSecond.setText(remind.getRepeatStr());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.remind_add_reminders, Menu.NONE, R.string.remind_add_reminders)
                .setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.remind_add_reminders) {
            AddRemindActivity.startForAdd(this, getDocument(), getIntent().getStringExtra("kbGuid"),
                    WizAccountSettings.getUserId(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
