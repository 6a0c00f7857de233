/*
 * Opens a note for viewing, with an optional list of sibling titles beside it. One of the static
 * start methods builds the launch intent and parks the title list in a static field. onCreate then
 * opens the database for the given knowledge base and adds the details fragment, then the titles
 * fragment. Those fragments read their inputs back through the listener getters. Picking a title
 * switches the database and asks the details fragment to show that note. The titles panel appears
 * only on a landscape tablet when a title list has entries.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment;
import cn.lormeza.note.fragment.ViewNoteDetailsForPhoneFragment;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalDeviceUtil;
import cn.lormeza.note.tablet.ViewNoteDetailsForTabletFragment;
import cn.lormeza.note.tablet.ViewNoteTitlesBaseFragment;
import cn.lormeza.note.tablet.ViewNoteTitlesForDocumentsFragment;
import cn.lormeza.note.tablet.ViewNoteTitlesForMessagesFragment;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

/**
 * The activity is the listener for both the details and the titles fragments, and each fragment
 * calls back with its own arguments bundle to read the launch extras.
 */
@SuppressWarnings("ConstantConditions")
public class ViewNoteActivity extends WizBaseActivity implements ViewNoteDetailsBaseFragment.OnViewNoteDetailsFragmentInteractionListener, ViewNoteTitlesBaseFragment.OnViewNoteTitleSelectedListener
{
    private WizDatabase mDb;
    /**
     * Set only by the document start overload before launch, and static, so the value stays across
     * launches. getDocuments and isTitlesShow both read it.
     */
    private static ArrayList<WizDocument> mDocuments;
    /**
     * Set only by the message start overload and kept statically like mDocuments, so it can still
     * hold a list from an earlier message launch.
     */
    private static ArrayList<WizMessage> mMessages;
    /**
     * Stored under the "Type" extra and read by initTitlesFragment to choose the titles fragment;
     * any other value, including the -1 default, creates no titles fragment.
     */
    private static final int TYPE_DOCUMENT = 0;
    private static final int TYPE_MESSAGE = 1;
    private View mTitlesContainer;
    private ViewNoteTitlesBaseFragment mTitlesFragment;
    /**
     * Saved by the public startAttachmentList so the private no-argument overload, run by
     * reflection, can read both values.
     */
    private WizDocument mStartAttachDocument;
    private Fragment mStartAttachFragment;


