/*
 * Shows the first screen for a signed-out user: a two-page swipe guide with a dot indicator, and
 * four entry buttons. Social login, sign-in and account creation each start another activity for a
 * result. An OK result from any of them hides the buttons, opens the account home and closes this
 * screen. The default-account button signs in directly and closes the screen on success. OEM
 * preferences can remove three of the buttons, and password protection is switched off when the
 * screen is created.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends WizBaseActivity implements View.OnClickListener
{
    /**
     * Inflated in onCreate before any lookup, and every findViewById2 call searches it rather than
     * the activity.
     */
    private View mView;
    /**
     * Holds one dot per guide item, in page order, so onPageSelected can match a dot index to a
     * page position.
     */
    private List<ImageView> mDotViews;
    /**
     * Filled once by the static initializer and passed straight to the pager adapter, which reads
     * it by position.
     */
    private static final List<GuideItem> GUIDE_ITEMS = new ArrayList<>();

    public static final int ACTIVITY_ID;

    static
    {
        GUIDE_ITEMS.add(new GuideItem(R.drawable.background_welcome_user_guide_1,
                R.string.app_name, R.string.welcome_help));
        GUIDE_ITEMS.add(new GuideItem(R.drawable.background_welcome_user_guide_2,
                R.string.welcome_title, R.string.welcome_supporting));

        // The request code is fixed when the class loads and is used by startForResult.
        ACTIVITY_ID = WizMisc.getActivityId();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WizSystemSettings.setStopPasswordProtection(this, true);

        mView = View.inflate(this, R.layout.activity_welcome, null);

        // This works before setContentView because the pager and indicator are found in mView, not
        // in the activity's content.
        initViewPager();
        setContentView(mView);
        getSupportActionBar().hide();
        this.init();
    }

    private void init()
    {
        View loginDefaultAccount = getLoginDefaultButton();
        loginDefaultAccount.setOnClickListener(this);
        getLoginButton().setOnClickListener(this);
        getCreateButton().setOnClickListener(this);
        getOpenIDButton().setOnClickListener(this);

        // showView hides its view when the flag is true, so the create button disappears when the
        // register-hiding preference is set.
        showView(getCreateButton(), OEMPreferences.isHideRegister());
        {
            boolean isHideSocialLogin = OEMPreferences.isHideSocialLogin();
            boolean isHideTryWithoutSignUp = OEMPreferences.isHideTryWithoutSignUp();
            showView(getOpenIDButton(), isHideSocialLogin);
            showView(loginDefaultAccount, isHideTryWithoutSignUp);

        }
    }

    private void initViewPager()
    {
        ViewPager viewPager = (ViewPager) findViewById2(R.id.welcome_user_guide);
        ViewGroup indicator = (ViewGroup) findViewById2(R.id.welcome_user_guide_indicator);

        // Adds a 12dp gap between pages, converted to pixels for this screen.
        viewPager.setPageMargin(UnitUtil.dip2px(this, 12));
        mDotViews = new ArrayList<>(GUIDE_ITEMS.size());
        for (int index = 0; index < GUIDE_ITEMS.size(); index++)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These 8dp side margins are the params passed to addView below, and they replace the
            // params set on the dot itself.
            layoutParams.setMargins(UnitUtil.dip2px(this, 8), 0, UnitUtil.dip2px(this, 8), 0);

            ImageView dot = new ImageView(this);
            dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mDotViews.add(dot);

            // The pager starts on page 0, so only the first dot starts focused.
            if (index == 0)
            {
                dot.setBackgroundResource(R.drawable.icon_point_focused);
            } else
            {
                dot.setBackgroundResource(R.drawable.icon_point_unfocused);
            }

            indicator.addView(dot, layoutParams);
        }

        viewPager.setAdapter(new UserGuidePagerAdapter(this, GUIDE_ITEMS));
        viewPager.setOnPageChangeListener(new UserGuidePageListener());
    }

    private View findViewById2(int aId)
    {
        return mView.findViewById(aId);
    }

    /**
     * True sets the view to GONE and false leaves it as it is, so this method never makes a view
     * visible.
     */
    private void showView(View view, boolean show)
    {
        if (show)
        {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Holds three resource ids for one guide page; the constructor takes them in image, title,
     * content order.
     */
    private static class GuideItem
    {
        private Integer contentResId;
        private Integer imageResId;
        private Integer titleResId;

        public GuideItem(Integer imageResId, Integer titleResId, Integer contentResId)
        {
            this.contentResId = contentResId;

            this.imageResId = imageResId;
            this.titleResId = titleResId;
        }

        public Integer getContentResId()
        {
            return this.contentResId;
        }

        public Integer getImageResId()
        {
            return this.imageResId;
        }

        public Integer getTitleResId()
        {
            return this.titleResId;
        }
    }

    private View getCreateButton()
    {
        return findViewById2(R.id.welcome_create_account);
    }

    private View getLoginButton()
    {
        return findViewById2(R.id.welcome_login_account);
    }

    private View getLoginDefaultButton()
    {
        return findViewById2(R.id.welcome_login_default_account);
    }

    private View getOpenIDButton()
    {
        return findViewById2(R.id.welcome_login_account_open_id);
    }


    /**
     * INVISIBLE keeps the buttons' space in the layout, unlike GONE. It is called with false after
     * a successful sign-in so the buttons vanish while the home screen opens.
     */
    private void setButtonVisibility(boolean enable)
    {
        int visibility;
        if (enable)
        {
            visibility = View.VISIBLE;
        } else
        {
            visibility = View.INVISIBLE;
        }

        getLoginButton().setVisibility(visibility);
        getCreateButton().setVisibility(visibility);
        getLoginDefaultButton().setVisibility(visibility);
        getOpenIDButton().setVisibility(visibility);
    }

    /**
     * onActivityResult in the caller can match the result by ACTIVITY_ID.
     */
    public static void startForResult(Activity activity)
    {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.welcome_login_account_open_id:
                // start choose sns type activity
                OpenIdChooseSnsTypeActivity.startForResult(this);
                break;

            case R.id.welcome_login_default_account:
                // The default-user login adds the default notes before the home activity starts.
                LoginHelper.clientLoginDefaultUser(this, new LoginHelper.LoginListener() {
                    // Only onSuccess acts; start and failure leave the screen unchanged.
                    public void onStart() {
                    }

                    public void onSuccess(String message) {
                        ActivityHelper.startAccountHomeActivity(WelcomeActivity.this);
                        finish();
                    }

                    public void onFail(String message) {
                    }
                });
                break;
            case R.id.welcome_login_account:
                // start login activity
                LoginActivity.startForResult(this);
                break;
            case R.id.welcome_create_account:
                // start create account activity
                CreateAccountActivity.startForResult(this);
                break;
        }
    }

    private class UserGuidePageListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // Every dot is set focused and then every non-selected dot is reset. For position 1 of
            // 2, dot 0 ends unfocused and dot 1 ends focused.
            for (int index = 0; index < mDotViews.size(); index++)
            {
                ImageView dot = mDotViews.get(index);

                dot.setBackgroundResource(R.drawable.icon_point_focused);
                if (position != index)
                {
                    dot.setBackgroundResource(R.drawable.icon_point_unfocused);
                }
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results from the three sign-in request codes close the screen; a cancel or any
        // other code leaves it as is.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == LoginActivity.ACTIVITY_ID ||
                    requestCode == CreateAccountActivity.ACTIVITY_ID ||
                    requestCode == OpenIdChooseSnsTypeActivity.ACTIVITY_ID)
            {
                // Hides the buttons before opening home, so none are tapped again while finish
                // takes effect.
                setButtonVisibility(false);
                ActivityHelper.startAccountHomeActivity(this);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private class UserGuidePagerAdapter extends PagerAdapter
    {
        private Context mContext;
        private List<GuideItem> mDataList;

        public UserGuidePagerAdapter(Context context, List<GuideItem> dataList)
        {
            mContext = context;
            mDataList = dataList;
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key, so identity is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Finds the page by the Integer position tag set in instantiateItem; findViewWithTag
            // compares tags with equals.
            container.removeView(container.findViewWithTag(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page is inflated fresh with no parent and attached below via addView.
            View view = View.inflate(mContext, R.layout.view_pager_item_welcome_user_guide, null);

            ImageView itemImageView = (ImageView) view.findViewById(R.id.welcome_view_pager_item_image);
            TextView itemTitleTextView = (TextView) view.findViewById(R.id.welcome_view_pager_item_title);
            TextView itemContentTextView = (TextView) view.findViewById(R.id.welcome_view_pager_item_content);

            // The image is set as a background, and the title and content are set from string
            // resource ids, with each Integer unboxed.
            itemImageView.setBackgroundResource(mDataList.get(position).getImageResId());
            itemTitleTextView.setText(mDataList.get(position).getTitleResId());
            itemContentTextView.setText(mDataList.get(position).getContentResId());

            view.setTag(position);
            container.addView(view);
            return view;
        }
    }
}
