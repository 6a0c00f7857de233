/*
 * Builds email contact entries from the device address book. It first walks the phone-number rows
 * to find each contact id. For each id it then queries that contact's email rows, and each email
 * becomes one EmailContact. A separate lookup returns a contact's display name from its phone
 * rows.
 */
package cn.lormeza.note.sdk;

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
   * The index constants below must follow the order of the columns in these projections.
   */
  private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME,
      Phone.CONTACT_ID };
  private static final int PHONES_DISPLAY_NAME_INDEX = 0;
  private static final int PHONES_CONTACT_ID_INDEX = 1;
  private static final String[] EMAIL_PROJECTION = new String[] { Email.DATA1, Email.DISPLAY_NAME };
  private static final int EMAIL_ADDRESS_INDEX = 0;
  private static final int EMAIL_DISPLAY_NAME_INDEX = 1;

  /**
   * Runs one email query per contact, so a contact with several numbers adds its emails once.
   */
  public static ArrayList<EmailContact> getPhoneContacts(Context context) {
    ArrayList<EmailContact> emails = new ArrayList<EmailContact>();
    Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,
        PHONES_PROJECTION, null, null, null);
    // The phone table holds one row per number, so ids already handled are skipped. add returns
    // false for a repeat.
    HashSet<Long> seenIds = new HashSet<Long>();
    // A null cursor yields an empty list.
    if (phoneCursor != null) {
      while (phoneCursor.moveToNext()) {
        Long contactId = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);
        if (!seenIds.add(contactId)) {
          continue;
        }
        String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
        emails.addAll(getEmailContacts(context, String.valueOf(contactId), name));
      }
      phoneCursor.close();
    }
    return emails;
  }

  public static ArrayList<EmailContact> getEmailContacts(Context context, String id, String name) {
    ArrayList<EmailContact> emails = new ArrayList<EmailContact>();
    ContentResolver cr = context.getContentResolver();
    String where = Email.CONTACT_ID + " = ?";
    Cursor emailCursor = cr.query(Email.CONTENT_URI, EMAIL_PROJECTION, where,
        new String[] { String.valueOf(id) }, null);
    if (emailCursor != null) {
      while (emailCursor.moveToNext()) {
        String email = emailCursor.getString(EMAIL_ADDRESS_INDEX);
        String displayName = emailCursor.getString(EMAIL_DISPLAY_NAME_INDEX);
        // An email row with no display name of its own falls back to the name taken from the phone
        // row.
        if (TextUtils.isEmpty(displayName)) {
          displayName = name;
        }
        // Each email gives one entry. A contact with two addresses yields two entries with the
        // same name.
        emails.add(new EmailContact(name, displayName, email));
      }
      emailCursor.close();
    }
    return emails;
  }

  /**
   * Returns the display name from the first phone row for this contact id. It returns "" when the
   * cursor is null or has no rows.
   */
  public static String getPhoneContact(Context context, String id) {
    String where = Phone.CONTACT_ID + " = ?";
    Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION,
        where, new String[] { String.valueOf(id) }, null);
    if (phoneCursor != null) {
      try {
        if (phoneCursor.moveToFirst()) {
          String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
          return name;
        }
      } finally {
        // The finally block closes the cursor even when the name is returned from inside the try.
        phoneCursor.close();
      }
    }
    return "";
  }
}
