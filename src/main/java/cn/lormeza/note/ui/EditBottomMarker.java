/*
 * Builds the drawing-tool controls of a note editor's bottom bar, namely four popup pickers for
 * pen, highlighter, eraser and more options, plus the tool buttons, and forwards every choice to a
 * JavaScript marker object through exeJsMethod. When the editor reports its marker options as
 * JSON, onMarkerChange rebuilds every popup, restores the sizes, colors and switches from that
 * JSON, and then replays a click on the current tool's button. Tool buttons share one
 * selected-state group, and a second tap on the selected pen, highlighter or eraser opens its
 * picker. All popups sit in one list, so showing one dismisses the rest. Swatch view ids come from
 * one counter that each Item construction advances.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;

import androidx.cardview.widget.CardView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.UnitUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EditBottomMarker extends EditBase {
    /**
     * Each picker is recreated by initViews on every onMarkerChange, so references to an earlier
     * popup go stale after a rebuild.
     */
    private PopupWindow penPicker;
    private PopupWindow highlighterPicker;
    private PopupWindow eraserPicker;
    private PopupWindow morePicker;

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Reassigned by the init methods. setSizeSelected, setColorSelected and the click listeners
     * use these lists to find swatch views by Item.id.
     */
    private List<Item> penSizeItems;
    private List<Item> highlighterSizeItems;
    private List<Item> eraserSizeItems;
    private List<Item> penColorItems;
    private List<Item> highlighterColorItems;
    /**
     * Registry walked by changeVisibility so that at most one picker is showing; initViews
     * dismisses and clears it before rebuilding.
     */
    private List<PopupWindow> popupWindows = new ArrayList<>();

    /**
     * Swatch id counter, advanced only by getId. It is never reset, so ids keep growing across
     * rebuilds.
     */
    private int id = 0;
    /**
     * Diameter in pixels of every swatch's selection circle. Dot sizes are fractions of it.
     */
    private int size = UnitUtil.dip2px(getActivity(), 20);
    private int lineHeight = UnitUtil.dip2px(getActivity(), 24);
    /**
     * The largest dot is size / ratio. For example, if size is 40 px, the dot is (int) (40 / 1.3)
     * = 30 px.
     */
    private float ratio = 1.3F;


    public EditBottomMarker(EditViewInterface activity) {
        super(activity);
        layoutInflater = activity.getActivity().getLayoutInflater();
        context = activity.getActivity().getApplicationContext();
    }


    @Override
    public void onSelectionChangeMarker(String svgOptions) {
        onMarkerChange(svgOptions);
    }

    /**
     * The order matters. initOptions reads the content views of the freshly built popups, and
     * initButtonStatus then replays a tool click. If that tool's button was already selected
     * before the call, the replayed click also opens its picker, as a second tap would.
     */
    public void onMarkerChange(String svgOptions) {
        initViews();
        initOptions(svgOptions);
        initButtonStatus(svgOptions);
    }

    @Override
    public void onViewClick(View v) {
        // Ids outside these six are ignored.
        switch (v.getId()) {
            case R.id.note_svgEraser:
                clickSvgEraser();
                break;
            case R.id.note_svgHand:
                clickSvgHand();
                break;
            case R.id.note_svgHighlighter:
                clickSvgHighlighter();
                break;
            case R.id.note_svgMore:
                clickSvgMore();
                break;
            case R.id.note_svgPen:
                clickSvgPen();
                break;
            case R.id.note_svgShape:
                clickSvgShape();
                break;
        }
    }


    /*
     * =====================
     * Operation
     * ====================
     */
    private void clickSvgHand() {
        View svgHand = findViewById(R.id.note_svgHand);
        if (!svgHand.isSelected()) {
            svgHand.setSelected(true);
            exeJsMethod("WizEditor.marker.setScrollMode(true);");
            findViewById(R.id.note_svgPen).setSelected(false);
            findViewById(R.id.note_svgHighlighter).setSelected(false);
            findViewById(R.id.note_svgEraser).setSelected(false);
            findViewById(R.id.note_svgShape).setSelected(false);
        }
    }

    /**
     * Called after each tool selection, so picking any tool always takes the editor out of scroll
     * mode.
     */
    private void cancelSvgHand() {
        findViewById(R.id.note_svgHand).setSelected(false);
        exeJsMethod("WizEditor.marker.setScrollMode(false)");
    }

    /**
     * Toggles the More button and its popup without sending anything to the editor.
     */
    private void clickSvgMore() {
        onClickSvgMore();
    }

    private void clickSvgShape() {
        // Local button state is updated first, so the picker decision sees the previous selection.
        // Then the tool type is sent, and scroll mode is cancelled last.
        onClickSvgShape();
        exeJsMethod("WizEditor.marker.set(WizEditor.marker.ToolType.SHAPE);");
        cancelSvgHand();
    }

    private void clickSvgEraser() {
        onClickSvgEraser();
        exeJsMethod("WizEditor.marker.set(WizEditor.marker.ToolType.ERASER);");
        cancelSvgHand();
    }

    private void clickSvgPen() {
        onClickSvgPen();
        exeJsMethod("WizEditor.marker.set(WizEditor.marker.ToolType.PENCIL);");
        cancelSvgHand();
    }

    private void clickSvgHighlighter() {
        onClickSvgHighlighter();
        exeJsMethod("WizEditor.marker.set(WizEditor.marker.ToolType.HIGHLIGHTER);");
        cancelSvgHand();
    }

    private void showPenPicker() {
        // The mode argument picks horizontal placement: 0 is left, 1 is centered, 2 is right. The
        // eraser picker uses 1 and the More picker uses 2.
        changeVisibility(penPicker, 0);
    }

    private void showHighlighter() {
        changeVisibility(highlighterPicker, 0);
    }

    private void showEraserPicker() {
        changeVisibility(eraserPicker, 1);
    }

    private void showMore() {
        changeVisibility(morePicker, 2);
    }

    private void addPopupWindow(PopupWindow popupWindow) {
        // Focusable plus outside-touchable lets a tap outside close the popup. A background
        // drawable is set because outside-touch dismissal depends on one on older Android
        // releases.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindows.add(popupWindow);
    }

    // mode 0: left with margin, 1: centered, 2: right with margin
    private void changeVisibility(PopupWindow pop, int mode) {
        for (PopupWindow popupWindow : popupWindows) {
            if (popupWindow == pop) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    View contentView = popupWindow.getContentView();
                    int x = UnitUtil.dip2px(context, 8);
                    // Measuring with spec 0 (unspecified) gives the popup its natural size before
                    // it is first shown, which the offset math needs.
                    contentView.measure(0, 0);
                    if (mode == 0) {
                        // keep the left margin
                    } else if (mode == 1) {
                        x = (DeviceUtil.getScreenWidthPx(context) - contentView.getMeasuredWidth()) / 2;
                    } else if (mode == 2) {
                        x = DeviceUtil.getScreenWidthPx(context) - (contentView.getMeasuredWidth() + x);
                    } else {
                        x = 0;
                    }
                    View view = findViewById(R.id.note_editBottomSvgFontBar);
                    // showAsDropDown anchors below the bar, so the offset lifts the popup above
                    // it. With a 100 px bar, a 400 px popup and a 16 px margin, y = -516, which
                    // leaves the popup's bottom 16 px above the bar's top.
                    int y = -(view.getHeight() + contentView.getMeasuredHeight() + UnitUtil.dip2px(context, 8));
                    popupWindow.showAsDropDown(view, x, y);
                }
            } else if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }


    /**
     * Old popups are dismissed before the list is cleared. Otherwise they could stay on screen
     * with no reference left to close them.
     */
    private void initViews() {
        for (PopupWindow popupWindow : popupWindows) {
            popupWindow.dismiss();
        }
        popupWindows.clear();
        initPenPicker();
        initHighlighter();
        initEraserPicker();
        initMorePicker();
    }

    /**
     * PENCIL and PEN both map to the pen button. A missing or unknown curType leaves the buttons
     * as they are, and malformed JSON is only logged.
     */
    private void initButtonStatus(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            String type = jsonObject.optString("curType");
            int typeIndex = -1;
            switch (type) {
                case "PENCIL": {
                    typeIndex = 0;
                } break;
                case "PEN": {
                    typeIndex = 1;
                } break;
                case "ERASER": {
                    typeIndex = 2;
                } break;
                case "HIGHLIGHTER": {
                    typeIndex = 3;
                } break;
                case "SHAPE": {
                    typeIndex = 4;
                } break;
                default: {
                    typeIndex = -1;
                } break;
            }
            // Routing through the click methods also sends the tool type to the editor again and
            // cancels scroll mode.
            switch (typeIndex) {
                case 0:
                case 1: {
                    clickSvgPen();
                } break;
                case 2: {
                    clickSvgEraser();
                } break;
                case 3: {
                    clickSvgHighlighter();
                } break;
                case 4: {
                    clickSvgShape();
                } break;
                default: break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If "tools" is missing, getJSONArray throws before anything is set, so the stylus switch is
     * not updated either. Both PENCIL and PEN write to the pen picker, so the later entry in the
     * array wins.
     */
    private void initOptions(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            JSONArray tools = jsonObject.getJSONArray("tools");
            boolean stylusMode = jsonObject.optBoolean("stylusMode", false);
            View view = morePicker.getContentView();
            // The More popup is rebuilt unchecked. Checking it here fires its listener, which
            // sends the stylus mode straight back to the editor.
            Switch widget = view.findViewById(R.id.note_svg_mode_switcher);
            widget.setChecked(stylusMode);
            for (int i = 0, length = tools.length(); i < length; i++) {
                JSONObject object = tools.getJSONObject(i);
                String type = object.optString("type");
                // The default width of 10 matches no pen size (2 to 6), so a pen entry without a
                // width leaves every pen size unselected.
                int lineWidth = object.optInt("lineWidth", 10);
                String color = object.optString("color", "#333333");
                boolean highlighterOnly = object.optBoolean("highlighterOnly", false);
                if ("PENCIL".equals(type)) {
                    setSizeSelected(penPicker, penSizeItems, lineWidth);
                    setColorSelected(penPicker, penColorItems, color);
                } else if ("PEN".equals(type)) {
                    setSizeSelected(penPicker, penSizeItems, lineWidth);
                    setColorSelected(penPicker, penColorItems, color);
                } else if ("ERASER".equals(type)) {
                    setSizeSelected(eraserPicker, eraserSizeItems, lineWidth);
                    Switch aSwitch = eraserPicker.getContentView().findViewById(R.id.note_svg_clear_switcher);
                    // Same effect as the stylus switch: checking the freshly built switch fires
                    // its listener and echoes setHighlighterOnly to the editor.
                    aSwitch.setChecked(highlighterOnly);
                } else if ("HIGHLIGHTER".equals(type)) {
                    setSizeSelected(highlighterPicker, highlighterSizeItems, lineWidth);
                    setColorSelected(highlighterPicker, highlighterColorItems, color);
                } else if ("SHAPE".equals(type)) {
                    Log.v("wiz", "nothing");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the swatch whose lineWidth equals the given value exactly and deselects the rest.
     * For example, a highlighter width of 20 selects the second dot, and a width matching nothing
     * leaves every size deselected.
     */
    private void setSizeSelected(PopupWindow parent, List<Item> sizeItems, int size) {
        View contentView = parent.getContentView();
        for (Item item : sizeItems) {
            View view = contentView.findViewById(item.id);
            view.setSelected(item.lineWidth == size);
        }
    }

    /**
     * Uses case-sensitive string equality, so "#de350b" would not select the "#DE350B" swatch.
     */
    private void setColorSelected(PopupWindow parent, List<Item> colorItems, String color) {
        View contentView = parent.getContentView();
        for (Item item : colorItems) {
            View view = contentView.findViewById(item.id);
            view.setSelected(item.color.equals(color));
        }
    }

    /**
     * Builds the pen card: one row of five size dots, a divider, and two rows of five colors. With
     * size 40 px the dots are 8, 10, 13, 20 and 30 px across, and they send widths 2 to 6.
     */
    private void initPenPicker() {
        CardView contentView = (CardView) layoutInflater.inflate(R.layout.note_popup_svg, null);
        final LinearLayout layout = (LinearLayout) contentView.getChildAt(0);
        // Shared by every row of this card: 200 dp wide and lineHeight tall.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(context, 200), lineHeight);

        // Each Item takes the next counter value when constructed, so the order of these additions
        // fixes the swatch ids.
        penSizeItems = new ArrayList<Item>() {
            {
                add(new Item(size / 5, size, "#999999", "#DDDDDD", true, 2));
                add(new Item(size / 4, size, "#999999", "#DDDDDD", false, 3));
                add(new Item(size / 3, size, "#999999", "#DDDDDD", false, 4));
                add(new Item(size / 2, size, "#999999", "#DDDDDD", false, 5));
                add(new Item((int) (size / ratio), size, "#999999", "#DDDDDD", false, 6));
            }
        };
        View.OnClickListener penSizeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one size stays selected; the tapped view's id is compared with each item's
                // id.
                for (Item penSizeItem : penSizeItems) {
                    View view = layout.findViewById(penSizeItem.id);
                    view.setSelected(v.getId() == penSizeItem.id);
                }
                // The Item comes from the tag that createLine attached to the view.
                Item size = (Item) v.getTag();
                exeJsMethod("WizEditor.marker.setLineWidth(" + size.lineWidth + ")");
            }
        };
        LinearLayout penSizeLine = createLine(penSizeItems, penSizeClickListener);
        layout.addView(penSizeLine, lineParams);

        layout.addView(getDivider(context));

        // All color dots share the large size, and the first color is selected initially. These
        // Items use the five-argument constructor, so their lineWidth is 0.
        List<Item> row = new ArrayList<Item>() {
            {
                add(new Item((int) (size / ratio), size, "#333333", "#DDDDDD", true));
                add(new Item((int) (size / ratio), size, "#DE350B", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#FF9604", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#FFDF04", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#20C820", "#DDDDDD", false));
            }
        };
        List<Item> row2 = new ArrayList<Item>() {
            {
                add(new Item((int) (size / ratio), size, "#999999", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#F266FF", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#9966FF", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#0052CC", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#1EBEF3", "#DDDDDD", false));
            }
        };

        // The two rows are joined so that a tap in either row clears the selection in both.
        penColorItems = new ArrayList<Item>() {
            {
                addAll(row);
                addAll(row2);
            }
        };
        View.OnClickListener penColorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Item penColorItem : penColorItems) {
                    View view = layout.findViewById(penColorItem.id);
                    view.setSelected(penColorItem.id == v.getId());
                }
                Item tag = (Item) v.getTag();
                // The color is wrapped in single quotes to form a JavaScript string literal.
                exeJsMethod("WizEditor.marker.setColor('" + tag.color + "');");
            }
        };
        LinearLayout lineRow = createLine(row, penColorClickListener);
        layout.addView(lineRow, lineParams);
        LinearLayout lineRow2 = createLine(row2, penColorClickListener);
        layout.addView(lineRow2, lineParams);


        penPicker = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addPopupWindow(penPicker);
    }

    /**
     * Same layout as the pen card, but the five sizes send widths 10, 20, 25, 30 and 35, and there
     * is a single color row.
     */
    private void initHighlighter() {
        CardView contentView = (CardView) layoutInflater.inflate(R.layout.note_popup_svg, null);
        final LinearLayout layout = (LinearLayout) contentView.getChildAt(0);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(context, 200), lineHeight);

        highlighterSizeItems = new ArrayList<Item>() {
            {
                add(new Item(size / 5, size, "#999999", "#DDDDDD", true, 10));
                add(new Item(size / 4, size, "#999999", "#DDDDDD", false, 20));
                add(new Item(size / 3, size, "#999999", "#DDDDDD", false, 25));
                add(new Item(size / 2, size, "#999999", "#DDDDDD", false, 30));
                add(new Item((int) (size / ratio), size, "#999999", "#DDDDDD", false, 35));
            }
        };
        View.OnClickListener highlighterSizeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Item penSizeItem : highlighterSizeItems) {
                    View view = layout.findViewById(penSizeItem.id);
                    view.setSelected(v.getId() == penSizeItem.id);
                }
                Item size = (Item) v.getTag();
                exeJsMethod("WizEditor.marker.setLineWidth(" + size.lineWidth + ")");
            }
        };
        LinearLayout highlighterSizeLine = createLine(highlighterSizeItems, highlighterSizeClickListener);
        layout.addView(highlighterSizeLine, lineParams);


        layout.addView(getDivider(context));

        List<Item> row = new ArrayList<Item>() {
            {
                add(new Item((int) (size / ratio), size, "#40ff00", "#DDDDDD", true));
                add(new Item((int) (size / ratio), size, "#fa00ff", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#00f4ff", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#fcff00", "#DDDDDD", false));
                add(new Item((int) (size / ratio), size, "#ffbc00", "#DDDDDD", false));
            }
        };
        // The same list object backs both the visible row and the selection lookups.
        highlighterColorItems = row;
        View.OnClickListener highlighterColorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Item highlighterColorItem : highlighterColorItems) {
                    View view = layout.findViewById(highlighterColorItem.id);
                    view.setSelected(highlighterColorItem.id == v.getId());
                }
                Item tag = (Item) v.getTag();
                exeJsMethod("WizEditor.marker.setColor('" + tag.color + "');");
            }
        };
        layout.addView(createLine(highlighterColorItems, highlighterColorClickListener), lineParams);

        highlighterPicker = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addPopupWindow(highlighterPicker);
    }

    /**
     * Three eraser sizes (widths 12, 20, 30), then a divider. The eraser layout is then inflated
     * directly into the card, attached, to add the clear-page button and the highlighter-only
     * switch.
     */
    private void initEraserPicker() {
        CardView contentView = (CardView) layoutInflater.inflate(R.layout.note_popup_svg, null);
        final LinearLayout layout = (LinearLayout) contentView.getChildAt(0);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(context, 200), lineHeight);

        eraserSizeItems = new ArrayList<Item>() {
            {
                add(new Item(size / 3, size, "#999999", "#DDDDDD", true, 12));
                add(new Item(size / 2, size, "#999999", "#DDDDDD", false, 20));
                add(new Item((int) (size / ratio), size, "#999999", "#DDDDDD", false, 30));
            }
        };
        View.OnClickListener eraserSizeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Item penSizeItem : eraserSizeItems) {
                    View view = layout.findViewById(penSizeItem.id);
                    view.setSelected(v.getId() == penSizeItem.id);
                }
                Item size = (Item) v.getTag();
                exeJsMethod("WizEditor.marker.setLineWidth(" + size.lineWidth + ")");
            }
        };
        LinearLayout eraserSizeLine = createLine(eraserSizeItems, eraserSizeClickListener);
        layout.addView(eraserSizeLine, lineParams);

        layout.addView(getDivider(context));

        // Attaching on inflate is what makes the following lookups on layout find the clear button
        // and the switch.
        layoutInflater.inflate(R.layout.note_popup_svg_eraser, layout, true);

        layout.findViewById(R.id.note_svg_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exeJsMethod("WizEditor.marker.clearPage();");
            }
        });

        Switch aSwitch = layout.findViewById(R.id.note_svg_clear_switcher);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                exeJsMethod("WizEditor.marker.setHighlighterOnly(" + isChecked + ");");
            }
        });

        eraserPicker = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addPopupWindow(eraserPicker);
    }

    /**
     * The mode row is inflated unattached and then added with lineParams, so it takes the same 200
     * dp by lineHeight slot as the swatch rows.
     */
    private void initMorePicker() {
        CardView contentView = (CardView) layoutInflater.inflate(R.layout.note_popup_svg, null);
        LinearLayout layout = (LinearLayout) contentView.getChildAt(0);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(context, 200), lineHeight);

        View view = layoutInflater.inflate(R.layout.note_popup_svg_mode, layout, false);
        layout.addView(view, lineParams);

        Switch widget = layout.findViewById(R.id.note_svg_mode_switcher);
        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                exeJsMethod("WizEditor.marker.setStylusMode(" + isChecked + ")");
            }
        });

        morePicker = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addPopupWindow(morePicker);
    }


    /**
     * The prior selection is read before it is overwritten. The first tap only selects the pen,
     * and a tap while it is already selected opens the pen picker. The hand button is handled by
     * the caller.
     */
    private void onClickSvgPen() {
        View view = findViewById(R.id.note_svgPen);
        boolean selected = view.isSelected();
        findViewById(R.id.note_svgPen).setSelected(true);
        findViewById(R.id.note_svgEraser).setSelected(false);
        findViewById(R.id.note_svgHighlighter).setSelected(false);
        findViewById(R.id.note_svgShape).setSelected(false);
        if (selected) {
            showPenPicker();
        }
    }

    private void onClickSvgHighlighter() {
        View view = findViewById(R.id.note_svgHighlighter);
        boolean selected = view.isSelected();
        findViewById(R.id.note_svgHighlighter).setSelected(true);
        findViewById(R.id.note_svgPen).setSelected(false);
        findViewById(R.id.note_svgEraser).setSelected(false);
        findViewById(R.id.note_svgShape).setSelected(false);
        if (selected) {
            showHighlighter();
        }
    }

    /**
     * Same two-step behavior as the pen: the eraser picker opens only on a tap while the eraser is
     * already selected.
     */
    private void onClickSvgEraser() {
        View view = findViewById(R.id.note_svgEraser);
        boolean selected = view.isSelected();
        findViewById(R.id.note_svgEraser).setSelected(true);
        findViewById(R.id.note_svgPen).setSelected(false);
        findViewById(R.id.note_svgHighlighter).setSelected(false);
        findViewById(R.id.note_svgShape).setSelected(false);
        if (selected) {
            showEraserPicker();
        }
    }


    /**
     * Toggles instead of opening a picker, so a second tap deselects the shape button. The caller
     * still sends the SHAPE tool type either way.
     */
    private void onClickSvgShape() {
        View view = findViewById(R.id.note_svgShape);
        view.setSelected(!view.isSelected());
        findViewById(R.id.note_svgPen).setSelected(false);
        findViewById(R.id.note_svgHighlighter).setSelected(false);
        findViewById(R.id.note_svgEraser).setSelected(false);
    }

    /**
     * Flips the button state, then toggles the popup. The two can drift apart if the popup is
     * closed by an outside tap.
     */
    private void onClickSvgMore() {
        View view = findViewById(R.id.note_svgMore);
        view.setSelected(!view.isSelected());
        showMore();
    }

    /**
     * Pre-increment, so the first id is 1.
     */
    private int getId() {
        return ++id;
    }

    /**
     * Each swatch gets an equally weighted FrameLayout cell, so a row's dots spread evenly across
     * the 200 dp width, each centered in its cell.
     */
    private LinearLayout createLine(List<Item> row, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(context);
        for (Item item : row) {
            FrameLayout container = new FrameLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            layout.addView(container, lp);
            ImageView image = new ImageView(context);
            image.setId(item.id);

            GradientDrawable color = new GradientDrawable();
            color.setShape(GradientDrawable.OVAL);
            color.setSize(item.size, item.size);
            color.setColor(Color.parseColor(item.color));
            // CENTER scaling draws the dot at its own size over the larger circular background.
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageDrawable(color);


            GradientDrawable selectedBackground = new GradientDrawable();
            selectedBackground.setColor(Color.parseColor(item.selectedColor));
            selectedBackground.setShape(GradientDrawable.OVAL);
            selectedBackground.setSize(item.backgroundSize, item.backgroundSize);
            GradientDrawable nonSelectedBackground = new GradientDrawable();
            // The unselected background is a transparent oval of the same size, so selecting a
            // swatch never changes its measured size.
            nonSelectedBackground.setColor(0);
            nonSelectedBackground.setShape(GradientDrawable.OVAL);
            nonSelectedBackground.setSize(item.backgroundSize, item.backgroundSize);
            StateListDrawable background = new StateListDrawable();
            // The selected state must be added before the empty state set, because
            // StateListDrawable picks the first match and an empty set matches every state.
            background.addState(new int[]{android.R.attr.state_selected}, selectedBackground);
            background.addState(new int[]{}, nonSelectedBackground);
            image.setBackground(background);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container.addView(image, params);
            image.setSelected(item.selected);

            // The tag lets the shared listener read the tapped swatch's color or lineWidth.
            image.setTag(item);
            image.setOnClickListener(listener);
        }
        return layout;
    }

    /**
     * A 1 dp line in the theme's divider color with 8 dp above and below, which separates the size
     * row from the rows under it.
     */
    private View getDivider(Context context) {
        View view = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitUtil.dip2px(context, 1));
        dividerParams.topMargin = UnitUtil.dip2px(context, 8);
        dividerParams.bottomMargin = UnitUtil.dip2px(context, 8);
        view.setLayoutParams(dividerParams);
        view.setBackgroundColor(ResourceUtils.getColor(context, R.attr.colorDivider));
        return view;
    }


    /**
     * One swatch: dot size, background size, colors, initial selection and the width sent on tap.
     * It is an inner class because each construction draws its view id from the outer counter.
     */
    private class Item {
        public int id;
        public int size;
        public String color;
        public int backgroundSize;
        public boolean selected;
        public String selectedColor;
        public int lineWidth;

        /**
         * Color swatches use this constructor, which sets lineWidth to 0.
         */
        Item(int size, int backgroundSize, String color, String selectedColor, boolean selected) {
            this(size, backgroundSize, color, selectedColor, selected, 0);
        }

        public Item(int size, int backgroundSize, String color, String selectedColor, boolean selected, int lineWidth) {
            this.size = size;
            this.backgroundSize = backgroundSize;
            this.color = color;
            this.selectedColor = selectedColor;
            this.selected = selected;
            this.id = getId();
            this.lineWidth = lineWidth;
        }
    }
}
