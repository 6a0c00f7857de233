/*
 * Dialog without a title showing six color swatches. A click on one looks up that swatch's view id
 * in a static id-to-color table, sends the color to the listener and closes the dialog. onCreate
 * attaches the dialog itself as the click handler for every swatch.
 */
package cn.lormeza.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.lormeza.custom.R;

import java.util.HashMap;
import java.util.Map;

public class SimpleColorPickerDialog extends Dialog implements View.OnClickListener {
    private OnColorChangedListener mListener;
    public static final int DEFAULT_FONT_COLOR=0xffffffff;
    /**
     * Static, so the table is filled once when the class loads and all instances share it; values
     * are ARGB ints with full alpha.
     */
    private static Map<Integer,Integer> mColorMap=new HashMap<>();

    static {
        mColorMap.put(R.id.color_picker_black,0xffffffff);
        mColorMap.put(R.id.color_picker_red,0xffed2e2e);
        mColorMap.put(R.id.color_picker_yellow,0xffed9a2e);
        mColorMap.put(R.id.color_picker_blue,0xff2da4e8);
        mColorMap.put(R.id.color_picker_green,0xff42d153);
        mColorMap.put(R.id.color_picker_purple,0xffd02de8);
    }


    public SimpleColorPickerDialog(Context context, OnColorChangedListener listener) {
        super(context, R.style.style_dialog_no_title);
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int viewId=v.getId();
        // An id missing from the map sends nothing but still closes the dialog; a mapped id calls
        // mListener with no null check, so the listener must be non-null.
        Integer color=mColorMap.get(viewId);
        if (color!=null){
            mListener.onColorChanged(color);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain all six swatch ids, otherwise findViewById returns null and the
        // setOnClickListener calls below throw.
        setContentView(R.layout.dialog_simple_color_picker);
        findViewById(R.id.color_picker_black).setOnClickListener(this);
        findViewById(R.id.color_picker_red).setOnClickListener(this);
        findViewById(R.id.color_picker_yellow).setOnClickListener(this);
        findViewById(R.id.color_picker_blue).setOnClickListener(this);
        findViewById(R.id.color_picker_green).setOnClickListener(this);
        findViewById(R.id.color_picker_purple).setOnClickListener(this);
    }

    public interface OnColorChangedListener{
        public void onColorChanged(int color);
    }
}
