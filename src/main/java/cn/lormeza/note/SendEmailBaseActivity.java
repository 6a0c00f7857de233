package cn.lormeza.note;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.custom.chipEdit.ChipEditor;
import cn.lormeza.custom.chipEdit.RecipientChip;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

/**
 * Email form: recipients, subject, reply-to sender, a copy to the sender and a message.
 * Subclasses fill the senders in initParams and send in sendEmailAction, which runs on a worker
 * thread; a send that succeeds ends the screen with RESULT_OK.
 */
public abstract class SendEmailBaseActivity extends WizBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /** An address of the device contacts: the contact's name, the address's own name, the address. */
    public static class EmailContact {
        public final String contactName;
        public final String displayName;
        public final String email;

        public EmailContact(String contactName, String displayName, String email) {
            this.contactName = contactName;
            this.displayName = displayName;
            this.email = email;
        }
    }

    private ChipEditor mRecipients;
    private EditText mSubject;
    private EditText mContent;
    private CheckBox mCopy2Me;
    private CheckBox mShowMoreSender;
    private TextView mSenderFirstView;
    private TextView mSenderSecondView;
    private String mSenderFirst;
    private String mSenderSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        setTitle(R.string.action_share_note2friend_by_email);
        initParams();
    }

    protected void initParams() {
        mRecipients = (ChipEditor) findViewById(R.id.send_email_recipients);
        mSubject = (EditText) findViewById(R.id.send_email_subject);
        mContent = (EditText) findViewById(R.id.send_email_content);
        mCopy2Me = (CheckBox) findViewById(R.id.send_email_copy_to_me);
        mSenderFirstView = (TextView) findViewById(R.id.send_email_sender_first);
        mSenderSecondView = (TextView) findViewById(R.id.send_email_sender_second);
        mShowMoreSender = (CheckBox) findViewById(R.id.send_email_show_more_sender);
        mShowMoreSender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSenderSecondView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Tapping the other sender makes it the reply-to address.
        mSenderSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = mSenderFirst;
                setSenderFirst(mSenderSecond);
                setSenderSecond(first);
            }
        });
    }

    /** The reply-to address of the email. */
    protected String getSenderFirst() {
        return mSenderFirst;
    }

    protected void setSenderFirst(String sender) {
        mSenderFirst = sender;
        mSenderFirstView.setText(getString(R.string.send_email_reply_to, sender));
    }

    protected void setSenderSecond(String sender) {
        mSenderSecond = sender;
        mSenderSecondView.setText(sender);
    }

    /** For a single sender: no other one to choose. */
    protected void hideShowMoreSenderCheckbox() {
        mShowMoreSender.setChecked(false);
        mShowMoreSender.setVisibility(View.GONE);
    }

    /**
     * ','-separated: the address of each chip, then the addresses typed after the chips.
     */
    protected String getRecipientEmailList() {
        Editable text = mRecipients.getText();
        StringBuilder typed = new StringBuilder(text);
        ArrayList<String> emails = new ArrayList<>();
        RecipientChip[] chips = mRecipients.getSortedRecipients();
        // From the last chip back, so the earlier spans keep their offsets in typed.
        for (int i = chips.length - 1; i >= 0; i--) {
            emails.add(0, chips[i].getDisplay().toString().trim());
            typed.delete(text.getSpanStart(chips[i]), text.getSpanEnd(chips[i]));
        }
        emails.addAll(WizMisc.string2ArrayList(typed.toString(), ",; "));
        return WizMisc.stringArray2Strings(emails, ',');
    }

    protected String getSubject() {
        return mSubject.getText().toString();
    }

    protected String emailContent() {
        return mContent.getText().toString();
    }

    protected boolean copy2Me() {
        return mCopy2Me.isChecked();
    }

    /**
     * Runs on a worker thread. Checks the recipients: at least one, each a valid address; the
     * exception message names the fault.
     */
    protected void sendEmailAction() throws Exception {
        ArrayList<String> emails = WizMisc.string2ArrayList(getRecipientEmailList(), ',');
        if (emails.isEmpty()) {
            throw new IllegalArgumentException(getString(R.string.send_email_no_recipient));
        }
        for (String email : emails) {
            if (!HTMLUtil.verifyEmail(email)) {
                throw new IllegalArgumentException(getString(R.string.error_message_invalid_email_address, email));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is the string id, which onOptionsItemSelected matches.
        menu.add(Menu.NONE, R.string.send_email_send, Menu.NONE, R.string.send_email_send)
                .setIcon(R.drawable.icon_action_ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.send_email_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        WizLoading.showLoading(this, R.string.send_feedback_progress);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object params) throws Exception {
                sendEmailAction();
                return null;
            }

            @Override
            public void onEnd(Object params, Object result) {
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(SendEmailBaseActivity.this, R.string.send_feedback_finish);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onException(Object params, Exception e) {
                Logger.printExceptionToFile(e);
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(SendEmailBaseActivity.this, TextUtils.isEmpty(e.getMessage())
                        ? getString(R.string.send_email_failed) : e.getMessage());
            }
        });
    }
}
