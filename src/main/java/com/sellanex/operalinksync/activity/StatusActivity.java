/*
 * Shows the sync status log as a list, one row per record from the OperaLinkSync status provider,
 * through a managed cursor bound to StatusAdapter. Each row's layout depends on which nullable
 * columns it has: title plus error message, error message only, or neither. newView inflates the
 * shared row layout, hides the fields that layout lacks and caches the subviews in a ViewHolder;
 * bindView then sets the texts, an icon and label looked up by status code, and the record's date
 * and time in the device's format.
 */
package com.sellanex.operalinksync.activity;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanex.operalinksync.R;
import com.sellanex.provider.OperaLinkSync;

import java.text.DateFormat;
import java.util.Date;

public class StatusActivity extends ListActivity
{
	private static class StatusAdapter extends CursorAdapter
	{
		/**
		 * Must equal the number of VIEWTYPE constants, 0 to 2, because a ListView needs every item
		 * view type below getViewTypeCount.
		 */
		private static final int VIEWTYPE_COUNT = 3;
		
		private static final int VIEWTYPE_STATUS = 0;
		private static final int VIEWTYPE_STATUSERRORMESSAGE = 1;
		private static final int VIEWTYPE_STATUSTITLEERRORMESSAGE = 2;
		
		/**
		 * Subviews found once in newView and kept as the view tag so bindView skips the lookup;
		 * viewType records which fields newView hid.
		 */
		static class ViewHolder
		{
			int viewType;
			ImageView icon;
			TextView title;
			TextView status;
			TextView errorMessage;
			TextView time;
		}
		
		private LayoutInflater mInflater;
		private int mTimeIndex;
		private int mStatusIndex;
		private int mTitleIndex;
		private int mErrorMessageIndex;
		private DateFormat mDateFormat;
		private DateFormat mTimeFormat;
		/**
		 * Both tables are indexed by the status code, filled for the known codes in the
		 * constructor.
		 */
		private Bitmap[] mIcons = new Bitmap[OperaLinkSync.Status.STATUS_LENGTH];
		private CharSequence[] mText = new CharSequence[OperaLinkSync.Status.STATUS_LENGTH];
		
