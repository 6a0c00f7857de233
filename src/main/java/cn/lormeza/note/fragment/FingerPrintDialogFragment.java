/*
 * Dialog with a Cancel button and a second button, shown by a host activity. The host must
 * implement OnFingerPrintAuthListener, which onAttach takes as the listener. Cancel dismisses the
 * dialog and then calls onCancel. The second button only dismisses it.
 */
package cn.lormeza.note.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.lormeza.note.R;

public class FingerPrintDialogFragment extends DialogFragment {

    private OnFingerPrintAuthListener mFingerListener;

    public interface OnFingerPrintAuthListener {
        public void onCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface causes a ClassCastException here.
        mFingerListener = (OnFingerPrintAuthListener) activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is kept across configuration changes, and onAttach rebinds the listener to
        // the new activity.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.app_name);
        // Taps outside do not close the dialog, so it closes through its buttons.
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_finger, container, false);

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                mFingerListener.onCancel();
            }
        });

        Button userPasswordButton = (Button) v.findViewById(R.id.second_dialog_button);
        userPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without notifying the listener, unlike Cancel.
                getDialog().dismiss();
            }
        });

        return v;
    }
}
