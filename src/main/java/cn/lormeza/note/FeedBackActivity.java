package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.adapter.FeedBackRecAdapter;

import java.util.Arrays;

/**
 * Feedback and help: the user guide, sending feedback, sending the log and the debug-log switch.
 * FeedBackRecAdapter carries out each row.
 */
public class FeedBackActivity extends WizBaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FeedBackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback_and_help);
        RecyclerView list = (RecyclerView) findViewById(R.id.feedback_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new FeedBackRecAdapter(Arrays.asList(R.string.feedback_user_guide,
                R.string.send_feedback_title, R.string.activity_log, R.string.enable_debug), this));
    }
}
