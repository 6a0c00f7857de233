/*
 * Shows a full-screen chooser of note templates and returns the picked one to the caller. start
 * launches it for a result with a "kbguid" extra. onCreate loads the template list in a background
 * action, then initView wires up the background view, the close button and a horizontal
 * RecyclerView. Tapping the background or the close button finishes without setting a result.
 * Tapping an item finishes with RESULT_OK and the template in the "template" extra. The list stays
 * invisible until the background animation ends, then slides in from the right edge of the screen.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizTemplateUtil;

import java.util.List;

public class ChooseTemplateActivity extends WizBaseActivity
{
    /**
     * Request code passed to startActivityForResult; callers match it against the requestCode in
     * their onActivityResult.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * The caller gets RESULT_OK with a "template" extra only when an item is tapped; every other
     * way out leaves the default cancelled result.
     */
    public static void start(Activity activity, String kbGuid) {
        Intent intent = new Intent(activity, ChooseTemplateActivity.class);
        intent.putExtra("kbguid", kbGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_template);
        hideToolbar();
        initData();
    }
    /**
     * Templates are read off the UI thread. onEnd builds the views from the result. Any exception
     * just finishes the activity, so the caller sees a cancelled result.
     */
    private void initData()
    {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, List<WizObject.WizTemplate2>>() {
            @Override
            public List<WizObject.WizTemplate2> work(WizAsyncAction.WizAsyncActionThread<Object, List<WizObject.WizTemplate2>> thread, Object arg1) throws Exception
            {
                return WizTemplateUtil.getTemplates(getApplicationContext());
            }

            @Override
            public void onEnd(Object arg1, List<WizObject.WizTemplate2> result)
            {
                // 初始化视图
                initView(result);
            }

            @Override
            public void onException(Object arg1, Exception exception)
            {
                finish();
            }
        });
    }

    /**
     * Runs after the templates have loaded. The list is hidden first and only revealed in the
     * background animation's onAnimationEnd, so the background animation and the list's slide run
     * one after the other rather than together.
     */
    private void initView(final List<WizObject.WizTemplate2> list)
    {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.chooseTemplateList);
        // INVISIBLE rather than GONE keeps the list laid out while hidden; the animation listener
        // below is what makes it visible again.
        recyclerView.setVisibility(View.INVISIBLE);
        View chooseTemplateBg = findViewById(R.id.chooseTemplateBg);
        // The background view doubles as a dismiss area: tapping it closes the chooser with no
        // template chosen.
        chooseTemplateBg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_enter_fab_white_background);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The list must be made visible before the slide starts, or the translation would
                // animate an invisible view.
                recyclerView.setVisibility(View.VISIBLE);
                //从屏幕最右边进入的动画
                TranslateAnimation translateAnimation = new TranslateAnimation(DeviceUtil.getScreenWidthPx(ChooseTemplateActivity.this), 0, 0, 0);
                translateAnimation.setDuration(300);
                recyclerView.startAnimation(translateAnimation);
            }
        });
        chooseTemplateBg.startAnimation(animation);

        // Horizontal orientation makes the templates scroll sideways as a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        ChooseAdapter chooseAdapter = new ChooseAdapter(this, list);
        chooseAdapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(View v, WizObject.WizTemplate2 data)
            {
                startEditNoteActivity(data);
            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(chooseAdapter);

        findViewById(R.id.chooseClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Hands the chosen template back through the result intent and closes the chooser immediately.
     */
    private void startEditNoteActivity(WizObject.WizTemplate2 template)
    {
        Intent intent = new Intent();
        intent.putExtra("template", template);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The adapter itself is the click listener for every row. It recovers the tapped row's
     * template from the view tag that onBindViewHolder sets.
     */
    private static class ChooseAdapter extends RecyclerView.Adapter<ChooseAdapter.ViewHolder> implements View.OnClickListener
    {
        private LayoutInflater layoutInflater;
        private List<WizObject.WizTemplate2> templates;
        private Context context;

        private OnItemClickListener itemClickListener;

        public void setOnItemClickListener(OnItemClickListener listener)
        {
            itemClickListener = listener;
        }

        ChooseAdapter(Context context, List<WizObject.WizTemplate2> templates)
        {
            this.layoutInflater = LayoutInflater.from(context);
            this.templates = templates;
            // Only the application context is stored here; it is used to resolve each template's
            // thumbnail file.
            this.context = context.getApplicationContext();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = layoutInflater.inflate(R.layout.list_item_choose_template, parent, false);
            // One shared listener serves all rows, so each row is told apart only by its tag.
            v.setOnClickListener(this);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            WizObject.WizTemplate2 templateItem = templates.get(position);
            holder.title.setText(templateItem.name);

            // The thumbnail is decoded from the file path that getThumb returns, and this happens
            // again every time a row is bound.
            Bitmap bitmap = ImageUtil.getBitmap(templateItem.getThumb(context).getAbsolutePath());
            holder.thumbView.setImageBitmap(bitmap);

            // The tag must be reset on every bind because holders are recycled; a stale tag would
            // make a tap report an earlier row's template.
            holder.itemView.setTag(templateItem);
        }

        @Override
        public int getItemCount()
        {
            return templates.size();
        }

        @Override
        public void onClick(View v)
        {
            // If no listener has been set, taps on rows are ignored.
            if (itemClickListener != null)
            {
                itemClickListener.onItemClick(v, (WizObject.WizTemplate2) v.getTag());
            }
        }

        static class ViewHolder extends RecyclerView.ViewHolder
        {
            ImageView thumbView;
            public TextView title;

            public ViewHolder(View itemView)
            {
                super(itemView);
                thumbView = (ImageView) itemView.findViewById(R.id.templateThumb);
                title = (TextView) itemView.findViewById(R.id.templateName);
            }
        }
    }

    /**
     * Callback that receives the tapped row view together with its template.
     */
    public interface OnItemClickListener
    {
        void onItemClick(View v, WizObject.WizTemplate2 data);
    }
}
