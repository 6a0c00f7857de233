/*
 * Combines a CustomColorPicker, a preview swatch and OK and clear buttons into one inflated
 * layout. The board listens to the picker, and each sampled color updates both mCurrentColor and
 * the preview background. OK reports the current color to the OnSelectColorListener, and clear
 * reports black. Every constructor runs init, so the preview view exists before setInitialColor or
 * colorChanged can use it.
 */
package cn.lormeza.custom.color_picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.lormeza.custom.R;

public class CustomColorPickerBoard extends LinearLayout implements CustomColorPicker.OnColorChangedListener {
    private OnSelectColorListener mSelectColorListener;
    private View mColorPreviewBoard;
    /**
     * The color shown in the preview; the OK button reports this value.
     */
    private int mCurrentColor;


    public CustomColorPickerBoard(Context context) {
        super(context);
        init();
    }

    public CustomColorPickerBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomColorPickerBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomColorPickerBoard(Context context, OnSelectColorListener selectColorListener, int initialColor) {
        super(context);
        init(selectColorListener, initialColor);
    }

    public void setInitialColor(int initialColor) {
        setColorPreviewBoardBackground(initialColor);
    }

    /**
     * A new Paint's default color is opaque black, so boards made by the view constructors start
     * with black and have no listener.
     */
    private void init() {
        Paint paint = new Paint();
        int color = paint.getColor();
        init(null, color);
    }

    /**
     * The inflated layout must contain color_picker, select_color_preview_board, select_color_ok
     * and select_color_clear, otherwise findViewById returns null and the calls below throw.
     */
    private void init(OnSelectColorListener selectColorListener, int initialColor) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_select_color_board, this, true);

        CustomColorPicker colorPicker = (CustomColorPicker) findViewById(R.id.color_picker);
        colorPicker.setListener(this);
        mColorPreviewBoard = findViewById(R.id.select_color_preview_board);
        findViewById(R.id.select_color_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectColorListener != null) {
                    mSelectColorListener.onColor(mCurrentColor);
                }
            }
        });
        // Clear always reports Color.BLACK and leaves the preview and mCurrentColor as they are.
        findViewById(R.id.select_color_clear).setOnClickListener(new OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         if (mSelectColorListener!=null){
                                                                             mSelectColorListener.onColor(Color.BLACK);
                                                                         }
                                                                     }
                                                                 }
        );

        // Set after the click handlers are attached; they read this field at click time, so both
        // this value and later setSelectColorListener calls take effect.
        mSelectColorListener = selectColorListener;
        setColorPreviewBoardBackground(initialColor);
    }

    public void setSelectColorListener(OnSelectColorListener selectColorListener) {
        mSelectColorListener = selectColorListener;
    }


    /**
     * Keeps mCurrentColor and the preview background in step, so OK reports the color the user
     * sees.
     */
    private void setColorPreviewBoardBackground(int color){
        mCurrentColor=color;
        mColorPreviewBoard.setBackgroundColor(color);
    }

    @Override
    public void colorChanged(int color) {
        setColorPreviewBoardBackground(color);
    }

    public interface OnSelectColorListener{
        public void onColor(int color);
    }



}
