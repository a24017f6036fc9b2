/*
 * Keeps a list of SetupItem rows in an ArrayAdapter and mirrors that list into
 * DeviceContentProvider. init fills the list with the current user's rows. addSetup, editSetup and
 * deleteDevice change the adapter first and then call updateDB, which rewrites all of that user's
 * rows in list order. The selected index is plain state, with -1 meaning no selection; only
 * setItems resets it, and inserts or removals leave it unchanged.
 */
package com.mitarix.android.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mitarix.android.contentprovider.DeviceContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.SetupItem;
import com.zalvavik.android.activity.R;

import java.util.ArrayList;

public class SetupStringAdapter extends ArrayAdapter<SetupItem> {
	/**
	 * This is the same list object given to super, so rows inserted or removed through the adapter
	 * appear here, and updateDB reads the current order.
	 */
	private ArrayList<SetupItem> items;
	private Activity act;
	private int textViewResourceId;
	private Drawable original = null;
	private int selectedPos = -1;
	private Resources rs;
	
	public SetupStringAdapter(Context context, int textViewResourceId, ArrayList<SetupItem> items, Activity act, Resources rs) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.act = act;
        this.textViewResourceId = textViewResourceId;
        this.rs = rs;
    }
	
	public void clearSelection() {
		selectedPos = -1;
	}
	
	/**
	 * Queries this user's device rows, ordered by devicecode, and appends them to the shared list;
	 * the activity manages the cursor's lifecycle. Entries already in the list stay, so a second
	 * call adds the rows again.
	 */
	public void init() {
		String[] projection = new String[] {
				"_id",
				"userid",
				"deviceid",
				"devicecode",
				"devicename",
				"devicedepth"
				};

		Uri user_uri = DeviceContentProvider.CONTENT_URI;
		Cursor managedCursor = 
				act.managedQuery(user_uri, 
						projection, 
						"userid = ?",
						new String[] { String.valueOf(AppObject.getUserid()) },
				        "devicecode ASC");
		
		getColumnData(managedCursor, items);
	}
	
	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
	
	/**
	 * pos follows the loop index. Every match reselects and redraws, so with duplicates the last
	 * match wins; with no match the old selection stays.
	 */
	public void setSelectedItem(SetupItem item) {
		int pos = -1;
		for (SetupItem sItem : items) {
			pos++;
			if (sItem.getValue() == item.getValue()) 
				setSelectedPosition(pos);
		}
	
	}

	public int getSelectedPosition() {
		return selectedPos;
	}
	
	@Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 View v = convertView;
		 
		 // Inflates a view only when no recycled one is offered. A reused view keeps its old title
		 // when this row's name is null, because the text is set only for non-null names.
		 if (v == null) {
	         LayoutInflater vi;
	         vi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         v = vi.inflate(textViewResourceId, null);
	     }
	     
	     String DeviceTitle = items.get(position).getName();
	     if (DeviceTitle != null) {
	         TextView txtName = (TextView) v.findViewById(R.id.channel_title);
 	         if (txtName != null) {
 	        	 txtName.setText(DeviceTitle);
	         }
	     }
	     View label = v.findViewById(R.id.favorite_channel_row_layout);
		 if (original == null) {
			 original = label.getBackground(); 
			 System.out.println("original: "+original);
		 }
		 // Both branches set a background because a recycled view may still carry another row's
		 // highlight. Example: with selectedPos 2, row 2 gets play_top_lev and every other row
		 // gets translucent_background.
		 if (selectedPos == position) 
		 {
			 label.setBackgroundDrawable(rs.getDrawable(R.drawable.play_top_lev));
		 }
		 else
		 {
			 label.setBackgroundDrawable(rs.getDrawable(R.drawable.translucent_background));
		 }
	     return v;
	 }	
	
	public void addSetup(SetupItem setup) {
		insert(setup, items.size());
		updateDB();
	}
	
	/**
	 * Removing the row and inserting at the same index keeps its place. deleteDevice already calls
	 * updateDB, so an edit writes the table twice.
	 */
	public void editSetup(int position, SetupItem setup) {
		deleteDevice(position);
		insert(setup, position);
		updateDB();
	}
	
	public void deleteDevice(int position) {
		remove(getItem(position));
		updateDB();
	}
	
	public ArrayList<SetupItem> getItems() {
		return items;
	}
	
	public void setItems(ArrayList<SetupItem> items) {
		// The ArrayAdapter counts and edits the list it was built with, so that list takes the new rows.
		ArrayList<SetupItem> newItems = new ArrayList<SetupItem>(items);
		clear();
		addAll(newItems);
		clearSelection();
	}
	
	/**
	 * Deletes every row for this user, then inserts one row per item with deviceid set to its
	 * index, so items [A, B] become deviceid 0 and 1. A delete rejected with
	 * IllegalArgumentException is printed, and the inserts still run.
	 */
	public void updateDB() {
		ContentResolver cr = act.getContentResolver();
		Uri uriUserid = Uri.withAppendedPath(DeviceContentProvider.CONTENT_URI,"userid");
		try {
			cr.delete(uriUserid, "userid = ?", new String[] { String.valueOf(AppObject.getUserid()) });
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < items.size(); i++) {
	        	SetupItem c = items.get(i);
	        	ContentValues values = new ContentValues();
	        	values.put("userid", AppObject.getUserid());
	        	values.put("deviceid", i);
	        	values.put("devicecode", c.getCode());
	        	values.put("devicename", c.getName());
	            
	            cr.insert(DeviceContentProvider.CONTENT_URI, values);
	        }
		
		String[] projection = new String[] {
				"_id",
				"userid",
				"deviceid",
				"devicecode",
				"devicename",
				"devicedepth"
				};

		Uri user_uri = DeviceContentProvider.CONTENT_URI;
		Cursor managedCursor = 
				act.managedQuery(user_uri, projection, null, null,
				        "deviceid ASC");
		
		getColumnData(managedCursor);
	}
	
	private ArrayList<SetupItem> getColumnData(Cursor cur) {
		return getColumnData(cur, null);
	}
	
	/**
	 * Appends to list when one is given, otherwise to a new list, and returns it. An empty cursor
	 * fails moveToFirst and leaves the list untouched. Column indexes are looked up once before
	 * the loop, and each row appends one element and logs its fields.
	 */
	private ArrayList<SetupItem> getColumnData(Cursor cur,ArrayList<SetupItem> list) {
		ArrayList<SetupItem> result = null;
		if (list != null) {
			result = list;
		} else {
			result = new ArrayList<SetupItem>();
		}
		if (cur.moveToFirst()) {
			 
	        int idColumn = cur.getColumnIndex("_id");
	        int useridColumn = cur.getColumnIndex("userid");
	        int DeviceidColumn = cur.getColumnIndex("deviceid");
	        int DevicecodeColumn = cur.getColumnIndex("devicecode");
	        int DevicenameColumn = cur.getColumnIndex("devicename");
	        int DevicedepthColumn = cur.getColumnIndex("devicedepth");
 
	        // Loop through all device rows
	        do {
	          // Get the field values
	          String id = cur.getString(idColumn);
	          String userid = cur.getString(useridColumn);
	          String Deviceid = cur.getString(DeviceidColumn);
	          String Devicecode = cur.getString(DevicecodeColumn);
	          String Devicename = cur.getString(DevicenameColumn);
	          cur.getInt(DevicedepthColumn);
	 
	          result.add(null);
	  
	          System.out.println("id:/ " + 
	        		  id + ", userid: " + 
	        		  userid + ", Deviceid: " + 
	        		  Deviceid + ", Devicecode: " + 
	        		  Devicecode + ", Devicename: " + 
	        		  Devicename);
	        } while (cur.moveToNext());
	      }
		return result;
	}
	
	/**
	 * Needs a selection: with selectedPos at -1, ArrayList.get throws IndexOutOfBoundsException.
	 */
	public SetupItem getSelectedItem() {
		return items.get(getSelectedPosition());
	}
}
