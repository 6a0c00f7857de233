/*
 * Builds a heading outline of the note shown in the web view and shows it in a bottom sheet where
 * tapping a heading scrolls to it. A click on the outline action injects a script that scans every
 * page element for h1–h6 headings and reports each one's offsetTop, text and level, plus the
 * smallest level seen and the current scroll position, as JSON through the page's
 * onGetOutlineFromJs bridge call. onGetOutline receives that JSON, builds the dialog once, refills
 * the shared items list, and has the adapter redraw. The adapter indents each row by its distance
 * from the top level and highlights the heading the reader is currently within.
 */
package cn.lormeza.note.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.UnitUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBottomViewOutline extends EditBase {

    private BottomSheetDialog bottomDialog;
    private View dialogView;
    /**
     * The one list instance shared by the adapter and the item-click listener; updateItems clears
     * and refills it in place, so a row position always indexes the same entry in both.
     */
    private List<OutlineItem> items = new ArrayList<>();
    /**
     * Created during field initialisation with getActivity(), so it holds a reference to the items
     * list above rather than a copy.
     */
    private OutlineAdapter adapter = new OutlineAdapter(getActivity(), items);

    public EditBottomViewOutline(EditViewInterface evi) {
        super(evi);
    }

    //======= action

    @Override
    public void onViewClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.view_note_action_outline) {
            exeGetOutlineMethod();
        }
    }

    /*
        步骤：
        1. 找到所有 h1 到 h6 标签
        2. 去除内部含有 div 的 h1 到 h6 标签
        3. 获取每个 h 标签的 top 和 text
     */
    private void exeGetOutlineMethod() {
        // toplevel is lowered for every heading before the div and empty-text checks, so it is the
        // smallest level among all h1–h6 in the page and stays 6 when there are none;
        // contentOffsetTop takes the first non-zero of the scroll properties. The result reaches
        // onGetOutline through the bridge call near the end of the script.
        String js = ""
                + "(function () {" + '\n'
                + "  var arr = document.all;" + '\n'
                //
                // 找到最小的 h 标签
                //
                + "  var jsonarray = [];" + '\n'
                + "  var toplevel = 6;" + '\n'
                + "  var contentOffsetTop = document.documentElement.scrollTop || document.body.scrollTop || window.pageYOffset || window.scrollY;" + '\n'
                + "  for (var i = 0; i < arr.length; i++) {" + '\n'
                + "    var elem = arr[i];" + '\n'
                + "    var tagName = elem.tagName.toLowerCase();" + '\n'
                + "    if (tagName !== \"h1\"" + '\n'
                + "      && tagName !== \"h2\"" + '\n'
                + "      && tagName !== \"h3\"" + '\n'
                + "      && tagName !== \"h4\"" + '\n'
                + "      && tagName !== \"h5\"" + '\n'
                + "      && tagName !== \"h6\")" + '\n'
                + "      continue;" + '\n'
                + "    var level = 6;" + '\n'
                + "    if (tagName === \"h1\") {" + '\n'
                + "      level = 1;" + '\n'
                + "    } else if (tagName === \"h2\") {" + '\n'
                + "      level = 2;" + '\n'
                + "    } else if (tagName === \"h3\") {" + '\n'
                + "      level = 3;" + '\n'
                + "    } else if (tagName === \"h4\") {" + '\n'
                + "      level = 4;" + '\n'
                + "    } else if (tagName === \"h5\") {" + '\n'
                + "      level = 5;" + '\n'
                + "    }" + '\n'
                + "    if (level < toplevel) {" + '\n'
                + "      toplevel = level;" + '\n'
                + "    }" + '\n'
                // 跳过内部含有 div 的 h 标签
                + "    var nodes = elem.getElementsByTagName(\"DIV\");" + '\n'
                + "    if (0 < nodes.length)" + '\n'
                + "      continue;" + '\n'
                + "    var elemtext = elem.textContent;" + '\n'
                + "    if (elemtext.replace(/(^\\s*)|(\\s*$)h1<br>/g, \"\") == 0)" + '\n'
                + "      continue;" + '\n'
                + "    var jsonelem = {" + '\n'
                + "      \"tagName\": tagName," + '\n'
                + "      \"offsetTop\": elem.offsetTop," + '\n'
                + "      \"text\": elemtext," + '\n'
                + "      \"level\": level" + '\n'
                + "    };" + '\n'
                + "    jsonarray.push(jsonelem);" + '\n'
                + "  }" + '\n'
                //
                // 返回值：
                // 1. 最小的 h 标签等级，可以得出当前每个标签的缩进
                // 2. 每个标签的 top 和 text
                //
                + "  var json = {" + '\n'
                + "    \"toplevel\": toplevel," + '\n'
                + "    \"contentOffsetTop\": contentOffsetTop," + '\n'
                + "    \"datas\": jsonarray" + '\n'
                + "  };" + '\n'
                + "  var jsontext = JSON.stringify(json);" + '\n'
                + "  window.WizNote.onGetOutlineFromJs(jsontext);" + '\n'
                + "  return jsontext;" + '\n'
                + "})();";
        exeJsMethod(js);
    }

    //======= result

    @Override
    public void onGetOutline(String info) {
        // The dialog and its view are built only on the first result and then reused; updateItems
        // below toggles views inside dialogView, so this block must run before it.
        if (bottomDialog == null) {
            bottomDialog = new BottomSheetDialog(getActivity());
            bottomDialog.setCancelable(false);
            bottomDialog.setCanceledOnTouchOutside(true);
            dialogView = bottomDialog.getLayoutInflater().inflate(R.layout.view_outline_layout, null, false);
            dialogView.findViewById(R.id.outlineClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomDialog.dismiss();
                }
            });
            ListView listView = dialogView.findViewById(R.id.outlineList);
            listView.setAdapter(adapter);
            // item 跳转
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Scrolls the page to the heading's recorded offsetTop, then closes the sheet.
                    exeJsMethod("window.scrollTo(0, " + items.get(position).offsetTop + ")");
                    bottomDialog.dismiss();
                }
            });
            bottomDialog.setContentView(dialogView);
        }
        // 更新 items
        try {
            // On a JSON error the exception is logged and the sheet is still shown; items was
            // cleared first, so it keeps only the entries parsed before the failure, and the
            // adapter is not notified.
            updateItems(info);
            adapter.update(items);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        // 显示
        bottomDialog.show();
    }

    /**
     * Turns the script's JSON into OutlineItems, marks which heading contains the current scroll
     * position, and swaps between the list and the empty view; it relies on dialogView already
     * existing.
     */
    private void updateItems(String info) throws JSONException {
        items.clear();
        JSONObject json = new JSONObject(info);
        // 返回过来的值统一用 int double 接收
        int topLevel = json.getInt("toplevel");
        double contentOffsetTop = json.getDouble("contentOffsetTop");
        JSONArray arr = json.getJSONArray("datas");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            String tagName = e.getString("tagName");
            long offsetTop = e.getLong("offsetTop");
            String text = e.getString("text");
            int level = e.getInt("level");
            OutlineItem item = new OutlineItem(tagName, offsetTop, text, level, topLevel, false);
            items.add(item);
        }
        // 确定当前项
        for (int i = 0; i < items.size(); i++) {
            // Item i is current when the scroll position lies between the previous heading's top
            // (0 for the first) and its own top. Example: offsets 100, 500, 900 with scroll 300
            // gives item 0 the range 0–100 (no) and item 1 the range 100–500 (yes).
            long top = i == 0 ? 0 : items.get(i - 1).offsetTop;
            // The last item has no upper limit, so with the offsets above a scroll of 950 marks
            // item 2 as current; a single heading is current for any scroll of 0 or more.
            long bottom = i == items.size() - 1 ? Integer.MAX_VALUE : items.get(i).offsetTop;
            items.get(i).current = contentOffsetTop >= top && contentOffsetTop < bottom;
        }
        // 判断空
        if (items.isEmpty()) {
            dialogView.findViewById(R.id.outlineList).setVisibility(View.GONE);
            dialogView.findViewById(R.id.outlineEmpty).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.outlineList).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.outlineEmpty).setVisibility(View.GONE);
        }
    }

    //======= adapter

    private static class OutlineItem {

        String tagName;
        long offsetTop;
        String text;
        int level;
        /**
         * Copied into every item so getView can compute the indent from the item alone.
         */
        int topLevel;
        /**
         * Set by updateItems and used by getView to choose the highlight colour.
         */
        boolean current;

        OutlineItem(String tagName, long offsetTop, String text, int level, int topLevel, boolean current) {
            this.tagName = tagName;
            this.offsetTop = offsetTop;
            this.text = text;
            this.level = level;
            this.topLevel = topLevel;
            this.current = current;
        }

    }

    private static class ViewHolder {

        TextView title;
        ImageView oval;

    }

    /**
     * Renders OutlineItems as indented rows, using a view holder on each recycled row.
     */
    private static class OutlineAdapter extends BaseAdapter {

        private Activity activity;
        private List<OutlineItem> items;
        private int unitOffset;

        OutlineAdapter(Activity activity, List<OutlineItem> items) {
            this.activity = activity;
            this.items = items;
            // Pixels for one level of indentation (16 dp).
            this.unitOffset = UnitUtil.dip2px(activity, 16);
        }

        /**
         * Replaces the list reference and redraws; onGetOutline passes the same list the adapter
         * already holds.
         */
        public void update(List<OutlineItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the cached
            // holder from the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.view_outline_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.outlineName);
                holder.oval = (ImageView) convertView.findViewById(R.id.outlineOval);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 获取 item
            OutlineItem item = items.get(position);
            // 更新偏移
            int offset = (item.level - item.topLevel) * unitOffset;
            // The cast requires the title's parent in view_outline_item to be a LinearLayout.
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            titleParams.leftMargin = offset;
            holder.title.setLayoutParams(titleParams);
            // 设置text
            holder.title.setText(item.text);
            // 字体颜色
            int titleColor = Color.parseColor(item.current ? "#448aff" : "#455a64");
            holder.title.setTextColor(titleColor);
            // 小圆点
            int ovalVisibility = item.level == item.topLevel ? View.VISIBLE : View.INVISIBLE;
            holder.oval.setVisibility(ovalVisibility);
            return convertView;
        }

    }

}
