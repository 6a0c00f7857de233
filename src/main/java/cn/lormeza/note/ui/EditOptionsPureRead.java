/*
 * Manages pure reading mode for clipped notes shown in view mode, driving the web reader through
 * JavaScript and mirroring the state in a menu icon. The constructor derives the starting state
 * from the auto pure read setting, then may show a one-time tip offering to turn that setting on.
 * isPureRead is the single flag that startPureRead, stopPureRead and the menu icon all read.
 * initOptions depends on the menu stored by onCreateOptionsMenu.
 */
package cn.lormeza.note.ui;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class EditOptionsPureRead extends EditBase {
    private Menu menu;
    /**
     * Starts true only when the note is viewed, is a clip and auto pure read is on; afterwards
     * only startPureRead and stopPureRead change it.
     */
    private boolean isPureRead;

    public EditOptionsPureRead(EditViewInterface evi) {
        super(evi);

        isPureRead = isView() && isClipNote() && isAutoPureRead();
        showTip();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        initOptions();
    }

    private void initOptions() {
        MenuItem item = menu.findItem(R.id.view_note_action_pure);
        // The button appears only for clipped notes, and its icon follows isPureRead.
        item.setVisible(isClipNote());
        item.setIcon(isPureRead() ? R.drawable.ic_pure_on : R.drawable.ic_pure_off);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_note_action_pure) {
            switchPureRead();
        }
    }

    private void showTip() {
        // There is nothing to offer when pure read is already on, the note is not a clip, or the
        // note is not in view mode.
        if (isPureRead()) {
            return;
        }

        if (!isClipNote()) {
            return;
        }

        if (!isView()) {
            return;
        }

        // The tip is marked as shown before the dialog opens, so it appears once whichever button
        // is pressed. The viewport is configured only on later openings, after the tip has been
        // seen.
        boolean isShown = WizSystemSettings.hasShowAutoPureReadingTip(getActivity());
        if (isShown) {
            initAutoAdaptsScreen();
        } else {
            WizSystemSettings.setHasShowAutoPureReadingTip(getActivity());
            WizDialogHelper.showTwoBtnDialog(getActivity(), R.string.app_name, R.string.auto_pure_reading_message,
                    R.string.cancel, new WizDialogHelper.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, R.string.auto_switch_on, new WizDialogHelper.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            WizSystemSettings.setPureReadOn(getActivity(), true);
                            startPureRead();
                        }
                    });
        }
    }

    private void initAutoAdaptsScreen() {
        boolean isAutoAdaptsScreen = WizSystemSettings.isAutoAdaptsScreen(getActivity());
        boolean isClipNote = isClipNote();

        WebSettings settings = getWebView().getSettings();
        // A wide viewport with overview mode fits the page to the screen. Both are switched off
        // unless the note is a clip and auto adapt is enabled.
        if (isClipNote && isAutoAdaptsScreen) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }
    }

    public boolean isPureRead() {
        return isPureRead;
    }

    public boolean isAutoPureRead() {
        return WizSystemSettings.isPureReadOn(getActivity());
    }

    public void startPureRead() {
        isPureRead = true;
        // The flag is set before the script runs and the icon is refreshed afterwards, so the menu
        // matches the new state.
        exeJsMethod("WizReader.pureRead.on({needContentExtraction: true});");
        initOptions();
    }

    public void stopPureRead() {
        isPureRead = false;
        exeJsMethod("WizReader.pureRead.off();");
        initOptions();
    }

    public void switchPureRead() {
        if (isPureRead()) {
            stopPureRead();
        } else {
            startPureRead();
        }
    }
}
