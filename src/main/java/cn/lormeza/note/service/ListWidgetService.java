/*
 * Feeds a home-screen list widget: the service gives each request a factory that loads documents
 * for the folder name stored in the "widget" shared preferences and builds one row view per
 * document. Rows show title, modified time and location, an attachment marker, and a thumbnail and
 * summary whose visibility follows the view settings. With password protection on, summary and
 * thumbnail are blanked. Tapping a row fills in an intent to view that note by its GUID.
 */
package cn.lormeza.note.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;

import java.util.ArrayList;

public class ListWidgetService extends RemoteViewsService { 
	@Override 
	public RemoteViewsFactory onGetViewFactory(Intent intent) { 
		return new ListRemoteViewsFactory(getApplicationContext(), intent); 
	} 
	
	class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
		private Context mContext;
		
		/**
		 * Starts empty, so getCount returns 0 until the first onDataSetChanged replaces the list.
		 */
		private ArrayList<WizObject.WizDocument> mCurrentDocuments = new ArrayList<WizObject.WizDocument>();  
		
		public ListRemoteViewsFactory(Context context, Intent intent) { 
			mContext = context;  
			// Prepares a Looper only when the calling thread has none, since preparing twice on
			// one thread throws.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		} 
		
		@Override 
		public void onCreate() { 
		} 
		
		@Override 
		public void onDataSetChanged() { 
			// Replaces the whole list on every data-set change rather than merging it.
			SharedPreferences sf = mContext.getSharedPreferences("widget", Context.MODE_PRIVATE);
			String locationName = sf.getString("LocationName", "");
			mCurrentDocuments = WizWidget.loadDocumentsForWidget(mContext, locationName);
		} 
		
		@Override 
		public void onDestroy() {
		} 
		
		@Override 
		public int getCount() { 
			return mCurrentDocuments.size(); 
		} 
		
		@Override 
		public RemoteViews getViewAt(int position) {
			// Out-of-range positions return null instead of throwing, for example after the list
			// shrank between getCount and this call.
			if (position<0 || position>=mCurrentDocuments.size()) {
				return null;
			}
			WizObject.WizDocument document = mCurrentDocuments.get(position);
			WizDbAdapter.WizListDocument listDocument = new WizDbAdapter.WizListDocument(document);
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.list_item_widget_note); 
			
			remoteViews.setOnClickFillInIntent(R.id.widget_note_item, DesktopListenerActivity.getViewNoteIntent(mContext, "", document.guid));
			
			remoteViews.setTextViewText(R.id.widget_note_item_title, listDocument.getTitle(mContext.getString(R.string.top)));
			remoteViews.setTextViewText(R.id.widget_note_item_date_modified, WizDocumentsView.getListNotesDisplayTime(listDocument.getModifiedTime()));
			remoteViews.setTextViewText(R.id.widget_note_item_location, listDocument.getLocation());
			
			// The attachment marker shows only when the cached count in the default user's
			// database is above zero.
			if (WizDatabase.getDb(mContext, WizSystemSettings.getDefaultUserId(mContext), "").getAttachmentsCountFromCache(listDocument.guid) > 0) {
				remoteViews.setViewVisibility(R.id.widget_note_item_attachment, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_note_item_attachment, View.GONE);
			}
			if (WizSystemSettings.isViewOptionShowPic(mContext)) {
				remoteViews.setViewVisibility(R.id.widget_note_item_thumb, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_note_item_thumb, View.GONE);
			}
			if (WizSystemSettings.isViewOptionShowAbs(mContext)) {
				remoteViews.setViewVisibility(R.id.widget_note_item_summary, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_note_item_summary, View.GONE);
			}
			
			// Password protection blanks the summary and paints the thumbnail white even when the
			// settings above made those views visible.
			if (WizSystemSettings.isPasswordProtection(mContext)) {
				remoteViews.setTextViewText(R.id.widget_note_item_summary, "");
				remoteViews.setImageViewResource(R.id.widget_note_item_thumb, R.color.wiz_white);
			} else {
				WizObject.WizAbstract doc_abs = WizDocumentAbstractCache.getAbstractDirect(mContext, WizSystemSettings.getDefaultUserId(mContext), document.guid);
				String summary = "";
				Bitmap bitmap = null;
				if (doc_abs != null) {
					summary = doc_abs.abstractText;
					bitmap = doc_abs.abstractImage;
				}
				remoteViews.setTextViewText(R.id.widget_note_item_summary, summary);

				// A recycled bitmap cannot be drawn, so it falls back to the white fill like a
				// missing one.
				if (bitmap != null && !bitmap.isRecycled()) {
					remoteViews.setImageViewBitmap(R.id.widget_note_item_thumb, bitmap);
				} else {
					remoteViews.setImageViewResource(R.id.widget_note_item_thumb, R.color.wiz_white);
				}
			}
			
			return remoteViews;
		} 
		
		@Override 
		public RemoteViews getLoadingView() { 
			// Returning null lets the host use its default loading view.
			return null; 
		} 
		
		@Override 
		public int getViewTypeCount() { 
			return 1; 
		} 
		
		/**
		 * Ids are plain positions and marked unstable, so an id does not follow a note across
		 * reloads.
		 */
		@Override 
		public long getItemId(int position) { 
			return position; 
		} 
		
		@Override 
		public boolean hasStableIds() { 
			return false; 
		}

	}
}
