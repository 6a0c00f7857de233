/*
 * Dialog without a title that hosts a CustomColorPickerBoard and passes the board's chosen color
 * to its own listener.
 */
package cn.lormeza.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.lormeza.custom.R;
import cn.lormeza.custom.color_picker.CustomColorPickerBoard;

public class CustomColorPickerDialog extends Dialog {
    private OnColorChangedListener mListener;
    private int mInitialColor;

    public CustomColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context, R.style.style_dialog_no_title);
        mListener = listener;
        mInitialColor=initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, after the constructor has stored the listener and initial color; any
        // pick, OK or clear, forwards the color and then dismisses the dialog, even when no
        // listener is set.
        CustomColorPickerBoard colorPicker=new CustomColorPickerBoard(getContext(), new CustomColorPickerBoard.OnSelectColorListener() {
            @Override
            public void onColor(int color) {
                if (mListener!=null){
                    mListener.colorChanged(color);
                }
                dismiss();
            }
        },mInitialColor);
        this.setContentView(colorPicker);
    }

    public interface OnColorChangedListener{
        public void colorChanged(int color);
    }
}
