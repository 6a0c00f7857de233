/*
 * Separate integer ids for message, record, create and clip notifications.
 */
package cn.lormeza.note.constant;

public interface NotificationConstant {
	int MESSAGE_NOTIFICATION_ID = 0;
	int RECORD_NOTIFICATION_ID = 1;
	int CREATE_NOTIFICATION_ID = 2;
	int CLIP_NOTIFICATION_ID = 3;
}
