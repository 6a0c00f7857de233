/*
 * Builds EmailContact entries from the device contacts provider. getPhoneContacts walks phone
 * rows, skips contact ids it has already seen, and runs an email query per contact through
 * getEmailContacts. getPhoneContact looks up a single display name by contact id. Every cursor
 * opened here is closed before the method returns, and a null cursor yields an empty result.
 */
package cn.lormeza.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import cn.lormeza.note.SendEmailBaseActivity.EmailContact;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactUtil {

	/**
	 * The index constants below must match the column order of these projections.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID };

	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_CONTACT_ID_INDEX = 1;

	private static final int EMAIL_ADDRESS_INDEX = 0;
	private static final int EMAIL_DISPLAY_NAME_INDEX = 1;

	private static final String[] EMAIL_PROJECTION = new String[] { Email.DATA, Email.DISPLAY_NAME };

	/**
	 * Starts from phone rows, so contacts with no phone number are never reached. Each contact runs
	 * one more email query.
	 */
	public static ArrayList<EmailContact> getPhoneContacts(Context ctx) {
		ArrayList<EmailContact> emailContacts = new ArrayList<EmailContact>();
		ContentResolver resolver = ctx.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		// A contact with several phone numbers appears in several phone rows. Without this set,
		// their emails would be listed once per number. Example: contact 7 with two numbers gets
		// one email query.
		HashSet<Long> seenIds = new HashSet<Long>();

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到联系人ID
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);
				// add returns false for an id already present, so only the first row of each
				// contact is used.
				if (!seenIds.add(contactid))
					continue;
				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

				ArrayList<EmailContact> currentEmailContacts = getEmailContacts(ctx, String.valueOf(contactid), contactName);
				emailContacts.addAll(currentEmailContacts);
			}

			phoneCursor.close();
		}

		return emailContacts;
	}

	public static ArrayList<EmailContact> getEmailContacts(Context ctx, String contactid, String contactName) {
		ArrayList<EmailContact> emailContacts = new ArrayList<EmailContact>();
		ContentResolver resolver = ctx.getContentResolver();
		// The id is passed as a selection argument, not spliced into the condition.
		String queryCondition = "contact_id = ?";
		Cursor emailCursor = resolver.query(Email.CONTENT_URI, EMAIL_PROJECTION, queryCondition, new String[] { contactid }, null);
		if (emailCursor != null) {
			while (emailCursor.moveToNext()) {
				String emailAddress = emailCursor.getString(EMAIL_ADDRESS_INDEX);
				String emailDisplayName = emailCursor.getString(EMAIL_DISPLAY_NAME_INDEX);

				// Example: a row with address a@x and an empty display name, for contact Li,
				// yields display name Li.
				if (TextUtils.isEmpty(emailDisplayName))
					emailDisplayName = contactName;

				EmailContact contact = new EmailContact(contactName, emailDisplayName, emailAddress);
				emailContacts.add(contact);
			}
			emailCursor.close();
		}
		return emailContacts;
	}
	
	/**
	 * Reads the name from the first matching phone row only. Returns an empty string when there is
	 * no row or the cursor is null.
	 */
	public static String getPhoneContact(Context ctx,String contactId){
		String queryCondition = "contact_id = ?";
		Cursor cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION, queryCondition, new String[] { contactId }, null);
		String name = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
			}
			cursor.close();
		}
		return name;
	}
}
