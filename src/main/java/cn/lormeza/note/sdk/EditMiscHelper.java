/*
 * Swaps the clipboard's primary clip for a plain-text copy of its first item, then later puts the
 * original back. changeClipBoardText keeps the original in mClipData before replacing it.
 * resetClipBoardText restores that clip only if the clipboard still holds the same text, then
 * clears it. Both methods leave the clipboard alone when the copy-HTML setting is on, the clip is
 * an intent, or the text is an open-document URL.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.note.service.NotifyService;
import cn.lormeza.sdk.api.WizProtocol;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class EditMiscHelper
{

	private ClipboardManager mClipBoard;
	/**
	 * Clip saved by changeClipBoardText for resetClipBoardText to restore; null when there is
	 * nothing to restore.
	 */
	private ClipData mClipData;
	private Activity mActivity;

	public EditMiscHelper(Activity act)
	{
		this.mActivity = act;
	}

	public void changeClipBoardText()
	{
		if (WizSystemSettings.isCopyHtmlText(mActivity))
		{
			return;
		}
		
		if (mClipBoard == null)
		{
			mClipBoard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		this.mClipData = this.mClipBoard.getPrimaryClip();
		if (this.mClipData == null)
		{
			return;
		}
		ClipDescription des = this.mClipData.getDescription();
		if (TextUtils.equals(des.getMimeType(0), ClipDescription.MIMETYPE_TEXT_INTENT))
		{
			return;
		}
		Item item = this.mClipData.getItemAt(0);
		if (item == null)
		{
			return;
		}
		CharSequence cs = item.coerceToText(this.mActivity);
		String content = cs.toString();
		if (WizProtocol.isOpenDocumentUrl(content))
		{
			return;
		}
		ClipData changedData = ClipData.newPlainText("data", content);
		this.mClipBoard.setPrimaryClip(changedData);
	}

	public void resetClipBoardText()
	{
		if (mClipBoard == null)
		{
			this.mClipBoard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		if (this.mClipData == null)
		{
			return;
		}
		
		if (WizSystemSettings.isCopyHtmlText(mActivity))
		{
			return;
		}
		
		if (this.mClipData == null)
		{
			return;
		}
		ClipDescription des = this.mClipData.getDescription();
		if (TextUtils.equals(des.getMimeType(0), ClipDescription.MIMETYPE_TEXT_INTENT))
		{
			return;
		}
		Item item = this.mClipData.getItemAt(0);
		if (item == null)
		{
			return;
		}
		CharSequence cs = item.coerceToText(this.mActivity);
		String content = cs.toString();
		if (WizProtocol.isOpenDocumentUrl(content))
		{
			return;
		}
		ClipData current = this.mClipBoard.getPrimaryClip();
		// Restores only if nothing else has been copied since, judged by comparing the current
		// first item's text with the plain copy.
		if (current != null && current.getItemCount() > 0 && TextUtils.equals(current.getItemAt(0).coerceToText(this.mActivity), content))
		{
			this.mClipBoard.setPrimaryClip(this.mClipData);
		}
		this.mClipData = null;
	}

	/**
	 * Restarts each status-bar notification whose setting is enabled.
	 */
	public void reShowNotification()
	{
		if (WizSystemSettings.isStatusBarClipOpen(mActivity))
		{
			NotifyService.excuteCommand(this.mActivity, NotifyService.NotifyCommand.START_CLIP);
		}
		if (WizSystemSettings.isStatusBarCreateOpen(mActivity))
		{
			NotifyService.excuteCommand(this.mActivity, NotifyService.NotifyCommand.START_CREATE);
		}
	}

}
