/*
 * Lists the default user's favourite channels and mirrors every change into
 * FavoriteContentProvider. The constructor calls init, which empties the shared list and refills
 * it from the provider, sorted by channel code. addChannel, editChannel and deleteChannel change
 * the list through ArrayAdapter's insert and remove, which also redraw the rows. Each then calls
 * updateDB to replace the user's stored rows with the list as it now stands. getView shows the
 * code alone in one view and the code with the name in another.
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

import com.mitarix.android.contentprovider.FavoriteContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.ChannelItem;
import com.zalvavik.android.activity.R;

import java.io.Serializable;
import java.util.ArrayList;

public class FavoriteChannelStringAdapter extends
        ArrayAdapter<ChannelItem> implements Serializable{
	private Activity act;
	private ArrayList<ChannelItem> items;
	private Drawable original = null;
	private int selectedPos = -1;
	
	private int textViewResourceId;
	private Resources rs;

	public FavoriteChannelStringAdapter(Context context, int textViewResourceId,
            ArrayList<ChannelItem> items, Activity act, Resources rs) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.act = act;
        this.textViewResourceId = textViewResourceId;
        this.rs = rs;
        init();
    }

	public void init(){
		String[] projection = {"_id", "userid", "channelid", "channelcode", "channelname"};
		Uri  user_uri = FavoriteContentProvider.CONTENT_URI;	
		Cursor managedCursor = act.managedQuery(user_uri, projection, "userid = ?",
	              new String[] { String.valueOf(AppObject.getDefUserid()) }, "channelcode ASC");
		
		// Clearing first lets init be called again without duplicating rows, since getColumnData
		// appends.
		items.clear();
		getColumnData(managedCursor, items);
	}

	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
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
		
		String channelTitle = items.get(position).getCode() + " " + items.get(position).getName();

		if (channelTitle != null)
		{
			TextView channelCode = (TextView) v.findViewById(R.id.channel_code);
			TextView channelName = (TextView) v.findViewById(R.id.channel_title);
			if (channelCode != null)
			{
				channelCode.setText(items.get(position).getCode());
			}
			
			if (channelName != null)
			{
				// The title view gets code and name together, such as "12 News", while the code
				// view gets the code alone.
				channelName.setText(channelTitle);
			}
		}
		View label = v.findViewById(R.id.favorite_channel_row_layout);
		if (original == null) {
			original = label.getBackground();
			System.out.println("original: " + original);
		}
		

		// Both branches set a background because a recycled row keeps the one from its previous
		// position.
		if (selectedPos == position) {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.play_top_lev));
		} else {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.translucent_background));
		}

		return v;
	}
	
	public void addChannel(ChannelItem channel){
		this.insert(channel, items.size());
		updateDB();
	}
	/**
	 * deleteChannel already runs updateDB, so an edit rewrites the stored rows twice, the first
	 * time without the edited channel.
	 */
	public void editChannel(int position, ChannelItem channel){
		this.deleteChannel(position);
		this.insert(channel, position);
		updateDB();
	}
	public void deleteChannel(int position){
		// remove drops the first list element equal to the item at this position.
		this.remove(this.getItem(position));
		updateDB();
	}
	public ArrayList<ChannelItem> getItems()
	{
		return items;
	}
	/**
	 * Removes every row stored for the default user, then inserts one row per list item in list
	 * order.
	 */
	public void updateDB(){

		ContentResolver cr = act.getContentResolver();
		try
		{
			cr.delete(FavoriteContentProvider.CONTENT_URI.buildUpon().appendPath("userid")
					.appendPath(String.valueOf(AppObject.getDefUserid())).build(), null, null);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		for(int i=0;i<items.size();i++){
			ChannelItem c=items.get(i);
			// insert
			ContentValues values = new ContentValues();
			values.put("userid", AppObject.getDefUserid());
			// channelid records the list position, but init sorts by channelcode, so a reload
			// orders channels by code rather than by this index.
			values.put("channelid", i);
			values.put("channelcode", c.getCode());
			values.put("channelname", c.getName());
			cr.insert(FavoriteContentProvider.CONTENT_URI, values);
		}
		String[] projection = {"_id", "userid", "channelid", "channelcode", "channelname"};
		Uri  user_uri = FavoriteContentProvider.CONTENT_URI;	
		Cursor managedCursor = act.managedQuery(user_uri, projection, null,
	              null, "channelcode ASC");
		getColumnData(managedCursor);
		
	}
	private ArrayList<ChannelItem> getColumnData(Cursor cur) {
		return getColumnData(cur,null);
	}
	/**
	 * Appends one ChannelItem per cursor row to list, or to a new list when list is null; an empty
	 * cursor returns the list unchanged. Only code and name reach the item.
	 */
	private ArrayList<ChannelItem> getColumnData(Cursor cur, ArrayList<ChannelItem> list) {

		ArrayList<ChannelItem> result = null;

		if (list != null) {
			result = list;
		} else {
			result = new ArrayList<ChannelItem>();
		}

		String id, userid,channelid,channelcode,channelname;

		if (cur.moveToFirst()) {

			// Column indexes are looked up once, before the loop, because they are the same for
			// every row.
			int idColumn = cur.getColumnIndex("_id");
			int useridColumn = cur.getColumnIndex("userid");
			int channelidColumn = cur.getColumnIndex("channelid");
			int channelcodeColumn = cur.getColumnIndex("channelcode");
			int channelnameColumn = cur.getColumnIndex("channelname");

			do {
				// Get the field values
				id = cur.getString(idColumn);
				userid = cur.getString(useridColumn);
				channelid = cur.getString(channelidColumn);
				channelcode = cur.getString(channelcodeColumn);
				channelname = cur.getString(channelnameColumn);

				result.add(new ChannelItem(channelcode,channelname));
				
				System.out.println("id: " + id + ", userid: " + userid + ", channelid: " + channelid + ", channelcode: " + channelcode + ", channelname: " + channelname);
			} while (cur.moveToNext());
		}
		return result;
	}
}
