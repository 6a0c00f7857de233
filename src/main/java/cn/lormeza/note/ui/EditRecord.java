/*
 * Drives voice recording from the editor through RecordService. A start request, from the launch
 * intent or a start button, builds a timestamped mp3 path and starts and binds the service. The
 * connection callback then begins recording and shows the audio bar with a running timer. Stopping
 * ends the recording, unbinds and stops the service, saves the file as an attachment of the
 * current document, adds attachment shortcuts and deletes the local file. The file path and timer
 * base survive recreation through the saved-state bundle, and onInitial rebinds while the service
 * still reports a recording.
 */
package cn.lormeza.note.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.service.RecordService;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.RecordUtil;
import cn.lormeza.sdk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

class EditRecord
        extends EditBase {
    /**
     * Set by start and by state restore; stop returns early without saving when it is null.
     */
    private File recordFile;
    /**
     * Elapsed-realtime base for the chronometer, where -1 means no timer has begun; keeping it
     * across rebinds lets the timer continue from the first start instead of restarting at zero.
     */
    private long chronometerBase = -1;


    private ServiceConnection mRecordServiceConnection;
    private RecordService.RecordServiceHelper mRecordServiceHelper;

    public EditRecord(EditViewInterface editViewInterface) {
        super(editViewInterface);
    }

    @Override
    public void onInitial() {
        LaunchEditDocumentHelper.LaunchType launchType = getLaunchType();

        // The consumed extra marks the launch intent as handled, so a later onInitial with the
        // same intent does not start a second recording.
        if (launchType != null &&
                !getActivity().getIntent().getBooleanExtra("consumed", false)) {

            if (launchType == LaunchEditDocumentHelper.LaunchType.Audio) {
                startWithCheckPermission();
                getActivity().getIntent().putExtra("consumed", true);
            }
        }
        // Independent of consumed: if a recording is still running from an earlier editor, binding
        // again restores the audio bar and timer.
        if (launchType != null && RecordService.isRecordRunning()) {
            resume();
        }
    }

    public void startWithCheckPermission() {
        // The action is given only as the string "start", so renaming the private start method
        // needs this string changed too.
        PermissionUtil.executeWithCheckRecord(getActivity(), this, EditRecord.class, "start", null);
    }

    private void stop() {
        // Has no effect when no recording is running, so a repeated stop tap does nothing.
        if (RecordService.isRecordRunning()) {
            mRecordServiceHelper.stopRecord();
            unbindService();
            stopService();
            // Without a file path the service is still stopped, but the UI is left as it is and
            // nothing is saved.
            if (recordFile == null)
                return;
            if (isMarkdown()) {
                Chronometer timer = (Chronometer) findViewById(R.id.audio_timer_markdown);
                timer.stop();
                findViewById(R.id.audio_start_markdown).setVisibility(View.VISIBLE);
                findViewById(R.id.editBottomAudioBarMarkdown).setVisibility(View.GONE);
            } else {
                Chronometer timer = (Chronometer) findViewById(R.id.audio_timer);
                timer.stop();
                findViewById(R.id.audio_start).setVisibility(View.VISIBLE);
                findViewById(R.id.editBottomAudioBar).setVisibility(View.GONE);
            }
            try {
                // The attachment is built from the file and the current document guid and stored
                // in the database from the file path. It is then passed on as a one-element list
                // under the attaches extra, the same shape that EditShareIntent uses.
                final WizObject.WizAttachment attachment = WizObject.WizAttachment.generateByFile(recordFile, getDocument().guid);
                getDb().saveAttachment(attachment, recordFile.getAbsolutePath());
                ArrayList<WizObject.WizAttachment> attaches = new ArrayList<WizObject.WizAttachment>() {
                    {
                        add(attachment);
                    }
                };

                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("attaches", attaches);
                getListenerHelper().addAttachmentsShortcuts(intent);

                // Deleted only after saveAttachment returned; on any exception the file stays on
                // disk and a save-failed toast is shown instead.
                FileUtils.deleteQuietly(recordFile);
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast(getActivity(), R.string.tip_sava_failed);
            }
            // Reset whether or not saving succeeded, so the next recording's timer starts from
            // zero.
            chronometerBase = -1;
            ToastUtil.showShortToast(getActivity(), R.string.voice_record_stop);
        }
    }

    private void start() {
        if (RecordService.isRecordRunning()) {
            ToastUtil.showShortToast(getActivity(), R.string.prompt_is_recording_now);
        } else {
            File dir = WizStorageManager.getEditRecordDir(getActivity());
            // Named by the current milliseconds; for example, a start at millis 1000 gives
            // 1000.mp3 in the edit record directory.
            String fileName = System.currentTimeMillis() + ".mp3";
            recordFile = new File(dir, fileName);
            // Started before binding, so the service outlives the binding; onDestroy only unbinds
            // it.
            startService();
            bindService();
            ToastUtil.showShortToast(getActivity(), R.string.voice_record_start);
        }
    }

    private void resume() {
        bindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unbinds, so a running recording keeps going and onInitial picks it up again through
        // resume.
        unbindService();
    }

    private void startService() {
        RecordService.start(getActivity());
    }

    private void stopService() {
        RecordService.stop(getActivity());
    }

    private void unbindService() {
        RecordService.unbind(getActivity(), mRecordServiceConnection);
    }

    private void bindService() {
        mRecordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Disconnection is only logged, with a new exception so the call stack is
                // recorded; the helper reference is kept.
                Logger.printExceptionToFile(new Exception());
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast directly, so RecordService must hand back a
                // RecordServiceHelper when bound.
                mRecordServiceHelper = (RecordService.RecordServiceHelper) service;
                // Called on every connection, including the rebind from resume.
                mRecordServiceHelper.startRecord(recordFile, new RecordUtil.OnVolumeListener() {
                    @Override
                    public void onVolumeChanged(int maxAmplitude, int progress) {
                    }
                });
                // If the service reports no recording after startRecord, the audio bar stays
                // hidden and the timer is not started.
                if (!RecordService.isRecordRunning()) {
                    return;
                }
                if(isMarkdown()) {
                    findViewById(R.id.editBottomAudioBarMarkdown).setVisibility(View.VISIBLE);
                    findViewById(R.id.audio_start_markdown).setVisibility(View.GONE);

                    Chronometer timer = (Chronometer) findViewById(R.id.audio_timer_markdown);
                    // Only the first connection sets the base; a restored or earlier base is kept,
                    // so elapsed time counts from the original start.
                    if (chronometerBase == -1) {
                        chronometerBase = SystemClock.elapsedRealtime();
                    }
                    timer.setBase(chronometerBase);
                    timer.start();
                }
                else{
                    findViewById(R.id.editBottomAudioBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.audio_start).setVisibility(View.GONE);

                    Chronometer timer = (Chronometer) findViewById(R.id.audio_timer);
                    if (chronometerBase == -1) {
                        chronometerBase = SystemClock.elapsedRealtime();
                    }
                    timer.setBase(chronometerBase);
                    timer.start();
                }
            }
        };

        RecordService.bind(getActivity(), mRecordServiceConnection);
    }

    @Override
    public void onViewClick(View v) {
        // Tapping the timer also stops recording, in both the normal and the markdown layouts.
        switch (v.getId()) {
            case R.id.audio_start:
            case R.id.audio_start_markdown:
                startWithCheckPermission();
                break;

            case R.id.audio_timer:
            case R.id.audio_timer_markdown:
            case R.id.audio_stop:
            case R.id.audio_stop_markdown:
                stop();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no recording path exists, so a later restore leaves both fields
        // untouched.
        if (recordFile != null) {
            outState.putString("recordFilePath", recordFile.getAbsolutePath());
            outState.putLong("chronometerBase", chronometerBase);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        String path = state.getString("recordFilePath");
        if (!TextUtils.isEmpty(path)) {
            recordFile = new File(path);
        }
        // A base already held in memory wins over the saved one; the saved value only fills in the
        // -1 case.
        if (chronometerBase == -1) {
            chronometerBase = state.getLong("chronometerBase", -1);
        }
    }
}
