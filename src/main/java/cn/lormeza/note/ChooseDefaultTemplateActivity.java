/*
 * Lists the note templates and lets the user pick the default one. onCreate sets the layout and
 * title, then init loads the templates through WizTemplateUtil in an async action. On success they
 * are shown in a RecyclerView; a failed load closes the screen. TemplatesAdapter adds a final
 * how-to-use row. Pressing a template's button stores its id as the default, sets the result to
 * RESULT_OK and refreshes the floating action button; tapping a row opens its preview in a web
 * view.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizTemplateUtil;

import java.util.List;

public class ChooseDefaultTemplateActivity extends WizBaseActivity {

    /**
     * Request code used by start; it comes from WizMisc.getActivityId when the class is loaded.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Started for result through the fragment, so the fragment's onActivityResult gets RESULT_OK
     * once a default has been chosen.
     */
    public static void start(Fragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, ChooseDefaultTemplateActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_default_template);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.templetes);

        init();
    }

    private void init() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, List<WizObject.WizTemplate2>>() {
            @Override
            public List<WizObject.WizTemplate2> work(WizAsyncAction.WizAsyncActionThread<Object, List<WizObject.WizTemplate2>> thread, Object o) throws Exception {
                return WizTemplateUtil.getTemplates(getApplicationContext());
            }

            @Override
            public void onEnd(Object o, List<WizObject.WizTemplate2> wizTemplate2List) {
                initView(wizTemplate2List);
            }

            @Override
            public void onException(Object o, Exception exp) {
                // No message is shown; the screen just closes.
                finish();
            }
        });
    }

    private void initView(List<WizObject.WizTemplate2> templates) {
        RecyclerView list = (RecyclerView) this.findViewById(R.id.template_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TemplatesAdapter(this, templates));
    }

    private static class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder>
            implements View.OnClickListener {

        private static final int VIEW_TYPE_TEMPLATE = 1;
        private static final int VIEW_TYPE_HOW_TO_USE = 2;
        private Activity context;
        private List<WizObject.WizTemplate2> templates;

        /**
         * The templates list must hold at least one entry, because its last entry is read before
         * any check; an empty list throws IndexOutOfBoundsException. The extra entry is added to
         * the caller's own list.
         */
        TemplatesAdapter(Activity context, List<WizObject.WizTemplate2> templates) {
            this.context = context;
            // append a "how to use" entry once, marked by id -100
            WizObject.WizTemplate2 lastTemplate = templates.get(templates.size() - 1);
            // The id check keeps a list that already ends with the how-to-use entry from getting a
            // second one.
            if (lastTemplate.id != -100L) {
                WizObject.WizTemplate2 howToUse = new WizObject.WizTemplate2();
                howToUse.id = -100L;
                // Its preview holds the address of the page that opens when this row is tapped.
                howToUse.preview = "http://blog.example/ios-templates";
                templates.add(howToUse);
            }
            this.templates = templates;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view;
            if (i == VIEW_TYPE_HOW_TO_USE) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_template_how_to_use, viewGroup, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_tempalte, viewGroup, false);
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            WizObject.WizTemplate2 template = templates.get(position);
            // The last row is the how-to-use entry: it only gets a click listener and its tag,
            // with no title, icon or button to fill.
            if (position == templates.size() - 1) {
                holder.itemView.setOnClickListener(this);
                holder.itemView.setTag(template);
            } else {
                holder.intro.setVisibility(View.GONE);
                holder.title.setText(template.name);
                holder.icon.setImageBitmap(ImageUtil.getBitmap(template.getIcon(context).getAbsolutePath()));
                // Compares the stored default id with this template's id, so a matching row shows
                // a disabled button with the default label.
                boolean isDefault = WizSystemSettings.getDefaultTemplateId(context) == template.id;
                holder.button.setEnabled(!isDefault);
                holder.button.setText(isDefault ? R.string.default_text : R.string.set_as_default_template);
                holder.button.setOnClickListener(this);
                holder.button.setTag(template);
                holder.itemView.setOnClickListener(this);
                holder.itemView.setTag(template);
            }
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets the how-to-use type, which matches the entry added in
            // the constructor.
            return position == (templates.size() - 1) ?
                    VIEW_TYPE_HOW_TO_USE :
                    VIEW_TYPE_TEMPLATE;
        }

        /**
         * One listener serves buttons and rows alike; the template is read from the view's tag,
         * and a view without a tag is ignored.
         */
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj == null) return;

            WizObject.WizTemplate2 template = (WizObject.WizTemplate2) obj;
            // Only the set-default button has this id. Item rows and the how-to-use row fall
            // through to the else branch and open the template's preview page.
            if (v.getId() == R.id.templateButton) {
                WizSystemSettings.setDefaultTemplateId(context, template.id);
                // Marks the result as RESULT_OK, so the caller sees that the default changed even
                // if the user later leaves with back.
                context.setResult(RESULT_OK);
                WizFloatingButtonBaseActivity.updateFloatingActionButton(context);
                // Rebinding every row moves the disabled default label to the new choice and
                // re-enables the button of the old one.
                notifyDataSetChanged();
            } else {
                WebViewActivity.start(context, R.string.how_to_use_template, template.preview, false);
            }
        }

        /**
         * The fields are looked up in both layouts; the how-to-use row is bound without touching
         * them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public Button button;
            public TextView title;
            public ImageView icon;
            public TextView intro;

            public ViewHolder(View itemView) {
                super(itemView);
                button = (Button) itemView.findViewById(R.id.templateButton);
                title = (TextView) itemView.findViewById(R.id.templateTitle);
                icon = (ImageView) itemView.findViewById(R.id.templateIcon);
                intro = (TextView) itemView.findViewById(R.id.templateIntro);
            }
        }

    }

}
