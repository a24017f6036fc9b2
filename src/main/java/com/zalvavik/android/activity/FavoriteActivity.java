/*
 * Lets the user keep a list of channels, each a code and a name held as ChannelItem, shown in a
 * ListView through FavoriteChannelStringAdapter, with add, delete and edit buttons. Tapping a row
 * stores its position in the adapter; delete and edit read that position, where -1 means none, and
 * open either a warning or the working dialog. Dialogs go through showDialog: onCreateDialog
 * builds each id's dialog once, and onPrepareDialog runs before every showing to refill the form
 * fields. After an add or a delete, updateListContent switches between the list and an empty-list
 * placeholder.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitarix.android.adapter.FavoriteChannelStringAdapter;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.ChannelItem;

import java.util.ArrayList;

public class FavoriteActivity extends Activity implements AdapterView.OnItemSelectedListener {

	FavoriteChannelStringAdapter favoriteChannelAdapter;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog, so each
	 * value must stay distinct.
	 */
	static final int CHANNEL_ADD_FLAG    = 1;
	static final int CHANNEL_REMOVE_FLAG = 2;
	static final int CHANNEL_MODIFY_FLAG = 3;
	

	/**
	 * Follow-up dialogs take their action's number as the tens digit: 21 and 22 belong to remove
	 * (2), 31 to modify (3).
	 */
	static final int CHANNEL_REMOVE_FLAG_NO_SELECTION = 21;
	static final int CHANNEL_REMOVE_FLAG_CONFIRM = 22;
	
	static final int CHANNEL_MODIFY_FLAG_NO_SELECTION = 31;
	
	View favorite_delete_button;
	View favorite_edit_button;
	View favorite_add_button;
	Spinner favorite_channel_code_spinner;
	/**
	 * Reassigned by onPrepareDialog to the form fields of the dialog about to show; the edit OK
	 * listener reads them at click time, so it gets the fields that are on screen.
	 */
	EditText favorite_channel_number;
	EditText favorite_channel_name;

	ListView listView = null;
	View listEmptyView = null;

	ArrayList<ChannelItem> channelArrayList;
	FavoriteChannelStringAdapter channelAdapter;
	ArrayList<String> channel_codeList;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);
        
        // Applies the brightness kept in AppObject to this window and keeps the screen on while it
        // shows.
        AppObject.initScreenSetup(this);
        
        String[] channelList = new String[0];
        channelArrayList = new ArrayList<ChannelItem>();
        
        for(int i=0; i< channelList.length; i++){
        	String channelNomStr =  Integer.toString(i);
        	if(i <10 ){
        		channelNomStr = "0" + channelNomStr;
        	}
        	channelArrayList.add(new ChannelItem(channelNomStr, channelList[i]));
        	
        }
        
        listEmptyView = findViewById(R.id.favorite_empty_list);
        
        listView = (ListView) findViewById(R.id.favorite_list);
        
        channelAdapter  = new FavoriteChannelStringAdapter(this, R.layout.favorite_channel_row, channelArrayList, this, this.getResources());
        listView.setAdapter(channelAdapter);
        
        // Called at once so that an empty list shows the placeholder from the start.
        updateListContent(channelAdapter);
        
      //Add button
        favorite_add_button = findViewById(R.id.farorite_add_button);
        favorite_add_button.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View arg0) {
		    	showDialog(CHANNEL_ADD_FLAG);    
		    	
		    }
		}); 

        //delete button 
        favorite_delete_button = findViewById(R.id.farorite_delete_button);
        favorite_delete_button.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View arg0) {
		    	// -1 means no row has been tapped yet, so a warning opens instead of a dialog that
		    	// would act on no item.
		    	if(channelAdapter.getSelectedPosition() == -1){
		    		//alert  please choose a channel to remove
		    		showDialog(CHANNEL_REMOVE_FLAG_NO_SELECTION);      
		    	}else{
		    		showDialog(CHANNEL_REMOVE_FLAG_CONFIRM);
		    	}
		        
		    }
		}); 
        
        favorite_edit_button = findViewById(R.id.farorite_edit_button);
        favorite_edit_button.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View arg0) {
		    	if(channelAdapter.getSelectedPosition() == -1){
		    		//alert  please choose a channel to edit
		    		showDialog(CHANNEL_MODIFY_FLAG_NO_SELECTION);      
		    	}else{
		    		showDialog(CHANNEL_MODIFY_FLAG);      
		    	}
		    }
		}); 
	}
	
	protected void updateListContent(FavoriteChannelStringAdapter adaptor ){
		if (adaptor.getItems().isEmpty()) {
			listView.setVisibility(View.GONE);
			listEmptyView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			listEmptyView.setVisibility(View.GONE);

			// this is a tip to force focus to the list
			listView.setFocusableInTouchMode(true);

			// Installed only once the list has items, and each non-empty call sets a new listener
			// that replaces the last; a tap on row 2 stores 2, which the delete and edit buttons
			// then read.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					channelAdapter.setSelectedPosition(position);
					
				}				
			});
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// Unlike onCreateDialog, which runs once per id, this runs before every showing, so the
		// form values set here are fresh each time; only the add and modify cases use the two
		// looked-up fields.
		super.onPrepareDialog(id, d);
		// Get the form from the dialog
		favorite_channel_number = (EditText) d.findViewById(R.id.favorite_add_channel_number);
		favorite_channel_name = (EditText) d.findViewById(R.id.favorite_add_channel_name);

		switch (id) {
			case CHANNEL_ADD_FLAG:
				// Cleared so that a reused add dialog does not show the previous entry.
				favorite_channel_number.setText("");
				favorite_channel_name.setText("");
				break;

			case CHANNEL_MODIFY_FLAG:
				// Refilled from the selected item on every opening, replacing the text set at
				// creation; selecting row 2, editing, then selecting row 0 shows row 0's code and
				// name the second time.
				favorite_channel_number.setText(channelAdapter.getItem(channelAdapter.getSelectedPosition()).getCode());
				favorite_channel_name.setText(channelAdapter.getItem(channelAdapter.getSelectedPosition()).getName());


				break;

			default:
				break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		System.out.println("onCreateDialog, id: " + id);
		Dialog favorite_modify_dialog ;
		
		switch (id) {
			
		case CHANNEL_ADD_FLAG:
			// Custom dialog on the favorite_add_dialog layout; the text, OK and cancel views are
			// looked up inside it.
			favorite_modify_dialog = new Dialog(this);

			favorite_modify_dialog.setContentView(R.layout.favorite_add_dialog);
			favorite_modify_dialog.setTitle(this.getResources().getText(R.string.add_favorite_channel_title));
			TextView	text = (TextView) favorite_modify_dialog.findViewById(R.id.text);
			View okButton = favorite_modify_dialog.findViewById(R.id.farorite_add_ok_button);
			View cancelButton = favorite_modify_dialog.findViewById(R.id.farorite_add_cancel_button); 
			text.setText(this.getResources().getText(R.string.add_favorite_channel_message));
			favorite_modify_dialog.setOwnerActivity(this);
			
			// Anonymous classes take no constructor arguments, so setDialog hands the listener its
			// dialog and returns this, letting the listener be passed inline.
			okButton.setOnClickListener( new View.OnClickListener(){
				public View.OnClickListener setDialog( Dialog dialog ) {
					this.dialog = dialog;
		       		return this;
		     	}
		     	Dialog dialog;
				
				public void onClick(View arg0) {
				    // Fields are read from the dialog at click time, so the text typed after
				    // opening is what gets added.
				    String channelcode = ((EditText) dialog.findViewById(R.id.favorite_add_channel_number)).getText().toString();
				    String channelname = ((EditText) dialog.findViewById(R.id.favorite_add_channel_name)).getText().toString();
			        channelAdapter.addChannel( new ChannelItem(channelcode, channelname) );
			        
				    // Refreshing after the add lets the first channel swap the placeholder for the
				    // list and installs the row listener.
				    updateListContent(channelAdapter);
				    dialog.dismiss();
				}
		 	}.setDialog( favorite_modify_dialog ));
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public View.OnClickListener setDialog( Dialog dialog ) {
					this.dialog = dialog;
		       		return this;
		     	}
		     	Dialog dialog;
				
			    public void onClick(View arg0) {
			    	dialog.dismiss();
			    	
			    }
			}.setDialog( favorite_modify_dialog )); 
			
			break;
		case CHANNEL_REMOVE_FLAG:
			favorite_modify_dialog = null;
		break;

		case CHANNEL_MODIFY_FLAG:
			// The edit dialog reuses the add layout with its own title and message.
			favorite_modify_dialog = new Dialog(this);

			favorite_modify_dialog.setContentView(R.layout.favorite_add_dialog);
			favorite_modify_dialog.setTitle(this.getResources().getText(R.string.edit_channel));
			text = (TextView) favorite_modify_dialog.findViewById(R.id.text);
			okButton = favorite_modify_dialog.findViewById(R.id.farorite_add_ok_button);
			cancelButton = favorite_modify_dialog.findViewById(R.id.farorite_add_cancel_button); 
			
			text .setText(this.getResources().getText(R.string.insert_edit_channel));
			favorite_modify_dialog.setOwnerActivity(this);
			
			favorite_channel_number = ((EditText)favorite_modify_dialog.findViewById(R.id.favorite_add_channel_number));
			favorite_channel_number.setSingleLine(true);
			// These starting texts only matter on first creation; onPrepareDialog overwrites both
			// fields before every showing.
			favorite_channel_number.setText(channelAdapter.getItem(channelAdapter.getSelectedPosition()).getName());
			
			favorite_channel_name = ((EditText)favorite_modify_dialog.findViewById(R.id.favorite_add_channel_name));
			favorite_channel_name.setSingleLine(true);
			favorite_channel_name.setText(channelAdapter.getItem(channelAdapter.getSelectedPosition()).getName());
			
			
			okButton.setOnClickListener( new View.OnClickListener(){
			     public View.OnClickListener setDialog( Dialog dialog ) {
					this.dialog = dialog;
		       		return this;
		     	}
		     	Dialog dialog;
			     
			    public void onClick(View arg0) {
			    		String channelcode = favorite_channel_number.getText().toString();
					    String channelname = favorite_channel_name.getText().toString();			

				        
					    // Replaces the item at the selected position; the item count stays the
					    // same, so the list's visibility needs no refresh.
					    channelAdapter.editChannel( channelAdapter.getSelectedPosition(),  new ChannelItem(channelcode, channelname) );
					    dialog.dismiss();
				      
				  }
			 }.setDialog( favorite_modify_dialog ));
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
			     public View.OnClickListener setDialog( Dialog dialog ) {
					this.dialog = dialog;
		       		return this;
		     	}
		     	Dialog dialog;
			     
			    public void onClick(View arg0) {
			    	dialog.dismiss();
				    	
				 }
			 }.setDialog( favorite_modify_dialog ));
			 
			break;
		case CHANNEL_REMOVE_FLAG_CONFIRM:
			// Not cancelable, so the back key does not dismiss it; Yes deletes the selected row
			// and refreshes, so removing the last channel brings back the placeholder.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getResources().getText(R.string.del_favorite_channel_message))
			       .setCancelable(false)
			       .setPositiveButton(this.getResources().getText(R.string.yes_string), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   channelAdapter.deleteChannel(channelAdapter.getSelectedPosition());
			        	   updateListContent(channelAdapter);
			           }
			       })
			       .setNegativeButton(this.getResources().getText(R.string.no_string), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			favorite_modify_dialog = builder.create();
			break;
		case CHANNEL_REMOVE_FLAG_NO_SELECTION:
			// Warning with one confirm button whose handler does nothing; an AlertDialog closes
			// itself when a button is pressed.
			favorite_modify_dialog =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(this.getResources().getText(R.string.del_favorite_channel_warning))
			.setPositiveButton(this.getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    
				}
			})
			.create();
		break;		
		case CHANNEL_MODIFY_FLAG_NO_SELECTION:
			favorite_modify_dialog =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(this.getResources().getString(R.string.choose_edit_channel))
			.setPositiveButton(this.getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//nothing 	
				}
			})
			.create();
		break;
		default:
			favorite_modify_dialog = null;
		}
		return favorite_modify_dialog;
	}
	
	/**
	 * Both selection callbacks of the implemented interface are left empty, so selection events
	 * have no effect here.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// An item was selected. You can retrieve the selected item using
		// parent.getItemAtPosition(pos)
	}
	
	
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Another interface callback
	}

	/**
	 * Linear search returning the position of the first string equal to src, or -1; for example
	 * "b" in [a, b, b] gives 1. A null element in items would throw, since equals is called on
	 * each element.
	 */
	public int findIndex(String src, ArrayList<String> items){
		int cnt = 0;
		for(String item : items){
			if(item.equals(src))
				return cnt;
			cnt++;
		}
		
		return -1;
	}

}
