/*
 * Drives the rich-text formatting toolbar and its slide-up panel beneath a web-view editor. Clicks
 * reach onViewClick and become JavaScript strings sent through exeJsMethod: either editor
 * commands, or style objects applied to the selection. Font, color and size picks also mark their
 * own button selected at once. In the other direction, onSelectionChangePanel receives the
 * editor's selection state as JSON and sets each button's selected flag, the alignment and heading
 * icons, and the view tags that the next alignment or heading click reads to choose its next step.
 * initPanel ties the panel to the soft keyboard, and it runs again whenever the screen orientation
 * changes.
 */
package cn.lormeza.note.ui;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.util.InputManagerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EditBottomNormal extends EditBase {
    /**
     * Global-layout listener returned by KeyboardUtil.attach, kept so onConfigurationChanged can
     * detach it before a new one is attached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener panelListener;
    /**
     * Last keyboard visibility reported by the listener set in initPanel; changeKeyboardStates
     * reads it to decide whether to hide or show the keyboard.
     */
    private boolean isKeyboardShowing = false;

    /**
     * Maps each size string the editor reports under fontSize to the button that shows it, so
     * setSingleChoice can select the matching button. It is filled by an instance initializer
     * inside an anonymous HashMap subclass.
     */
    private HashMap<String, Integer> fontSizeMap = new HashMap<String, Integer>() {
        {
            put(FontSize.Small.getFontSize(), R.id.fontSmall);
            put(FontSize.Normal.getFontSize(), R.id.fontNormal);
            put(FontSize.Big.getFontSize(), R.id.fontBig);
            put(FontSize.Large.getFontSize(), R.id.fontLarge);
        }
    };

    /**
     * Same lookup for foreColor, from each FontColor string to its swatch button ID.
     */
    private HashMap<String, Integer> foreColorMap =
            new HashMap<String, Integer>() {
                {
                    put(FontColor.Color1.getColor(), R.id.fontColor1);
                    put(FontColor.Color2.getColor(), R.id.fontColor2);
                    put(FontColor.Color3.getColor(), R.id.fontColor3);
                    put(FontColor.Color4.getColor(), R.id.fontColor4);
                    put(FontColor.Color5.getColor(), R.id.fontColor5);
                    put(FontColor.Color6.getColor(), R.id.fontColor6);
                    put(FontColor.Color7.getColor(), R.id.fontColor7);
                }
            };

    /**
     * Same lookup for backColor, keyed by each BgColor string.
     */
    private HashMap<String, Integer> backColorMap =
            new HashMap<String, Integer>() {
                {
                    put(BgColor.BgColor1.getColor(), R.id.bgColor1);
                    put(BgColor.BgColor2.getColor(), R.id.bgColor2);
                    put(BgColor.BgColor3.getColor(), R.id.bgColor3);
                    put(BgColor.BgColor4.getColor(), R.id.bgColor4);
                    put(BgColor.BgColorF.getColor(), R.id.bgColorF);
                }
            };

    /**
     * Orientation the panel was last attached for; -1 matches no Configuration orientation
     * constant, so the first configuration change always re-attaches.
     */
    private int mOrientation = -1;

    /**
     * The panel and keyboard listener are wired up as soon as the toolbar is built.
     */
    public EditBottomNormal(EditViewInterface evi) {
        super(evi);
        initPanel();
    }

    /**
     * Font sizes offered by the toolbar; each string is both sent as the CSS font-size and
     * compared with the fontSize the editor reports.
     */
    private enum FontSize {
        Small("10pt"),
        Normal("12pt"),
        Big("14pt"),
        Large("16pt");

        private String size;

        FontSize(String fontSize) {
            this.size = fontSize;
        }

        String getFontSize() {
            return this.size;
        }
    }

    /**
     * Text colors as hex strings, sent as the CSS color and matched against the reported
     * foreColor.
     */
    private enum FontColor {
        Color1("#fc0404"),
        Color2("#ff9604"),
        Color3("#20c820"),
        Color4("#1ebef3"),
        Color5("#9966ff"),
        Color6("#999999"),
        Color7("#000000");

        private String color;

        FontColor(String color) {
            this.color = color;
        }

        String getColor() {
            return this.color;
        }
    }

    /**
     * Highlight colors, sent as the CSS background-color and matched against the reported
     * backColor.
     */
    private enum BgColor {
        BgColor1("#ffd7dd"),
        BgColor2("#ffff99"),
        BgColor3("#ccffcc"),
        BgColor4("#b3feff"),
        BgColorF("");

        private String color;

        BgColor(String color) {
            this.color = color;
        }

        String getColor() {
            return this.color;
        }
    }

    @Override
    public void onSelectionChangePanel(String s) {
        // Expects a JSON object whose flag keys hold "1" when a style is active at the cursor,
        // e.g. {"bold":"1","underline":"0",...} selects the bold button and clears underline.
        // Every read uses getString, so a missing key throws JSONException at that step; the catch
        // only logs it, and every update after that key is skipped.
        try {
            JSONObject param = new JSONObject(s);
            setBottomToolViewSelected(param, "bold", R.id.fontBold);
            setBottomToolViewSelected(param, "underline", R.id.fontUnder);
            setBottomToolViewSelected(param, "italic", R.id.fontItalic);
            setBottomToolViewSelected(param, "strikeThrough", R.id.fontThrough);
            setBottomToolViewSelected(param, "InsertUnorderedList", R.id.fontUnOrder);
            setBottomToolViewSelected(param, "InsertOrderedList", R.id.fontOrder);
            setJustifyView(param);
            setHeadSizeView(param);
            setSingleChoice(param, "fontSize", fontSizeMap);
            setSingleChoice(param, "foreColor", foreColorMap);
            setSingleChoice(param, "backColor", backColorMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * KeyboardUtil.attach reports keyboard visibility for the panel. When the keyboard opens, the
     * font tool loses its selected state, and if the web view has focus it is asked to
     * translateUp.
     */
    private void initPanel() {
        View toolFont = findViewById(R.id.toolFont);
        KPSwitchPanelLinearLayout content = (KPSwitchPanelLinearLayout) findViewById(R.id.panel);
        panelListener =
                KeyboardUtil.attach(
                        getActivity(),
                        content,
                        new KeyboardUtil.OnKeyboardShowingListener() {
                            @Override
                            public void onKeyboardShowing(boolean isShowing) {
                                isKeyboardShowing = isShowing;
                                if (isShowing) {
                                    findViewById(R.id.toolFont).setSelected(false);
                                }
                                if (isShowing && getWebView().isFocused()) {
                                    getWebView().translateUp();
                                }
                            }
                        });
        // Makes toolFont switch between the panel and the keyboard typed into the web view; the
        // button stays selected while the panel is chosen, and focus returns to the web view
        // either way.
        KPSwitchConflictUtil.attach(
                content,
                toolFont,
                getWebView(),
                new KPSwitchConflictUtil.SwitchClickListener() {
                    @Override
                    public void onClickSwitch(View v, boolean switchToPanel) {
                        findViewById(R.id.toolFont).setSelected(switchToPanel);
                        getWebView().requestFocus();
                    }
                });
    }

    @Override
    public void onViewClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.fontBold:
                execCommand("bold");
                break;
            case R.id.fontUnder:
                execCommand("underline");
                break;
            case R.id.fontItalic:
                execCommand("italic");
                break;
            case R.id.fontThrough:
                execCommand("strikeThrough");
                break;
            case R.id.fontUnOrder:
                execCommand("InsertUnorderedList");
                break;
            // fontLeft and fontRight change indentation, not alignment: they send outdent and
            // indent.
            case R.id.fontLeft:
                execCommand("outdent");
                break;
            case R.id.fontRight:
                execCommand("indent");
                break;
            case R.id.fontOrder:
                execCommand("InsertOrderedList");
                break;
            case R.id.fontColor1:
                setFontColor(FontColor.Color1);
                break;
            case R.id.fontColor2:
                setFontColor(FontColor.Color2);
                break;
            case R.id.fontColor3:
                setFontColor(FontColor.Color3);
                break;
            case R.id.fontColor4:
                setFontColor(FontColor.Color4);
                break;
            case R.id.fontColor5:
                setFontColor(FontColor.Color5);
                break;
            case R.id.fontColor6:
                setFontColor(FontColor.Color6);
                break;
            case R.id.fontColor7:
                setFontColor(FontColor.Color7);
                break;
            case R.id.bgColor1:
                setBgColor(BgColor.BgColor1);
                break;
            case R.id.bgColor2:
                setBgColor(BgColor.BgColor2);
                break;
            case R.id.bgColor3:
                setBgColor(BgColor.BgColor3);
                break;
            case R.id.bgColor4:
                setBgColor(BgColor.BgColor4);
                break;
            case R.id.bgColorF:
                setBgColor(BgColor.BgColorF);
                break;
            case R.id.fontSmall:
                setFontSize(FontSize.Small);
                break;
            case R.id.fontNormal:
                setFontSize(FontSize.Normal);
                break;
            case R.id.fontBig:
                setFontSize(FontSize.Big);
                break;
            case R.id.fontLarge:
                setFontSize(FontSize.Large);
                break;
            case R.id.headSize:
                changeHeadSize();
                break;
            case R.id.fontAlign:
                changeAlign();
                break;
            case R.id.fontClear:
                clearSelectionStyle();
                break;
            // Both keyboard buttons toggle the soft keyboard in the same way.
            case R.id.toolKeyboard:
            case R.id.outlineKeyboard:
                changeKeyboardStates();
                break;
            case R.id.toolTodo:
                exeJsMethod("WizEditor.todo.setTodo();");
                break;
            default:
        }
    }

    /**
     * Marks the chosen swatch before the editor reports back, then applies it; for Color3 the
     * script is modifySelectionDom({'color': '#20c820'});.
     */
    private void setFontColor(FontColor fontColor) {
        setSingleChoiceColor(fontColor);
        modifySelectionDom("{'color': '" + fontColor.getColor() + "'}");
    }

    private void setBgColor(BgColor color) {
        setSingleChoiceBgColor(color);
        modifySelectionDom("{'background-color': '" + color.getColor() + "'}");
    }

    /**
     * Example: Big selects the fontBig button and sends modifySelectionDom({'font-size':
     * '14pt'});.
     */
    private void setFontSize(FontSize fontSize) {
        setSingleChoiceSize(fontSize);
        modifySelectionDom("{'font-size': '" + fontSize.getFontSize() + "'}");
    }

    /**
     * Sends formatBlock with a tag name such as h2 for the block at the cursor.
     */
    private void formatBlock(String className) {
        exeJsMethod("WizEditor.execCommand('formatBlock', false, '" + className + "')");
    }

    /**
     * Moves the heading one step on from the tag stored by setHeadSizeView; see getFormatBlock.
     */
    private void changeHeadSize() {
        formatBlock(getFormatBlock());
    }

    /**
     * Picks the next alignment from the tag stored by setJustifyView; see getAlignCommand.
     */
    private void changeAlign() {
        String command = getAlignCommand();
        execCommand(command);
    }

    private void clearSelectionStyle() {
        exeJsMethod("WizEditor.removeFormat(false, true, true)");
    }

    /**
     * Builds a no-argument editor command call, e.g. type bold gives execCommand('bold');. The
     * type is placed inside single quotes unchanged.
     */
    private void execCommand(String type) {
        exeJsMethod("WizEditor.execCommand('" + type + "');");
    }

    /**
     * property must be a JavaScript object literal, since it is inserted unquoted as the call's
     * argument.
     */
    private void modifySelectionDom(String property) {
        exeJsMethod("WizEditor.modifySelectionDom(" + property + ");");
    }

    /**
     * Walks every entry and selects a button only when its key equals param's value for key. Keys
     * are unique, so at most one button in the group stays selected, and a value matching no key
     * (for example 18pt) clears them all. getString throws JSONException when key is absent.
     */
    private void setSingleChoice(JSONObject param, String key, HashMap<String, Integer> map)
            throws JSONException {
        Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
        String value = param.getString(key);
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            boolean selected = TextUtils.equals(value, entry.getKey());
            findViewById(entry.getValue()).setSelected(selected);
        }
    }

    /**
     * Wraps the chosen color in the same JSON shape the editor sends, so setSingleChoice's
     * matching can be reused.
     */
    private void setSingleChoiceBgColor(BgColor color) {
        try {
            JSONObject param = new JSONObject();
            param.put("backColor", color.getColor());
            setSingleChoice(param, "backColor", backColorMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the text color swatches.
     */
    private void setSingleChoiceColor(FontColor fontColor) {
        JSONObject param;
        try {
            param = new JSONObject();
            param.put("foreColor", fontColor.getColor());
            setSingleChoice(param, "foreColor", foreColorMap);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same pattern for the size buttons.
     */
    private void setSingleChoiceSize(FontSize fontSize) {
        JSONObject param;
        try {
            param = new JSONObject();
            param.put("fontSize", fontSize.getFontSize());
            setSingleChoice(param, "fontSize", fontSizeMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A flag counts as on only when its string is exactly "1"; any other value, including "true",
     * clears the button.
     */
    private void setBottomToolViewSelected(JSONObject jo, String key, int resId)
            throws JSONException {
        View view = findViewById(resId);
        view.setSelected(TextUtils.equals(jo.getString(key), "1"));
    }

    /**
     * Left and full justification share the left icon. When no flag is "1", neither the icon nor
     * the tag changes, so the previous state stays. The tag is what getAlignCommand reads on the
     * next alignment click.
     */
    private void setJustifyView(JSONObject jo) throws JSONException {
        String justifyLeft = jo.getString("justifyleft");
        String justifyRight = jo.getString("justifyright");
        String justifyCenter = jo.getString("justifycenter");
        String justifyFull = jo.getString("justifyfull");
        ImageView view = (ImageView) findViewById(R.id.fontAlign);
        if (TextUtils.equals(justifyLeft, "1") || TextUtils.equals(justifyFull, "1")) {
            view.setImageResource(R.drawable.edit_icon_align_left_checked);
            view.setTag(R.id.fontAlign, "left");
        } else if (TextUtils.equals(justifyRight, "1")) {
            view.setImageResource(R.drawable.edit_icon_align_right_checked);
            view.setTag(R.id.fontAlign, "right");
        } else if (TextUtils.equals(justifyCenter, "1")) {
            view.setImageResource(R.drawable.edit_icon_align_center_checked);
            view.setTag(R.id.fontAlign, "center");
        }
    }

    /**
     * Any block format other than h1 to h3, such as div or p, shows the generic icon, but the raw
     * value is still stored as the tag for getFormatBlock.
     */
    private void setHeadSizeView(JSONObject jo) throws JSONException {
        String blockFormat = jo.getString("blockFormat");
        ImageView headSizeView = (ImageView) findViewById(R.id.headSize);
        if (TextUtils.equals(blockFormat, "h1")) {
            headSizeView.setImageResource(R.drawable.ic_head1);
        } else if (TextUtils.equals(blockFormat, "h2")) {
            headSizeView.setImageResource(R.drawable.ic_head2);
        } else if (TextUtils.equals(blockFormat, "h3")) {
            headSizeView.setImageResource(R.drawable.ic_head3);
        } else {
            headSizeView.setImageResource(R.drawable.ic_headx);
        }
        headSizeView.setTag(R.id.headSize, blockFormat);
    }

    /**
     * Cycles h1 to h2 to h3 to div and back to h1; any other tag, including null before the first
     * selection update, starts at h1. Example: a current block of h3 gives div.
     */
    private String getFormatBlock() {
        ImageView headSizeView = (ImageView) findViewById(R.id.headSize);
        String blockFormat = (String) headSizeView.getTag(R.id.headSize);
        if (TextUtils.equals(blockFormat, "h1")) {
            blockFormat = "h2";
        } else if (TextUtils.equals(blockFormat, "h2")) {
            blockFormat = "h3";
        } else if (TextUtils.equals(blockFormat, "h3")) {
            blockFormat = "div";
        } else {
            blockFormat = "h1";
        }
        return blockFormat;
    }

    /**
     * Cycles left to center to right and back to left by sending the next justify command; an
     * unset tag or unknown value sends justifyCenter, the same as left.
     */
    private String getAlignCommand() {
        ImageView alignView = (ImageView) findViewById(R.id.fontAlign);
        String align = (String) alignView.getTag(R.id.fontAlign);
        String command;
        if (TextUtils.equals(align, "left")) {
            command = "justifyCenter";
        } else if (TextUtils.equals(align, "right")) {
            command = "justifyLeft";
        } else if (TextUtils.equals(align, "center")) {
            command = "justifyRight";
        } else {
            command = "justifyCenter";
        }
        return command;
    }

    /**
     * Relies on isKeyboardShowing being current; the web view is passed as the view to show the
     * keyboard for.
     */
    private void changeKeyboardStates() {
        if (isKeyboardShowing) {
            InputManagerUtil.hideSoftInputWindow(getActivity());
        } else {
            InputManagerUtil.showSoftInputWindow(getActivity(), getWebView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mOrientation != newConfig.orientation) {
            if (panelListener != null) {
                KeyboardUtil.detach(getActivity(), panelListener);
            }
            initPanel();
            mOrientation = newConfig.orientation;
        }
        super.onConfigurationChanged(newConfig);
    }
}