    /**
     * Orientation is one input to isTitlesShow, so every rotation re-runs it; turning a tablet to
     * portrait hides both the container and the fragment. commitAllowingStateLoss lets the commit
     * go through even if state was already saved.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (isTitlesShow())
        {
            mTitlesContainer.setVisibility(View.VISIBLE);
            fragmentTransaction.show(mTitlesFragment);
        }
        else
        {
            mTitlesContainer.setVisibility(View.GONE);
            fragmentTransaction.hide(mTitlesFragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithoutBaseLayout(R.layout.activity_view_note);
        initParams();
    }

    /**
     * The details fragment sees each key first, and a true result consumes the event before the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        ViewNoteDetailsBaseFragment detailsFragment = getDetailsFragment();
        boolean preventKeyDown = detailsFragment.onKeyDown(keyCode);
        if (preventKeyDown)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTitleSelected(String kbGuid, String documentGuid)
    {
        // The database must match the selected note's knowledge base before the details fragment
        // loads it.
        refreshDb(kbGuid);
        ViewNoteDetailsBaseFragment detailsFragment = getDetailsFragment();
        if(detailsFragment !=null)
            detailsFragment.viewNextDocument(kbGuid, documentGuid);
        else
            initDetailsFragment(getIntent().getExtras());
    }

    @Override
    public void removeCurrentTitleIfDocuments()
    {
        ViewNoteTitlesBaseFragment fragment = getTitlesFragment();

        // Removal happens only for document title lists, and only while the panel is visible.
        if (fragment instanceof ViewNoteTitlesForDocumentsFragment && isTitlesShow())
        {
            ViewNoteTitlesForDocumentsFragment documentsFragment = (ViewNoteTitlesForDocumentsFragment) fragment;
            documentsFragment.removeCurrentTitle();
        }
    }

    @Override
    public void startAttachmentList(Fragment fragment, WizDocument document)
    {
        mStartAttachFragment = fragment;
        mStartAttachDocument = document;
        try
        {
            // The private no-argument startAttachmentList is found by name and handed to the
            // permission helper with this activity; if the lookup fails, the trace is printed and
            // no list starts.
            PermissionUtil.executeWithCheckExternal(this, this, ViewNoteActivity.class.getDeclaredMethod("startAttachmentList"));
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getDocumentGuid(Bundle arguments)
    {
        return arguments.getString("DocumentGuid");
    }

    @Override
    public String getKbGuid(Bundle arguments)
    {
        return arguments.getString("KbGuid");
    }

    @Override
    public String getKeywords(Bundle arguments)
    {
        return arguments.getString("Keywords");
    }

    @Override
    public ArrayList<WizDocument> getDocuments(Bundle aArguments)
    {
        // The bundle is ignored; the static list set by start is returned.
        return mDocuments;
    }

    @Override
    public boolean isForceCheckChangedOnServer(Bundle aArguments)
    {
        // True only when getCommonIntent was called from a DesktopListenerActivity.
        return aArguments.getBoolean("ForceCheckChangedOnServer", false);
    }

    @Override
    public long getMessageId(Bundle aArguments)
    {
        // Bundle.getLong yields 0 when the key is absent, which is the case for document launches.
        return aArguments.getLong("MessageId");
    }

    @Override
    public ArrayList<WizMessage> getMessages(Bundle aArguments)
    {
        return mMessages;
    }

    private void initParams()
    {
        // The extras must be present; KbGuid picks the database before any fragment is created.
        Bundle bundle = getIntent().getExtras();
        refreshDb(bundle.getString("KbGuid"));
        initFragment(bundle);
    }

    private void refreshDb(String kbGuid)
    {
        // Replaces the database reference with the one for the current user and the given
        // knowledge base.
        mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), kbGuid);
    }

    private boolean isTitlesShow()
    {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // All three must hold. For example, a landscape tablet with three documents and a null
        // message list returns true, and the same lists on a phone return false.
        return isLandscape && WizLocalDeviceUtil.isTablet(this) &&  !( WizMisc.isEmptyArray(mDocuments) && WizMisc.isEmptyArray(mMessages));
    }

    private void initTitlesFragment(Bundle bundle)
    {
        mTitlesContainer = findViewById(R.id.view_note_titles_container);

        FragmentManager fm = getFragmentManager();
        // After a recreation the fragment manager already holds the titles fragment, so it is
        // reused and only the container's visibility is set.
        if (fm.findFragmentById(R.id.view_note_titles_container) != null)
        {
            mTitlesFragment = getTitlesFragment();
            if ( !isTitlesShow() )
            {
                mTitlesContainer.setVisibility(View.GONE);
            }
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        int type = bundle.getInt("Type", -1);
        switch (type)
        {
            case TYPE_DOCUMENT:
                mTitlesFragment = new ViewNoteTitlesForDocumentsFragment();
                break;
            case TYPE_MESSAGE:
                mTitlesFragment = new ViewNoteTitlesForMessagesFragment();
                break;
        }

        if (mTitlesFragment != null)
        {
            mTitlesFragment.setArguments(bundle);
            ft.add(R.id.view_note_titles_container, mTitlesFragment);
            // When the panel should not show, both the fragment and its container are hidden in
            // the same setup.
            if ( !isTitlesShow() )
            {
                ft.hide(mTitlesFragment);
                mTitlesContainer.setVisibility(View.GONE);
            }
            ft.commit();
        }
    }

    private void initFragment(Bundle bundle)
    {
        // Details are added before titles; both read the same extras bundle.
        initDetailsFragment(bundle);
        initTitlesFragment(bundle);
    }

    private void initDetailsFragment(Bundle bundle)
    {

        FragmentManager fm = getFragmentManager();
        // A restored details fragment is kept, because adding another would stack two in the same
        // container.
        if (fm.findFragmentById(R.id.view_note_details_container) != null)
        {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ViewNoteDetailsBaseFragment ft_fragment;
        // The tablet variant differs from the phone variant; both share the base type the rest of
        // the activity uses.
        if(WizLocalDeviceUtil.isTablet(this))
            ft_fragment = new ViewNoteDetailsForTabletFragment();
        else
            ft_fragment =  new ViewNoteDetailsForPhoneFragment();

        ft_fragment.setArguments(bundle);
        ft_fragment.setHasOptionsMenu(true);
        ft.add(R.id.view_note_details_container, ft_fragment);
        ft.commit();

    }

    private void startAttachmentList()
    {
        // The fragment stored earlier receives the result, and the knowledge base comes from the
        // current mDb, so it follows the last title selection.
        AttachmentListActivity.startForResult(mStartAttachFragment, mDb.getKbGuid(), mStartAttachDocument.guid);
    }

    private ViewNoteDetailsBaseFragment getDetailsFragment()
    {
        return (ViewNoteDetailsBaseFragment) getFragmentManager().findFragmentById(R.id.view_note_details_container);
    }


    private ViewNoteTitlesBaseFragment getTitlesFragment()
    {
        return (ViewNoteTitlesBaseFragment) getFragmentManager().findFragmentById(R.id.view_note_titles_container);
    }

    /**
     * Only the launching context decides ForceCheckChangedOnServer; all other extras are common to
     * both start overloads.
     */
    private static Intent getCommonIntent(Context context, String kbGuid, String documentGuid, int type)
    {
        Intent intent = new Intent(context, ViewNoteActivity.class);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("DocumentGuid", documentGuid);
        intent.putExtra("Type", type);

        if (context instanceof DesktopListenerActivity)
        {
            intent.putExtra("ForceCheckChangedOnServer", true);
        }
        return intent;
    }

