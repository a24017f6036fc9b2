/*
 * Lets the user pick an IR configuration from a three-level menu built from a fixed table of
 * slash-separated paths, each tied to a raw resource, and sends the chosen file to the relay
 * service. onCreate fills irListAll, then initListMenu derives the top level through
 * searchIrDirectory. Each click pushes the item onto selectionFlow, rebuilds the path and fills
 * the next list with the same search. A leaf click resets the menu and starts ProgressThread,
 * which streams the raw resource to the service and posts a message; the handler then closes the
 * dialog and leaves the screen. Separately, getData reads the user's stored device rows from the
 * content provider, and those rows drive the header labels and getIrConfiguration.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitarix.android.adapter.SelectDeviceStringAdapter;
import com.mitarix.android.contentprovider.DeviceContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.DeviceItem;
import com.zenratec.utv.settop.relay.RelayService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class SelectDeviceActivity  extends Activity{
	static final int SELECT_DEVICE = 1;
	SelectDeviceStringAdapter deviceAdapter; //For Major Menu
	SelectDeviceStringAdapter deviceAdapter_depth1;
	SelectDeviceStringAdapter deviceAdapter_depth2;
	/**
	 * Top-level rows built by initListMenu. The list stays null if that search throws, and
	 * onCreate hands it to deviceAdapter, so initListMenu must run first.
	 */
	ArrayList<DeviceItem> deviceArrayList = null; //For Major Menu
    RelayService relayService;
	ProgressDialog progressDialog;
	ProgressThread progressThread;
    
	ListView listView = null;
	ListView listView_depth1 = null;
	ListView listView_depth2 = null;
	View listView_depth1_container = null;
	View listView_depth2_container = null;
	View backButton = null;
	
	/**
	 * Built as "/stb/" and then "/stb/Hellovision/" while descending, then extended with the leaf
	 * code, e.g. "/stb/Hellovision/Hellotv_HD"; ProgressThread appends ".cnf".
	 */
	String selectedConfigurationPath = "";
	/**
	 * Raw resource id of the chosen leaf, taken from the first irListAll entry that matched it;
	 * ProgressThread opens this resource.
	 */
	int selectedConfigurationId = 0;
	/**
	 * 1 shows the top list, 2 the depth1 container and 3 the depth2 container. Clicks and back
	 * presses keep this equal to selectionFlow's size plus one.
	 */
	int curMenuDepth = 1;
	
	/**
	 * Filled in onCreate. searchIrDirectory reads only this table, so every menu level is derived
	 * from it.
	 */
	Vector<DeviceItem> irListAll = new Vector<>();
	
	TextView selectdevice_selected_type;
	TextView selectdevice_selected_item1;
	TextView selectdevice_selected_item2;

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Rows come sorted by depth, so each label ends up with the name of the last row at its
		// depth. With no stored rows the labels fall back to fixed text.
		ArrayList<DeviceItem> myDeviceList = getData(this);
		if (myDeviceList.size() > 0) 
			for (int i=0; i < myDeviceList.size(); i++) {
				if (myDeviceList.get(i).getDepth() == 1)
					selectdevice_selected_type.setText(myDeviceList.get(i).getName());
				else if (myDeviceList.get(i).getDepth() == 2)
					selectdevice_selected_item1.setText("/"+myDeviceList.get(i).getName());
				else if (myDeviceList.get(i).getDepth() == 3)
					selectdevice_selected_item2.setText("/"+myDeviceList.get(i).getName());
			}
		else {
			selectdevice_selected_type.setText("stb");
			selectdevice_selected_item1.setText("/Hellovision");
			selectdevice_selected_item2.setText("/HelloTV_HD_PVR.cnf");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdevice);
		AppObject.initScreenSetup(this);
		
        /*
         * IRConfiguration
         * [ 경로, resources ID ]
         * 
         * */
		irListAll.add(new DeviceItem("/stb/Samsung/SMT-H3020_Seocho", R.raw.smt_h3020_seocho));
		irListAll.add(new DeviceItem("/stb/Hellovision/Hellotv_HD", R.raw.hellotv_hd));
		irListAll.add(new DeviceItem("/stb/Hellovision/Hellotv_HD_PVR", R.raw.hellotv_hd_pvr));
		irListAll.add(new DeviceItem("/stb/Hellovision/Hellotv_Hybrid", R.raw.hellotv_hybrid));
		irListAll.add(new DeviceItem("/stb/Hellovision/Hellotv_SD", R.raw.hellotv_sd));
		irListAll.add(new DeviceItem("/stb/UbiCOD/800MP", R.raw.t800mp));
		irListAll.add(new DeviceItem("/stb/ZenraTec/LSC_330_8DGS", R.raw.lsc_330_8dgs));
		irListAll.add(new DeviceItem("/stb/ZenraTec/SMT_C5010", R.raw.smt_c5010));
		irListAll.add(new DeviceItem("/stb/ZenraTec/TZ-DCH1000", R.raw.tz_dch1000));
		irListAll.add(new DeviceItem("/stb/UbiCOD/UMH700T", R.raw.umh700t));
		irListAll.add(new DeviceItem("/stb/UbiCOD/ums200", R.raw.ums200));
		irListAll.add(new DeviceItem("/stb/UbiCOD/ums200r", R.raw.ums200r));
		irListAll.add(new DeviceItem("/stb/UbiCOD/UMS700", R.raw.ums700));
		
		// A failure is only printed and the field stays null; ProgressThread fetches its own
		// reference instead of reading this one.
		try {
            relayService = AppObject.getService();
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// Must run after irListAll is filled and before the adapter below, which takes
		// deviceArrayList. It also creates selectionFlow, which every click and back press uses.
		initListMenu();
		
		listView = (ListView)findViewById(R.id.selectdevice_list);
		listView_depth1 = (ListView)findViewById(R.id.selectdevice_list_depth1);
		listView_depth1_container = findViewById(R.id.selectdevice_list_container_depth1);
		
		listView_depth2 = (ListView)findViewById(R.id.selectdevice_list_depth2);
		listView_depth2_container = findViewById(R.id.selectdevice_list_container_depth2);
		
		selectdevice_selected_type = (TextView)findViewById(R.id.selectdevice_selected_type);
		selectdevice_selected_item1 = (TextView)findViewById(R.id.selectdevice_selected_item1);
		selectdevice_selected_item2 = (TextView)findViewById(R.id.selectdevice_selected_item2);
		
		deviceAdapter=new SelectDeviceStringAdapter(this, R.layout.favorite_channel_row, deviceArrayList, this, getResources());
		deviceAdapter.setItemDepth(1);
		listView.setAdapter(deviceAdapter);  
		listView.setOnItemClickListener(new menuClickListener(deviceAdapter));

		// Unlike onPostResume, this sets no fallback text when nothing is stored.
		ArrayList<DeviceItem> myDeviceList = getData(this);
		if (myDeviceList.size() > 0) 
			for (int i=0; i < myDeviceList.size(); i++) {
				if (myDeviceList.get(i).getDepth() == 1)
					selectdevice_selected_type.setText(myDeviceList.get(i).getName());
				else if (myDeviceList.get(i).getDepth() == 2)
					selectdevice_selected_item1.setText("/"+myDeviceList.get(i).getName());
				else if (myDeviceList.get(i).getDepth() == 3)
					selectdevice_selected_item2.setText("/"+myDeviceList.get(i).getName());
			}
		
		
		backButton = findViewById(R.id.selectdevice_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Steps one level up: pops the last pushed item and shows the previous list.
				// selectedConfigurationPath is left as it was; the next click rebuilds it from
				// selectionFlow.
				if (curMenuDepth==1) {
					Toast.makeText(SelectDeviceActivity.this, "더이상 상위로 갈 수 없습니다.", Toast.LENGTH_SHORT).show();
				} else if (curMenuDepth==2) {
					curMenuDepth--;
					listView.setVisibility(View.VISIBLE);
					listView_depth1_container.setVisibility(View.INVISIBLE);
					listView_depth2_container.setVisibility(View.INVISIBLE);
					
					selectionFlow.pop();
				} else if (curMenuDepth == 3) {
					curMenuDepth--;
					listView.setVisibility(View.INVISIBLE);
					listView_depth1_container.setVisibility(View.VISIBLE);
					listView_depth2_container.setVisibility(View.INVISIBLE);
					
					selectionFlow.pop();
				}
					
			}
		});
	}

	public String getSelectedConfigurationPath() {
		return selectedConfigurationPath;
	}

	public void setSelectedConfigurationPath(String selectedConfigurationPath) {
		this.selectedConfigurationPath = selectedConfigurationPath;
	}

	HashMap<DeviceItem, ArrayList<DeviceItem>> deviceSubArrayList; // For Sub Menu
	/**
	 * One instance is made per adapter. The adapter's item depth, not the list view, picks the
	 * branch. Each non-leaf branch installs a new listener with a fresh adapter on the next list.
	 */
	public class menuClickListener implements AdapterView.OnItemClickListener{
		private SelectDeviceStringAdapter adapter;
		
		public menuClickListener(SelectDeviceStringAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			System.out.println("ITEM:::" + adapter.getItem(position));
				// Recorded before branching; every branch then reads the clicked row through
				// getSelectedItem().
				adapter.setSelectedPosition(position);
				
				if (adapter.getItemDepth() == 1) {
					curMenuDepth ++;
					selectionFlow.add(adapter.getSelectedItem());
					
					// For the top item "stb" this gives "/stb/", which is the search prefix for
					// the next level.
					selectedConfigurationPath = getCurrentPath(selectionFlow);
					
					selectdevice_selected_type.setText(adapter.getSelectedItem().getName());
	
					System.out.println("GO step2");
					
					// The lower labels are reset to "/" because a newly chosen type makes any
					// earlier brand and model stale.
					selectdevice_selected_type.setText(adapter.getSelectedItem().getName());
					selectdevice_selected_item1.setText("/");
					selectdevice_selected_item2.setText("/");

					listView.setVisibility(View.INVISIBLE);
					listView_depth1_container.setVisibility(View.VISIBLE);
					listView_depth2_container.setVisibility(View.INVISIBLE);

					ArrayList<DeviceItem> arrayList = new ArrayList<>();
					try {
						List<DeviceItem> subItems = searchIrDirectory(selectedConfigurationPath);
						
						arrayList = new ArrayList<>();
						
						for (int i = 0; i < subItems.size(); i++) {
							// Each segment serves as both name and code and carries the resource
							// id of its first matching entry. Its depth is one below the clicked
							// level.
							DeviceItem topDevice = new DeviceItem(subItems.get(i).getName(), subItems.get(i).getName(), adapter.getItemDepth()+1, subItems.get(i).getId());
							arrayList.add(topDevice);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					SelectDeviceStringAdapter subAdapter = new SelectDeviceStringAdapter(SelectDeviceActivity.this, R.layout.favorite_channel_row, arrayList, SelectDeviceActivity.this, getResources());
					subAdapter.setItemDepth(2);
					
					listView_depth1.setAdapter(subAdapter);
					listView_depth1.setOnItemClickListener(new menuClickListener(subAdapter));
					System.out.println("FIN!");
				} else if (adapter.getItemDepth() == 2) {
					curMenuDepth ++;
					selectionFlow.add(adapter.getSelectedItem());
	
					// E.g. "/stb/Hellovision/". The trailing slash stops a brand from matching
					// another brand whose name merely starts with it.
					selectedConfigurationPath = getCurrentPath(selectionFlow);
	
					System.out.println("GO step3");
					
					selectdevice_selected_item1.setText("/"+adapter.getSelectedItem().getName());
					
					listView.setVisibility(View.INVISIBLE);
					listView_depth1_container.setVisibility(View.INVISIBLE);
					listView_depth2_container.setVisibility(View.VISIBLE);
					
					
					ArrayList<DeviceItem> arrayList = new ArrayList<>();
					try {
						List<DeviceItem> subItems = searchIrDirectory(selectedConfigurationPath);
						System.out.println("selectedConfigurationPath: " + selectedConfigurationPath);
						System.out.println("depth2Items: " + subItems);
						
						arrayList = new ArrayList<>();
						
						for (int i = 0; i < subItems.size(); i++) {
							// Leaf rows carry the raw resource id of their configuration, which
							// the leaf click copies into selectedConfigurationId.
							DeviceItem topDevice = new DeviceItem(subItems.get(i).getName(), subItems.get(i).getName(), adapter.getItemDepth()+1, subItems.get(i).getId());
							arrayList.add(topDevice);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					SelectDeviceStringAdapter subAdapter = new SelectDeviceStringAdapter(SelectDeviceActivity.this, R.layout.favorite_channel_row, arrayList, SelectDeviceActivity.this, getResources());
					subAdapter.setItemDepth(3);
							
					listView_depth2.setAdapter(subAdapter);
					listView_depth2.setOnItemClickListener(new menuClickListener(subAdapter));
				} else if (adapter.getItemDepth() == 3) {
					// Returns to the top level at once, before the save runs. selectionFlow is
					// cleared below, so the next descent starts from an empty path.
					curMenuDepth=1;
					// The path already ends in "/".
					selectedConfigurationPath = selectedConfigurationPath + adapter.getSelectedItem().getCode();
					selectedConfigurationId = adapter.getSelectedItem().getId();
	
					System.out.println("GO step1");
					
					selectdevice_selected_item2.setText("/"+adapter.getSelectedItem().getName());

					listView.setVisibility(View.VISIBLE);
					listView_depth1_container.setVisibility(View.INVISIBLE);
					listView_depth2_container.setVisibility(View.INVISIBLE);

					selectionFlow.clear();

					// This indeterminate dialog stays up until the handler receives message id 1
					// from ProgressThread.
					progressDialog = ProgressDialog.show(SelectDeviceActivity.this,
							"",
							getResources().getText(R.string.saving_message),
							true);

					// Start lengthy operation in a background thread
					progressThread = new ProgressThread(handler);
					progressThread.start();
				}
		}
	}

	/**
	 * Stack iteration runs from the bottom, first pushed item first. [stb, Hellovision] gives
	 * "/stb/Hellovision/", and an empty stack gives "/".
	 */
	public static String getCurrentPath(Stack<DeviceItem> selectionFlow) {
		String result = "";
		for(DeviceItem item : selectionFlow) {
			result += "/"+item.getCode();
		}
		return result +"/";
	}	
	
	/**
	 * Joins stored codes without a leading slash, e.g. stb, Hellovision, Hellotv_HD give
	 * "stb/Hellovision/Hellotv_HD". Returns null unless a depth-3 row exists, and relies on the
	 * depth-ascending sort so the depth-1 row starts the string.
	 */
	public static DeviceItem getIrConfiguration(Activity act) {
		DeviceItem resultItem = null;
		String result = "";
		
		ArrayList<DeviceItem> myDeviceList = getData(act);
		if (myDeviceList.size() > 0) 
			for (int i=0; i < myDeviceList.size(); i++) {
				if (myDeviceList.get(i).getDepth() == 1)
					result = myDeviceList.get(i).getCode();
				else if (myDeviceList.get(i).getDepth() == 2)
					result += "/"+myDeviceList.get(i).getCode();
				else if (myDeviceList.get(i).getDepth() == 3) {
					result += "/"+myDeviceList.get(i).getCode();
					resultItem = new DeviceItem(result, result, 3, myDeviceList.get(i).getId());
				}
			}
		
		return resultItem;
	}

	private void initListMenu() {
		deviceSubArrayList = new HashMap<DeviceItem, ArrayList<DeviceItem>>();
		
		selectionFlow = new Stack<DeviceItem>();
		
		try {
			System.out.println("Try to get major menu...");
			// A search from "/" gives one row per distinct first segment; the current table yields
			// only "stb".
			List<DeviceItem> topItems = searchIrDirectory("/");
			
			deviceArrayList = new ArrayList<DeviceItem>();
			
			System.out.println("Insert major menu into list.");
			for (int i = 0; i < topItems.size(); i++) {
				// Only the display name is upper-cased ("STB"). The code keeps its case because
				// codes build the search path, and searchIrDirectory matches case-sensitively.
				DeviceItem topDevice = new DeviceItem(topItems.get(i).getName().toUpperCase(), topItems.get(i).getName(), 1, topItems.get(i).getId());
				deviceArrayList.add(topDevice);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders by character code. When one string is a prefix of the other, the longer one sorts
	 * first, e.g. "abc" before "ab"; equal strings give 0.
	 */
	class StringComparator implements Comparator<String> {
		@Override
		public int compare(String arg0, String arg1) {
			if (arg0.equals(arg1))
				return 0;
			
			for(int i = 0; i < arg0.length() && i < arg1.length(); i++){
				if (arg0.charAt(i) > arg1.charAt(i)) {
					return 1;
				} else if (arg0.charAt(i) < arg1.charAt(i)) {
					return -1;
				}
			}
			return (arg0.length() > arg1.length() ? -1 : 1);
		}
	}

    Stack<DeviceItem> selectionFlow; 
    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * touch the dialog and call onBackPressed. Ids other than 1 are ignored.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int id = msg.getData().getInt("id");
            switch (id) {
	            case 1:
					progressDialog.cancel();
					onBackPressed();
	                break;
	            default:
	        }
        }
    };
	/**
	 * Runs the service call off the main thread. The message is sent after both try blocks, so the
	 * dialog closes even if the service lookup failed or the resource could not be opened.
	 */
	private class ProgressThread extends Thread {
        Handler mHandler;
        public ProgressThread(Handler h) {
            mHandler = h;
        }
        public void run() {
        	RelayService relayService = null;
        	try {
				relayService = AppObject.getService();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        	// A null relayService from a failed lookup throws inside this try and is only printed.
        	try {
        		System.out.println("changeDeviceIrConfiguration: " + selectedConfigurationPath);
        		
        		// Reads selectedConfigurationId, which the leaf click sets before start().
        		InputStream is = getResources().openRawResource(selectedConfigurationId);
				// The path gains ".cnf", e.g. "/stb/Hellovision/Hellotv_HD.cnf".
				relayService.changeDeviceIrConfiguration(selectedConfigurationPath+".cnf", is);
				is.close();
				System.out.println("changeDeviceIrConfiguration end.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("id", 1);
             msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
	/**
	 * Lists the distinct next path segment below path, in irListAll order. Each segment carries
	 * the raw resource id of the first entry that matched it. For "/" this gives "stb", for
	 * "/stb/" it gives "Samsung", "Hellovision", "ZenraTec", and for "/stb/Hellovision/" it gives
	 * the four Hellotv leaves. The match is a case-sensitive prefix test.
	 */
	public Vector<DeviceItem> searchIrDirectory(String path) {
		String[] strPart = null;
		Vector<DeviceItem> irList = new Vector<DeviceItem>();
		Vector<String> selectedList = new Vector<String>();
		
			System.out.println("searchPath: " + path);
			
			for (DeviceItem irConf : irListAll) {
				if (irConf.getName().startsWith(path)) {
					// Drops the prefix and keeps the first segment: with path "/" the entry
					// "/stb/Samsung/SMT-H3020_Seocho" leaves "stb/Samsung/SMT-H3020_Seocho", which
					// gives "stb".
					strPart = irConf.getName().substring(path.length()).split("/");
					
					System.out.println(strPart[0]);
					// selectedList removes duplicate segments, so only the first entry for each
					// segment contributes its resource id.
					if (!selectedList.contains(strPart[0])) {
						irList.add(new DeviceItem(strPart[0], irConf.getId()));
						selectedList.add(strPart[0]);
					}
				}
			}
		return irList;
	}
	
	// get DB ITEMS
	private static ArrayList<DeviceItem> getData(Activity act) {
		// Returns the current user's rows sorted by devicedepth ascending. The result is never
		// null and is empty when no rows match. managedQuery ties the cursor's lifecycle to the
		// activity.
		String[] projection = new String[] {
			"_id",
			"userid",
			"deviceid",
			"devicecode",
			"devicename",
			"devicedepth"
		};
		
		Uri user_uri = DeviceContentProvider.CONTENT_URI;
		
		Cursor managedCursor = act.managedQuery(user_uri,
				projection, // Which columns to return
				"userid = ?",       // WHERE clause.
				new String[] { String.valueOf(AppObject.getUserid()) },       // WHERE clause value substitution
				"devicedepth ASC"); // Sort order.
		ArrayList<DeviceItem> arrayList = null;
		arrayList = getColumnData(managedCursor, arrayList);
		return arrayList;
	}
	// Moves to the next row in the cursor. Column indices start at 0.
	private static ArrayList<DeviceItem> getColumnData(Cursor cur, ArrayList<DeviceItem> list){
		// Appends to list when one is given, else to a new list; getData always passes null.
		// Column indices are looked up once per cursor. Each deviceid must parse as an int, or a
		// NumberFormatException ends the read.
		String id = null;
		String userid = null;
		String deviceid= null;
		String devicecode= null;
		String devicename= null;
		int devicedepth = 0;
		
		ArrayList<DeviceItem> result = null;
		
		if (list!=null){
			result = list;
		} else {
			result = new ArrayList<DeviceItem>();
		}
		
		if (cur.moveToFirst()) {
            int idColumn = cur.getColumnIndex("_id");
            int useridColumn = cur.getColumnIndex("userid");
            int DeviceidColumn = cur.getColumnIndex("deviceid");
            int DevicecodeColumn = cur.getColumnIndex("devicecode");
            int DevicenameColumn = cur.getColumnIndex("devicename");
            int DevicedepthColumn = cur.getColumnIndex("devicedepth");
            do {
        		// Get the field values
        		id = cur.getString(idColumn);
        		userid = cur.getString(useridColumn);
        		deviceid = cur.getString(DeviceidColumn);
        		devicecode = cur.getString(DevicecodeColumn);
        		devicename = cur.getString(DevicenameColumn);
        		devicedepth = cur.getInt(DevicedepthColumn);
        		
        			result.add(new DeviceItem(devicename, devicecode, devicedepth, Integer.parseInt(deviceid)));
        		System.out.println("id: " + id
    					+ ", userid: " + userid
    					+ ", Deviceid: " + deviceid
    					+ ", Devicecode: " + devicecode
    					+ ", Devicename: " + devicename
    					+ " Devicedepth: " + devicedepth
    					);
                
            } while (cur.moveToNext());
        }
		
		return result;
	}
}