		public StatusAdapter(Context context, Cursor c)
		{
			super
			(
				context,
				c
			);
			
			mInflater = LayoutInflater.from(context);
			mIcons[OperaLinkSync.Status.STATUS_OK] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_ok);
			mIcons[OperaLinkSync.Status.STATUS_CONNECTIONFAILED] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_connectionfailed);
			mIcons[OperaLinkSync.Status.STATUS_AUTHENTICATIONFAILED] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_authenticationfailed);
			mIcons[OperaLinkSync.Status.STATUS_UNEXPECTEDRESPONSE] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_unexpectedresponse);
			mIcons[OperaLinkSync.Status.STATUS_CONFIGURATIONERROR] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_configurationerror);
			mText[OperaLinkSync.Status.STATUS_OK] = context.getText(R.string.statusOK);
			mText[OperaLinkSync.Status.STATUS_CONNECTIONFAILED] = context.getText(R.string.statusConnectionFailed);
			mText[OperaLinkSync.Status.STATUS_AUTHENTICATIONFAILED] = context.getText(R.string.statusAuthenticationFailed);
			mText[OperaLinkSync.Status.STATUS_UNEXPECTEDRESPONSE] = context.getText(R.string.statusUnexpectedResponse);
			mText[OperaLinkSync.Status.STATUS_CONFIGURATIONERROR] = context.getText(R.string.statusConfigurationError);
			
			// Indexes are read once from the first cursor and used for every row, so any cursor
			// this adapter shows needs the same columns.
			mTimeIndex = c.getColumnIndex(OperaLinkSync.Status.TIME);
			mStatusIndex = c.getColumnIndex(OperaLinkSync.Status.STATUS);
			mTitleIndex = c.getColumnIndex(OperaLinkSync.Status.TITLE);
			mErrorMessageIndex = c.getColumnIndex(OperaLinkSync.Status.ERRORMESSAGE);
			
			mDateFormat = android.text.format.DateFormat.getDateFormat(context);
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		}
		
		@Override
		public int getViewTypeCount()
		{
			return VIEWTYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			Cursor cursor = getCursor();
			// Rows the cursor cannot reach are reported as IGNORE_ITEM_VIEW_TYPE, which keeps
			// their views out of recycling.
			return cursor.moveToPosition(position) ? getCursorViewType(cursor) : IGNORE_ITEM_VIEW_TYPE;
		}
		
		public int getCursorViewType(Cursor cursor)
		{
			// A title picks the full layout even when the message is null; otherwise a non-null
			// message picks the middle one. A row titled "Work" without a message still gets
			// VIEWTYPE_STATUSTITLEERRORMESSAGE.
			return
				(cursor.isNull(mTitleIndex) == false) ? VIEWTYPE_STATUSTITLEERRORMESSAGE :
				(cursor.isNull(mErrorMessageIndex) == false) ? VIEWTYPE_STATUSERRORMESSAGE :
				VIEWTYPE_STATUS;
		}
        
		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = mInflater.inflate
			(
				R.layout.statusentry,
				parent,
				false
			);
			
			ViewHolder holder = new ViewHolder();
			// The type is fixed when the view is built; since getItemViewType reports the same
			// value, the ListView only reuses this view for rows of that type, so bindView can
			// rely on it.
			holder.viewType = getCursorViewType(cursor);
			holder.icon = (ImageView)view.findViewById(R.id.imageViewIcon);
			holder.title = (TextView)view.findViewById(R.id.textViewTitle);
			holder.status = (TextView)view.findViewById(R.id.textViewStatus);
			holder.errorMessage = (TextView)view.findViewById(R.id.textViewErrorMessage);
			holder.time = (TextView)view.findViewById(R.id.textViewTime);
			view.setTag(holder);
			
			switch (holder.viewType)
			{
				case VIEWTYPE_STATUSERRORMESSAGE:
					holder.title.setVisibility(View.GONE);
					break;

				case VIEWTYPE_STATUS:
					holder.title.setVisibility(View.GONE);
					holder.errorMessage.setVisibility(View.GONE);
					break;
			}
			
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder holder = (ViewHolder)view.getTag();

			switch (holder.viewType)
			{
				case VIEWTYPE_STATUSTITLEERRORMESSAGE:
					// Falls through so the title layout also sets its error message;
					// VIEWTYPE_STATUS sets neither.
					holder.title.setText(cursor.getString(mTitleIndex));
				case VIEWTYPE_STATUSERRORMESSAGE:
					holder.errorMessage.setText(cursor.getString(mErrorMessageIndex));
					break;
			}
			
			int status = cursor.getInt(mStatusIndex);
			// Codes outside the tables show the raw number and no icon, so a code of -1 displays
			// "-1".
			if (status >= 0 && status < mIcons.length)
			{
				holder.icon.setImageBitmap(mIcons[status]);
				holder.status.setText(mText[status]);
			}
			else
			{
				holder.icon.setImageBitmap(null);
				holder.status.setText(Integer.toString(status));
			}
			
			// The column holds milliseconds since the epoch, as Date expects; the row shows the
			// date, a space, then the time.
			Date date = new Date(cursor.getLong(mTimeIndex));
			holder.time.setText(mDateFormat.format(date) + " " + mTimeFormat.format(date));
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status);
		((TextView)findViewById(R.id.textViewSubTitle)).setText(getText(R.string.layoutLabelStatus));
		
		// managedQuery ties the cursor to this activity's lifecycle; no projection, selection or
		// sort order is given.
		Cursor cursor = managedQuery(OperaLinkSync.Status.CONTENT_URI, null, null, null, null);
		StatusAdapter adapter = new StatusAdapter(this, cursor);
		setListAdapter(adapter);
	}
}
