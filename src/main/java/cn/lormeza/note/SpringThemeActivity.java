/*
 * Shows a choice dialog for the Spring theme. One button stores theme index 7 and closes the
 * dialog, and the other just closes it. In onDestroy, if index 7 is the stored theme, all
 * activities are recreated so the theme takes effect.
 */
package cn.lormeza.note;

import android.os.Bundle;
import android.view.View;

import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.settings.WizSystemSettings;

/**
 * Spring 主题 Activity。
 */
public class SpringThemeActivity extends WizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithoutBaseLayout(R.layout.dialog_spring_theme);

        // 应用 Spring 主题
        findViewById(R.id.useSpring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WizSystemSettings.setThemeIndex(SpringThemeActivity.this, 7);
                finish();
            }
        });

        // 不应用 Spring 主题
        findViewById(R.id.ignoreSpring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The check reads the stored setting, not which button was pressed. Closing with the
        // ignore button therefore also recreates the activities if index 7 was already set.
        super.onDestroy();

        // 当主题变为 Spring 的时候重新设置 Activity 主题
        if (WizSystemSettings.getThemeIndex(WizSDK.getApplicationContext()) == 7) {
            WizApplication.recreateActivities();
        }
    }

}
