/*
 * Shows the guide screens for an existing user, using the OLD_USER rule and right-to-left slide
 * animations. When the guide hands off, the turn2NewActivity callback opens the account home
 * screen through ActivityHelper.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lormeza.note.guide.UserGuideBase;
import cn.lormeza.note.guide.UserGuideEnterActivity;
import cn.lormeza.note.sdk.ActivityHelper;

public class ExistingUserGuideActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ExistingUserGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserGuideEnterActivity.setGuideUI(this, new UserGuideEnterActivity.Turn2NewActivitySetting() {
            @Override
            public void turn2NewActivity() {
                // The callback receives this activity as context when it opens account home.
                ActivityHelper.startAccountHomeActivity(ExistingUserGuideActivity.this);
            }
        }, UserGuideBase.GuideRule.OLD_USER, R.anim.slide_from_right_to_center,
                R.anim.slide_from_center_to_left);
    }
}