    public static void start(Context context, String aMessageKbGuid, String aMessageSenderOwnerGuid, long aMessageId, ArrayList<WizMessage> aDocumentsForNoteTitles, String[] keywords)
    {
        // The sender owner guid travels in the DocumentGuid extra.
        Intent intent = getCommonIntent(context,
                aMessageKbGuid, aMessageSenderOwnerGuid, TYPE_MESSAGE);

        intent.putExtra("MessageId", aMessageId);

        // ArrayList.clone makes a shallow copy, so later changes to the caller's list do not
        // change the titles. Unlike the document overload, there is no null check on this list.
        mMessages = (ArrayList<WizMessage>) aDocumentsForNoteTitles.clone();

        if (keywords != null)
        {
            // Keywords are joined with single spaces, so {"red","fox"} becomes "red fox".
            intent.putExtra("Keywords", TextUtils.join(" ", keywords));
        }

        context.startActivity(intent);
    }

    public static void start(Context context, String dbkGuid, String documentGuid, ArrayList<WizDocument> documentsForNoteTitles, String keywords)
    {
        Intent intent = getCommonIntent(context,
                dbkGuid, documentGuid, TYPE_DOCUMENT);

        // A null list becomes an empty one, which isTitlesShow counts as empty.
        if(documentsForNoteTitles != null)
        {
            mDocuments = (ArrayList<WizDocument>) documentsForNoteTitles.clone();
        }
        else
        {
            mDocuments = new ArrayList<WizDocument>();
        }

        if (keywords != null)
        {
            intent.putExtra("Keywords", keywords);
        }

        context.startActivity(intent);
    }

}
