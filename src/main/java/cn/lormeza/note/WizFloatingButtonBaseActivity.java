/*
 * Base activity that builds and drives a floating action menu for creating notes.
 * initFloatingActionButton wires each menu button, shows or hides it from system settings, sets
 * the default-template button's icon and title, and tints the expand button by theme index. A tap
 * on a menu button collapses the menu and starts the exit fade of a white backdrop, storing the
 * tapped id as the backdrop's tag; when that fade ends, onFabButtonClick reads the tag and
 * dispatches to handleFAB or another activity. A broadcast sent through updateFloatingActionButton
 * re-runs the setup in every instance that registered in onCreate, and subclasses supply
 * handleFAB, getKbGuidForFab and finishActionModeIfNeed.
 */
package cn.lormeza.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.lormeza.custom.WizFloatingActionButton;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper.LaunchType;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.sdk.api.WizObject.WizTemplate2;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizTemplateUtil;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * The layout of a subclass must contain every view id looked up in initFloatingActionButton,
 * because each lookup is cast and used with no null check.
 */
public abstract class WizFloatingButtonBaseActivity extends WizBaseActivity implements View.OnClickListener {
    protected Handler mHandler = new Handler();
    protected FloatingActionsMenu mFloatingActionsMenu;
    /**
     * Reloaded on each initFloatingActionButton run and read later by the default-template button
     * and by long-click behaviour value 6, so it reflects the settings at the last setup.
     */
    WizTemplate2 mDefaultTemplate;
    /**
     * Shown while the menu is expanded; its tag carries the pending action id from dismissFAB to
     * the end of the exit animation.
     */
    protected View mFABWhiteBackground;
    private Animation mWhitBackgroundEnterAlphaAnim;
    protected Animation mWhitBackgroundExitAlphaAnim;

