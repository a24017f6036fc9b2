/*
 * Lists devices for a user and records the chosen device in DeviceContentProvider along with its
 * depth. init appends the user's stored rows to the shared list without clearing it. setItems
 * swaps in a new set of rows and drops the selection. setSelectedPosition redraws the rows and
 * calls updateDB, which deletes the user's rows at itemDepth and deeper and then inserts the
 * selected item. addDevice, editDevice and deleteDevice only change the list, not the stored rows.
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
import com.mitarix.android.model.DeviceItem;
import com.zalvavik.android.activity.R;

import java.util.ArrayList;

public class SelectDeviceStringAdapter extends
		ArrayAdapter<DeviceItem> {
	private Activity act;
	private ArrayList<DeviceItem> items;
	private Drawable original = null;
	private int selectedPos = -1;
	
	private int textViewResourceId;
	private Resources rs;
	/**
	 * itemDepth is the level from which updateDB clears stored rows; callers set it, and it starts
	 * at 0.
	 */
	private int itemDepth;

	public SelectDeviceStringAdapter(Context context, int textViewResourceId,
            ArrayList<DeviceItem> items, Activity act, Resources rs) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.act = act;
        this.textViewResourceId = textViewResourceId;
        this.rs = rs;
    }
	
	/**
	 * Resets the selection without redrawing or touching the stored rows.
	 */
	public void clearSelection(){
		selectedPos = -1;
	}
	
	public void init(){
		String[] projection = {"_id", "userid", "deviceid", "devicecode", "devicename", "devicedepth"};
		Uri  user_uri = DeviceContentProvider.CONTENT_URI;	
		Cursor managedCursor = act.managedQuery(user_uri, projection, "userid = ?",
	              new String[] { String.valueOf(AppObject.getUserid()) }, "devicecode ASC");
		
		// getColumnData appends to items, so init adds to whatever the list already holds; the
		// constructor does not call it.
		getColumnData(managedCursor, items);
	}

	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
		// updateDB reads selectedPos, so the new position must be set before this call.
		updateDB();
	}

	public int getSelectedPosition() {
		return selectedPos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(textViewResourceId, null);
		}
		
		String DeviceTitle = items.get(position).getName();

		if (DeviceTitle != null)
		{
			TextView txtName = (TextView) v.findViewById(R.id.channel_title);
			if (txtName != null)
			{
				txtName.setText(DeviceTitle);
			}
		}
		View label = v.findViewById(R.id.favorite_channel_row_layout);
		if (original == null) {
			original = label.getBackground();
			System.out.println("original: " + original);
		}
		

		if (selectedPos == position) {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.play_top_lev));
		} else {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.translucent_background));
		}

		return v;
	}
	
	public void addDevice(DeviceItem Device){
		this.insert(Device, items.size());
	}
	
	/**
	 * Removes the item, then inserts the new one at the same index, so the replacement takes the
	 * old item's place; neither step touches the stored rows.
	 */
	public void editDevice(int position, DeviceItem Device){
		this.deleteDevice(position);
		this.insert(Device, position);
	}
	
	public int getItemDepth() {
		return itemDepth;
	}

	public void setItemDepth(int itemDepth) {
		this.itemDepth = itemDepth;
	}

	/**
	 * remove drops the first list element equal to the item at this position.
	 */
	public void deleteDevice(int position){
		this.remove(this.getItem(position));
	}
	public ArrayList<DeviceItem> getItems()
	{
		return items;
	}
	
	public void setItems(ArrayList<DeviceItem> items)
	{
		// The ArrayAdapter counts and edits the list it was built with, so that list takes the new rows.
		ArrayList<DeviceItem> newItems = new ArrayList<DeviceItem>(items);
		// Copying first keeps the rows when the caller passes this adapter's own list, which
		// clear() would empty before addAll reads it.
		clear();
		addAll(newItems);
		clearSelection();
	}
	
	public void updateDB(){
		ContentResolver cr = act.getContentResolver();
		String[] projection = {"_id", "userid", "deviceid", "devicecode", "devicename", "devicedepth"};
		Uri  user_uri = DeviceContentProvider.CONTENT_URI;
		int depth = this.getItemDepth();
		System.out.println("delete : depth: " + depth);
		
		try
		{
			// With stored rows at depths 0, 1 and 2 and itemDepth 1, the rows at 1 and 2 are
			// deleted and the row at 0 stays. A failed delete is only printed, and the insert
			// still runs.
			cr.delete(Uri.withAppendedPath(DeviceContentProvider.CONTENT_URI, "userid"),
					"userid = ? and "
					+"devicedepth >= ?",
					new String[] { String.valueOf(AppObject.getUserid()), String.valueOf(depth) });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// With no selection, only the delete happens. The inserted row uses the item's own depth,
		// not itemDepth.
		if(selectedPos>=0){
			DeviceItem c = items.get(selectedPos);
			System.out.println("insert : depth: " + c.getDepth());
			ContentValues values = new ContentValues();
			values.put("userid",
					AppObject.getUserid());
			values.put("deviceid", c.getId());
			values.put("devicecode", c.getCode());
			values.put("devicename",
					c.getName());
			values.put("devicedepth",
					c.getDepth());
			values.put("devicetype", "1");
			cr.insert(DeviceContentProvider.CONTENT_URI, values);

		}
		
		Cursor managedCursor = act.managedQuery(user_uri, projection, "userid = ?",
	              new String[] { String.valueOf(AppObject.getUserid()) }, "deviceid ASC");
		
		getColumnData(managedCursor);

	}
	private ArrayList<DeviceItem> getColumnData(Cursor cur) {
		return getColumnData(cur,null);
	}
	/**
	 * Appends one DeviceItem per row to list, or to a new list when list is null. deviceid must
	 * parse as an int; otherwise the loop throws NumberFormatException part way through, keeping
	 * the rows added before it.
	 */
	private ArrayList<DeviceItem> getColumnData(Cursor cur, ArrayList<DeviceItem> list) {

		ArrayList<DeviceItem> result = null;

		if (list != null) {
			result = list;
		} else {
			result = new ArrayList<DeviceItem>();
		}

		String id, userid, Deviceid, Devicecode, Devicename;
		int DeviceDepth;

		if (cur.moveToFirst()) {

			int idColumn = cur.getColumnIndex("_id");
			int useridColumn = cur.getColumnIndex("userid");
			int DeviceidColumn = cur.getColumnIndex("deviceid");
			int DevicecodeColumn = cur.getColumnIndex("devicecode");
			int DevicenameColumn = cur.getColumnIndex("devicename");
			int DevicedepthColumn = cur.getColumnIndex("devicedepth");
			System.out.println("DevicedepthColumn: " + DevicedepthColumn);

			do {
				id = cur.getString(idColumn);
				userid = cur.getString(useridColumn);
				Deviceid = cur.getString(DeviceidColumn);
				Devicecode = cur.getString(DevicecodeColumn);
				Devicename = cur.getString(DevicenameColumn);
				DeviceDepth = cur.getInt(DevicedepthColumn);
				result.add(new DeviceItem(Devicename, Devicecode, DeviceDepth, Integer.parseInt(Deviceid)));
				
				System.out.println("id: " + id + ", userid: " + userid + ", Deviceid: " + Deviceid + ", Devicecode: " + Devicecode + ", Devicename: " + Devicename + " Devicedepth: " + DeviceDepth);
			} while (cur.moveToNext());
		}
		return result;
	}
	
	/**
	 * Needs a selection: with selectedPos at -1, items.get throws.
	 */
	public DeviceItem getSelectedItem(){
		return items.get(this.getSelectedPosition());
	}
}
