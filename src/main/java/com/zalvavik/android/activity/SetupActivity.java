/*
 * Shows a two-level settings menu and saves the chosen values per user through
 * SetupContentProvider. onCreate first builds the top menu and each entry's value list
 * (initListMenu). It then loads the user's saved rows, or default items, into setupItemMap and
 * writes each value's name into the TextView mapped to its type (initSetupItem). Clicking a top
 * entry swaps the top list for that entry's value list. Clicking a value swaps back, updates the
 * label and the map, deletes the user's rows and inserts one row per map entry; setupItemMap,
 * type2View and setupSubArrayList are shared across these steps.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitarix.android.adapter.SetupStringAdapter;
import com.mitarix.android.contentprovider.SetupContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.SetupItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class SetupActivity extends Activity {
	
	ListView listView = null;
	ListView listView_depth1 = null;
	View listView_depth1_container = null;
	ArrayList<SetupItem> setupArrayList;
	/**
	 * Keyed by the top-menu SetupItem object itself, so a lookup must pass the instance held in
	 * setupArrayList; TYPE_PROGRAM_INFO gets no entry.
	 */
	HashMap<SetupItem, ArrayList<SetupItem>> setupSubArrayList;
	SetupStringAdapter setupAdapter;
	SetupStringAdapter setupAdapter_depth1;
	Context context;
	TextView setupselected_item1;
	TextView setupselected_item2;
	TextView setupselected_item3;
	TextView setupselected_item4;
	
    /**
     * Current setting per type; these objects are what the sub list preselects and what every save
     * writes back to the provider.
     */
    HashMap<Integer, SetupItem> setupItemMap;

    /**
     * Maps a setting type to the label that shows its current value; filled in initListMenu, so
     * that method must run before initSetupItem reads it.
     */
    HashMap<Integer, TextView> type2View;
    
    Stack<SetupItem> selectionFlow;
    
    /**
     * Assigned only on the default path of initSetupItem; after a successful load they stay null
     * and setupItemMap holds the loaded items instead.
     */
    SetupItem quality;
    SetupItem effect;
    SetupItem bufferTime;
    
    /**
     * Fills setupItemMap from the database or, when nothing is stored, from three default items,
     * and puts each item's value name into its label.
     */
    public void initSetupItem(){
    	  setupItemMap = new HashMap<Integer, SetupItem>();
    	  
    	  ArrayList<SetupItem> loadedItems = loadFromDB(this);
    	  // An empty result, such as the first run for this user, falls through to the defaults.
    	  if(loadedItems != null && loadedItems.size()>0){
    		  for(SetupItem itm : loadedItems){
    		  		// If two rows share a type, the one later in cursor order overwrites the
    		  		// earlier one.
    		  		setupItemMap.put(itm.getType(), itm);
    		  		// Each stored type needs a label in type2View, since get returns null for an
    		  		// unmapped type.
    		  		type2View.get(itm.getType()).setText(itm.getCurValueName());
    		  }
    	  }else{
    		  // Defaults are VALUE_QUALITY_HIGH, a buffering value of 10 and SETUP_BRIGHTNESS_LOW,
    		  // each at depth 1.
    		  quality     = new SetupItem("0",SetupItem.TYPE_VIEW_QUALITY     ,1,SetupItem.VALUE_QUALITY_HIGH);
    		  bufferTime  = new SetupItem("1",SetupItem.TYPE_BUFFERING_TIME   ,1,10);
    		  effect      = new SetupItem("2",SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS   ,1,SetupItem.SETUP_BRIGHTNESS_LOW);
    		  setupItemMap.put(SetupItem.TYPE_VIEW_QUALITY     , quality     );
    		  setupItemMap.put(SetupItem.TYPE_BUFFERING_TIME   , bufferTime  );
    		  setupItemMap.put(SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS   , effect      );
    		  type2View.get(SetupItem.TYPE_VIEW_QUALITY).setText(quality.getCurValueName());
    		  type2View.get(SetupItem.TYPE_BUFFERING_TIME).setText(bufferTime.getCurValueName());
    		  type2View.get(SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS).setText(effect.getCurValueName());
    	  }
      }
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.setup);
        AppObject.initScreenSetup(this);
        
        // initListMenu must come first: it creates type2View and setupArrayList, which
        // initSetupItem and the adapter below read.
        initListMenu();
        initSetupItem();
        context = this;
        listView = (ListView)findViewById(R.id.setup_list);
        listView_depth1= (ListView)findViewById(R.id.setup_list_depth1);
        listView_depth1_container= findViewById(R.id.setup_list_container_depth1);
        
        
        // The top list starts on setupArrayList; each item click is routed through a listener
        // bound to this adapter.
        setupAdapter  = new SetupStringAdapter(this, R.layout.favorite_channel_row, setupArrayList, this, getResources());
        listView.setAdapter(setupAdapter);
        listView.setOnItemClickListener(new menuClickListener(setupAdapter));
    }
    
    private void initListMenu(){
    	type2View = new HashMap<Integer, TextView>();
    	setupSubArrayList = new HashMap<SetupItem, ArrayList<SetupItem>>();
    	selectionFlow = new Stack<SetupItem>();
    	setupselected_item1 = (TextView) findViewById(R.id.setup_selected_item1);
    	setupselected_item2 = (TextView) findViewById(R.id.setup_selected_item2);
    	// The buffering label is hidden, and TYPE_BUFFERING_TIME is also left out of the top menu
    	// below.
    	setupselected_item2.setVisibility(View.GONE);
    	setupselected_item3 = (TextView) findViewById(R.id.setup_selected_item3);
    	setupselected_item4 = (TextView) findViewById(R.id.setup_selected_item4);
    	
    	type2View.put(SetupItem.TYPE_VIEW_QUALITY			 	 , setupselected_item1);
    	type2View.put(SetupItem.TYPE_BUFFERING_TIME				 , setupselected_item2);
    	type2View.put(SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS		 , setupselected_item3);
    	type2View.put(SetupItem.TYPE_PROGRAM_INFO				 , setupselected_item4);
    	
    	// The program-info label shows the app_version string rather than a stored setting.
    	setupselected_item4.setText(getResources().getText(R.string.app_version));
    
    	// Order of the top menu entries; because TYPE_BUFFERING_TIME is not listed, the buffering
    	// branch below is not reached from this array.
    	int[] setupTypeList = {
    			SetupItem.TYPE_VIEW_QUALITY			 ,
    			SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS,
    			SetupItem.TYPE_PROGRAM_INFO				
    	};
    	
    	setupArrayList = new ArrayList<SetupItem>();
    	for(int i=0;i<setupTypeList.length;i++){
    		// Zero-pads to two digits: i = 0 gives "00" and i = 2 gives "02"; only indexes below
    		// 10 are padded.
    		String setupNomStr = Integer.toString(i);
    		if(i < 10){
    			setupNomStr = "0"+setupNomStr;
    		}
    		// depth 1: top menu entry, depth 2: selectable value in the sub list
    		SetupItem topSetup  = new SetupItem(setupNomStr,setupTypeList[i],1,SetupItem.VALUE_TOP_MENU);
    		setupArrayList.add(topSetup);
    		
    		if(setupTypeList[i] == SetupItem.TYPE_VIEW_QUALITY){
    			ArrayList<SetupItem> subList = new ArrayList<SetupItem>();
    			// Sub-list items are depth 2 and carry the value that a click copies into
    			// setupItemMap.
    			subList.add(new SetupItem("0",setupTypeList[i],2,SetupItem.VALUE_QUALITY_LOW));
    			subList.add(new SetupItem("1",setupTypeList[i],2,SetupItem.VALUE_QUALITY_NORMAL));
    			subList.add(new SetupItem("2",setupTypeList[i],2,SetupItem.VALUE_QUALITY_HIGH));
    			setupSubArrayList.put(topSetup, subList);

    		}else if(setupTypeList[i] == SetupItem.TYPE_BUFFERING_TIME){
    			ArrayList<SetupItem> subList = new ArrayList<SetupItem>();
    			subList.add(new SetupItem("0",setupTypeList[i],2,5));
    			subList.add(new SetupItem("1",setupTypeList[i],2,10));
    			subList.add(new SetupItem("2",setupTypeList[i],2,20));
    			subList.add(new SetupItem("3",setupTypeList[i],2,30));
    			setupSubArrayList.put(topSetup, subList);
    			
    		}else if(setupTypeList[i] == SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS){
    			ArrayList<SetupItem> subList = new ArrayList<SetupItem>();
    			subList.add(new SetupItem("0",setupTypeList[i],2,SetupItem.SETUP_BRIGHTNESS_LOW));
    			subList.add(new SetupItem("1",setupTypeList[i],2,SetupItem.SETUP_BRIGHTNESS_NORMAL));
    			subList.add(new SetupItem("2",setupTypeList[i],2,SetupItem.SETUP_BRIGHTNESS_HIGH));
    			subList.add(new SetupItem("3",setupTypeList[i],2,SetupItem.SETUP_BRIGHTNESS_AUTO));
    			setupSubArrayList.put(topSetup, subList);
    			
    		}else if(setupTypeList[i] == SetupItem.TYPE_PROGRAM_INFO){
    			
    		}
    	}
    }
    
    /**
     * Queries this user's rows with managedQuery, sorted by setuptype ascending, and converts them
     * into a new list with getColumnData.
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<SetupItem> loadFromDB(Activity act){
    	String[] strArrFav = { "_id", "userid",
    				"setuptype","setupvalue"};
        
        Uri allDBs = SetupContentProvider.CONTENT_URI;
        android.database.Cursor managedCursor = act.managedQuery(allDBs,  strArrFav, "userid = ?", new String[]{ String.valueOf(AppObject.getUserid()) }, "setuptype ASC");
        return getColumnData(managedCursor,null);
    }
    

    /**
     * Appends one depth-2 SetupItem per row, holding its type and value, to readedList, or to a
     * new list when readedList is null; an empty cursor returns the list unchanged.
     */
    public static ArrayList<SetupItem> getColumnData(android.database.Cursor cur,ArrayList<SetupItem> readedList){	
    	ArrayList<SetupItem> resultList = null;
    	if(readedList==null){
    		resultList = new ArrayList<SetupItem>();
    	}else{
    		resultList = readedList;
    	}
    	if (cur.moveToFirst()) {
    		
            // Column indexes are looked up once before the loop because they are the same for
            // every row.
            int idColumn 	 		= cur.getColumnIndex("_id");
            int useridColumn		= cur.getColumnIndex("userid");
            int typeColumn 	 		= cur.getColumnIndex("setuptype");
            int valueColumn 	 		= cur.getColumnIndex("setupvalue");
            do {
          	  String id 	   = cur.getString(idColumn);
          	  String userid  = cur.getString(useridColumn);
          	  int type	   = cur.getInt(typeColumn);
          	  int value      = cur.getInt(valueColumn);
          	  // Only type and value are kept; id and userid are just printed.
          	  SetupItem readenItem  = new SetupItem("0",type,2,value);
          	  resultList.add(readenItem);
              System.out.println("id: "+id+", userid: "+userid+"readenItem: " +readenItem.toString());
            } while (cur.moveToNext());
        }    
        return resultList;
    }
    
    
    /**
     * Serves whichever list its adapter backs: a depth-1 click opens a sub list and a depth-2
     * click commits a value.
     */
    public class menuClickListener implements AdapterView.OnItemClickListener {
  
    	private SetupStringAdapter adapter;
    	public menuClickListener(SetupStringAdapter adapter){
    		this.adapter = adapter;
    	}
    	
        
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      	  // The selection is recorded first because every getSelectedItem call below reads it.
      	  adapter.setSelectedPosition(position);
      	  
      	  if(adapter.getSelectedItem().getDepth()==1){
      		  System.out.println("GO step2");
	      		  
	            	if(adapter.getSelectedItem().getType() == SetupItem.TYPE_PROGRAM_INFO){
	
	            		showDialog(DIALOG_PROGRAM_INFO);
	            		 // Clearing the selection leaves the info entry unhighlighted after the
	            		 // dialog is shown.
	            		 adapter.clearSelection();
	            	}else{
		            	   listView.setVisibility(View.GONE);
		            	   listView_depth1_container.setVisibility(View.VISIBLE);
		            	   // A fresh adapter is built on each open from the sub list stored for
		            	   // the clicked top item.
		            	   setupAdapter_depth1  = new SetupStringAdapter(SetupActivity.this, R.layout.favorite_channel_row, setupSubArrayList.get(adapter.getSelectedItem()), SetupActivity.this, getResources());
		            	   // Preselects the current setting, looked up in setupItemMap by the
		            	   // clicked entry's type.
		            	   setupAdapter_depth1.setSelectedItem(setupItemMap.get(adapter.getSelectedItem().getType()));
		            	   listView_depth1.setAdapter(setupAdapter_depth1);
		            	   listView_depth1.setOnItemClickListener(new menuClickListener(setupAdapter_depth1));
	            	}
      	  }else if(adapter.getSelectedItem().getDepth()==2){
      		System.out.println("GO step1");
            	listView_depth1_container.setVisibility(View.GONE);  	 
            	listView.setVisibility(View.VISIBLE);
      		  
            	selectionFlow.clear();
    		  // Resets the top adapter to the full menu list before the lists are refreshed.
    		  setupAdapter.setItems(setupArrayList);
    		  type2View.get(adapter.getSelectedItem().getType()).setText(adapter.getSelectedItem().getName());
    		  // Copies the chosen value into the stored item, so the inserts below save it.
    		  setupItemMap.get(adapter.getSelectedItem().getType()).setValue(adapter.getSelectedItem().getValue());
    		  
    		  // replace all stored settings of the current user
    		  ContentResolver cr = getContentResolver();
    	        // Deleting first means the user ends up with exactly the rows inserted below, one
    	        // per type in setupItemMap.
    	        cr.delete(
    	                Uri.withAppendedPath(SetupContentProvider.CONTENT_URI, "userid"),
    	                "userid = ?",
    	                new String[]{ String.valueOf(AppObject.getUserid()) }
    	            );
    	        
    	        if(adapter.getSelectedItem().getType() == SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS){
    	        	SetupItem curItem = adapter.getSelectedItem();
    	        	
    	        		// Brightness takes effect immediately, using the value that
    	        		// SetupItem.getValue derives from the stored value and type.
    	        		AppObject.setBrightness(SetupActivity.this,SetupItem.getValue(curItem.getValue(),curItem.getType()));
    	        }

    	        // Every map entry is inserted, including unchanged ones, because all of the user's
    	        // rows were just deleted.
    	        Set<Integer> typeSet = setupItemMap.keySet();
    	        Iterator<Integer> itor = typeSet.iterator();
    	        while (itor.hasNext()){
        	        	int key = itor.next();
        	        	SetupItem item = setupItemMap.get(key);
        	        	System.out.println("insert!! :" + item);
      	            ContentValues values = new ContentValues();
      	            
      	            values.put("userid", AppObject.getUserid());
      	            values.put("setuptype", item.getType());
      	            values.put("setupvalue", item.getValue());
      	            
      	            cr.insert( SetupContentProvider.CONTENT_URI, values);
      	        }
    	        
    	        
    	        
    	        
    	        // Rereads every row for all users, sorted by type; getColumnData prints each one
    	        // to standard output.
    	        @SuppressWarnings("deprecation")
				String[] strArrFav = { "_id", "userid",
    	            "setuptype","setupvalue"};
    	            
    	            Uri allDBs = SetupContentProvider.CONTENT_URI;
    	            android.database.Cursor managedCursor = managedQuery(allDBs, 
    	    				strArrFav, null,
    	    				null, "setuptype ASC");
    	            getColumnData(managedCursor,null);
    	    }
      	  
      	  // Both adapters are refreshed, since a click can change the selection or labels in
      	  // either list.
      	  setupAdapter.notifyDataSetChanged();
      	  if(setupAdapter_depth1!=null){
      		  setupAdapter_depth1.notifyDataSetChanged();
      	  }
    }
    }
    
    /**
     * Id passed to showDialog for the program-info entry and matched in onCreateDialog.
     */
    private static final int DIALOG_PROGRAM_INFO     = 1;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than DIALOG_PROGRAM_INFO returns null.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRAM_INFO:
            dialog = new Dialog(this);
            dialog.setTitle("프로그램 정보");
            dialog.setContentView(R.layout.programinfo);
            break;
        }
        return dialog;
    }
    
    /**
     * Home is consumed with no action, Back finishes the activity, and any other key returns false
     * so default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        
    	 switch(keyCode){
    	 case KeyEvent.KEYCODE_HOME:
    	 	break;
    	 case KeyEvent.KEYCODE_BACK: 
    		 finish();
    	 	break;
    	 default:
    	 	return false;
    	 }
    	
        return true;
    }
}