    /**
     * The same string both filters the receiver and builds the outgoing intent, so the two sides
     * only meet while they share this value.
     */
    private static final String action = "wiz.floatActionButton.action.FAB_UPDATE";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the whole setup, re-reading settings and replacing listeners and animations;
            // it assumes the menu views are already in the content view.
            initFloatingActionButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter localIntentFilter = new IntentFilter(action);
        // Paired with the unregister in onDestroy so the receiver lives exactly as long as the
        // activity.
        registerReceiver(mBroadcastReceiver, localIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering an already removed receiver throws IllegalArgumentException, so the field
        // is nulled after the first unregister to make a repeat call harmless.
        if (mBroadcastReceiver != null) {
            this.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Static so code without a reference to an instance can trigger a refresh; if no instance is
     * registered the broadcast reaches nobody and nothing changes.
     */
    public static void updateFloatingActionButton(Context context) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * May run many times, once at setup and again per broadcast, so every step sets state outright
     * rather than relying on what an earlier run left.
     */
    protected void initFloatingActionButton() {
        boolean showCreatePhotoNote = WizSystemSettings.isShowCreatePhotoNote(this);
        boolean showCreateRecordNote = WizSystemSettings.isShowCreateRecordNote(this);
        boolean showActionVoiceToText = WizSystemSettings.isShowActionVoiceToText(this);
        boolean showCreatePaintingNote = WizSystemSettings.isShowCreatePaintingNote(this);
        boolean showCreateOutlineNote = WizSystemSettings.isShowCreateOutlineNote(this);
        boolean showCreateCollaborationNote = WizSystemSettings.isShowCreateCollaborationNote(this);
        boolean showCameraForComputer = WizSystemSettings.isShowCameraForComputer(this);
        // The result is dereferenced below without a null check.
        mDefaultTemplate = WizTemplateUtil.getDefaultTemplate(this);

        WizFloatingActionButton floatingActionButtonNote = (WizFloatingActionButton) findViewById(R.id.fab_new_note);
        WizFloatingActionButton floatingActionButtonCamera = (WizFloatingActionButton) findViewById(R.id.fab_camera_for_computer);
        WizFloatingActionButton floatingActionButtonImage = (WizFloatingActionButton) findViewById(R.id.fab_finger_paint);
        WizFloatingActionButton floatingActionButtonOutline = (WizFloatingActionButton) findViewById(R.id.fab_outline);
        WizFloatingActionButton floatingActionButtonCollaboration = (WizFloatingActionButton) findViewById(R.id.fab_collaboration);
        WizFloatingActionButton floatingActionButtonRecord = (WizFloatingActionButton) findViewById(R.id.fab_record);
        WizFloatingActionButton floatingActionButtonCamera2 = (WizFloatingActionButton) findViewById(R.id.fab_take_photo);
        WizFloatingActionButton floatingActionButtonVoiceToText = (WizFloatingActionButton) findViewById(R.id.fab_voice_to_text);
        WizFloatingActionButton floatingActionButtonDefaultTemplate = (WizFloatingActionButton) findViewById(R.id.fab_new_default_template_note);

        // set default template
        int iconSize = UnitUtil.dip2px(this, 24.0F);
        // A markdown default template gets the themed markdown icon; any other template's icon
        // file is decoded and scaled to a square of 24 dp converted to pixels.
        if (mDefaultTemplate.isMarkdown()) {
            floatingActionButtonDefaultTemplate.setIcon(ResourceUtils.getDrawable(this, R.attr.fabIconMarkdown));
        } else {
            Bitmap icon = ImageUtil.getBitmap(mDefaultTemplate.getDefaultIcon(this).getAbsolutePath());
            icon = ImageUtil.resizeBitmap(icon, iconSize, iconSize);
            Drawable drawable = new BitmapDrawable(icon);
            floatingActionButtonDefaultTemplate.setIconDrawable(drawable);
        }
        floatingActionButtonDefaultTemplate.setTitle(mDefaultTemplate.name);

        // set new templates
        WizFloatingActionButton floatingActionButtonTemplates = (WizFloatingActionButton) findViewById(R.id.fab_new_templates);

        // All ten buttons share this activity's onClick, which tells them apart only by view id.
        floatingActionButtonNote.setOnClickListener(this);
        floatingActionButtonCamera.setOnClickListener(this);
        floatingActionButtonImage.setOnClickListener(this);
        floatingActionButtonOutline.setOnClickListener(this);
        floatingActionButtonCollaboration.setOnClickListener(this);
        floatingActionButtonRecord.setOnClickListener(this);
        floatingActionButtonCamera2.setOnClickListener(this);
        floatingActionButtonVoiceToText.setOnClickListener(this);
        floatingActionButtonDefaultTemplate.setOnClickListener(this);
        floatingActionButtonTemplates.setOnClickListener(this);

        // Each toggle sets both VISIBLE and GONE so a later run can bring back a button an earlier
        // run hid.
        if (!showActionVoiceToText) {
            floatingActionButtonVoiceToText.setVisibility(View.GONE);
        } else {
            floatingActionButtonVoiceToText.setVisibility(View.VISIBLE);
        }
        if (!showCameraForComputer) {
            floatingActionButtonCamera.setVisibility(View.GONE);
        } else {
            floatingActionButtonCamera.setVisibility(View.VISIBLE);
        }
        if (!showCreatePhotoNote) {
            floatingActionButtonCamera2.setVisibility(View.GONE);
        } else {
            floatingActionButtonCamera2.setVisibility(View.VISIBLE);
        }
        if (!showCreatePaintingNote) {
            floatingActionButtonImage.setVisibility(View.GONE);
        } else {
            floatingActionButtonImage.setVisibility(View.VISIBLE);
        }
        if (showCreateOutlineNote) {
            floatingActionButtonOutline.setVisibility(View.VISIBLE);
        } else {
            floatingActionButtonOutline.setVisibility(View.GONE);
        }
        if (showCreateCollaborationNote) {
            floatingActionButtonCollaboration.setVisibility(View.VISIBLE);
        } else {
            floatingActionButtonCollaboration.setVisibility(View.GONE);
        }
        if (!showCreateRecordNote) {
            floatingActionButtonRecord.setVisibility(View.GONE);
        } else {
            floatingActionButtonRecord.setVisibility(View.VISIBLE);
        }
        mFloatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.fab_multiple_actions);
        // Themes 1, 6 and 7 get their own expand-button background and others keep the layout's;
        // for 6 and 7 the "on" image set here is swapped to "off" as the backdrop fades in and
        // back to "on" as it fades out.
        final int themeIndex = WizSystemSettings.getThemeIndex(this);
        if (themeIndex == 1) {
            mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_universe);
        } else if (themeIndex == 6) {
            mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_autumn_on);
        } else if (themeIndex == 7) {
            mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_spring_on);
        }

        mFABWhiteBackground = findViewById(R.id.fab_white_background);
        mWhitBackgroundEnterAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_enter_fab_white_background);
        mWhitBackgroundExitAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit_fab_white_background);

        // Dismissing with -1 matches no case in onFabButtonClick, so tapping the backdrop only
        // closes the menu.
        mFABWhiteBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFAB();
            }
        });

        mWhitBackgroundEnterAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (themeIndex == 6) {
                    mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_autumn_off);
                } else if (themeIndex == 7) {
                    mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_spring_off);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        mWhitBackgroundExitAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (themeIndex == 6) {
                    mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_autumn_on);
                } else if (themeIndex == 7) {
                    mFloatingActionsMenu.findViewById(R.id.fab_expand_menu_button).setBackgroundResource(R.drawable.fab_button_spring_on);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The launch waits for the fade to finish, so the backdrop is hidden first and
                // then the id left by dismissFAB is dispatched; dismissFAB always sets an int tag
                // before starting this animation, which makes the cast hold.
                mFABWhiteBackground.setVisibility(View.GONE);
                onFabButtonClick((Integer) mFABWhiteBackground.getTag());
            }
        });

        // Expanding ends any action mode, then shows the backdrop and fades it in; a collapse from
        // the menu itself goes through dismissFAB(-1) and launches nothing.
        mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                finishActionModeIfNeed();
                mFABWhiteBackground.setVisibility(View.VISIBLE);
                mFABWhiteBackground.startAnimation(mWhitBackgroundEnterAlphaAnim);
            }

            @Override
            public void onMenuCollapsed() {
                dismissFAB();
            }
        });

        // Attached last, after mFloatingActionsMenu and mFABWhiteBackground are assigned, because
        // the listener uses both.
        setFloatingAddButtonLongClickListener();
    }

    /**
     * The returned value is not used by this class.
     */
    protected abstract boolean finishActionModeIfNeed();

    /**
     * Finds the first AddFloatingActionButton among the menu's direct children and stops there, so
     * at most one long-click listener is added per run.
     */
    private void setFloatingAddButtonLongClickListener() {
        int count = mFloatingActionsMenu.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mFloatingActionsMenu.getChildAt(i);
            if (v instanceof AddFloatingActionButton) {
                View.OnLongClickListener listener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The stored behaviour value (0 to 6) is mapped to an action by the
                        // numeric cases of onFabButtonClick, and the action runs at once rather
                        // than after a fade.
                        int id = WizSystemSettings.getLongClickFloatingBehavier(mActivity);
                        mFABWhiteBackground.setVisibility(View.GONE);
                        onFabButtonClick(id);
                        // If the menu was expanded, collapsing it can report back through
                        // onMenuCollapsed and call dismissFAB(-1); the -1 tag makes that fade
                        // launch nothing, so the action is not run twice.
                        mFloatingActionsMenu.collapse();
                        // Returning true consumes the long press so the ordinary click on the same
                        // button does not follow it.
                        return true;
                    }
                };
                v.setOnLongClickListener(listener);
                break;
            }
        }
    }

    /**
     * -1 is a no-action id: no case in onFabButtonClick matches it.
     */
    protected void dismissFAB() {
        dismissFAB(-1);
    }

    private void dismissFAB(int viewId) {
        // collapse runs before setTag so that, if collapsing calls back into dismissFAB(-1), the
        // id stored afterwards overwrites the -1 and the tapped action still runs.
        mFloatingActionsMenu.collapse();
        mFABWhiteBackground.setTag(viewId);
        mFABWhiteBackground.startAnimation(mWhitBackgroundExitAlphaAnim);
    }

    protected boolean isFloatingActionMenuExpanded() {
        return mFloatingActionsMenu.isExpanded();
    }

    // viewId is either a button's view id or a long-click behaviour value (0-6)
    private void onFabButtonClick(int viewId) {
        // Button ids and long-click behaviour values share one switch; any value matching no case,
        // such as -1, does nothing.
        switch (viewId) {
            case R.id.fab_new_note:
                handleFAB(LaunchType.Text, null);
                break;
            case R.id.fab_camera_for_computer:
                CameraForComputerActivity.start(this);
                break;
            case R.id.fab_new_templates:
                // The chooser's result comes back through onActivityResult under
                // ChooseTemplateActivity.ACTIVITY_ID.
                ChooseTemplateActivity.start(this, getKbGuidForFab());
                break;
            case R.id.fab_finger_paint:
                handleFAB(LaunchType.Paint, null);
                break;
            case R.id.fab_outline:
                handleFAB(LaunchType.Outline, null);
                break;
            case R.id.fab_collaboration:
                handleFAB(LaunchType.Collaboration, null);
                break;
            case R.id.fab_record:
                handleFAB(LaunchType.Audio, null);
                break;
            case R.id.fab_take_photo:
                handleFAB(LaunchType.Camera, null);
                break;
            case R.id.fab_voice_to_text:
                handleFAB(LaunchType.VoiceToText, null);
                break;
            case R.id.fab_new_default_template_note:
                onDefaultTemplateClick();
                break;
            case 0:
                handleFAB(LaunchType.Text, null);
                break;
            case 1:
                handleFAB(LaunchType.Camera, null);
                break;
            case 2:
                handleFAB(LaunchType.Audio, null);
                break;
            case 3:
                handleFAB(LaunchType.VoiceToText, null);
                break;
            case 4:
                handleFAB(LaunchType.Paint, null);
                break;
            case 5:
                CameraForComputerActivity.start(this);
                break;
            case 6:
                onDefaultTemplateClick();
                break;
        }
    }

    /**
     * Uses the template cached at the last setup run, not a fresh read of settings.
     */
    private void onDefaultTemplateClick() {
        handleTemplateNewNote(mDefaultTemplate);
    }

    /**
     * Calls in this class pass exactly one non-null argument: a launch type with a null template,
     * or a null type with a non-markdown template.
     */
    protected abstract void handleFAB(LaunchType type, WizTemplate2 template);

    protected abstract String getKbGuidForFab();

    @Override
    public void onClick(View v) {
        dismissFAB(v.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to the template chooser is handled, and its intent is read
        // without a null check.
        if (requestCode == ChooseTemplateActivity.ACTIVITY_ID) {
            if (resultCode == RESULT_OK) {
                WizTemplate2 t = (WizTemplate2) data.getSerializableExtra("template");
                handleTemplateNewNote(t);
            }
        }
        // The superclass still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleTemplateNewNote(WizTemplate2 t) {
        // A null template from the chooser is ignored; a markdown one launches by type alone, and
        // any other is passed on as the template.
        if (t == null) {
            return;
        }
        if (t.isMarkdown()) {
            handleFAB(LaunchType.Markdown, null);
        } else {
            handleFAB(null, t);
        }
    }
}
