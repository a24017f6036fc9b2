/*
 * Shows scanned channels as list rows and keeps them in an app-private text file. getView fills
 * each recycled row with the item's number and name, an edit or delete icon chosen by the edit
 * mode, and a background chosen per position. The add, edit and delete methods change the list the
 * ArrayAdapter displays without notifying it, so callers must refresh the view themselves.
 * saveChannelListToFile writes one line per channel with the type folded into the number.
 * getChannelListFromFile reads that file back through findChannelData and appends to whatever the
 * list already holds.
 */
package com.mitarix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitarix.android.model.ScanedChannelItem;
import com.zalvavik.android.activity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ChannelListAdapter extends
		ArrayAdapter<ScanedChannelItem> {
	private Activity act;
	private Resources rs;
	private ArrayList<ScanedChannelItem> scanedChannelArrayList;
	private Drawable original = null;
	Context ctx;
	String m_strChannels="";
	private int selectedPos = -1;
	private int selectedCurPos = -1;
	String m_strFilePath="";
	/**
	 * 1 shows the edit button and 2 the delete button on every row; 0 or any other value hides the
	 * icon.
	 */
	int m_nEditMode = 0;
	private int textViewResourceId;
	
	public ChannelListAdapter(Context context, int textViewResourceId,
			ArrayList<ScanedChannelItem> items, Activity act, Resources rs) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.textViewResourceId = textViewResourceId;
		this.scanedChannelArrayList = items;
		this.act = act;
		this.rs = rs;
	}
	
	public void setEditMode(int nMode)
	{
		m_nEditMode = nMode;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as it is, so every field below is set again on each call.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(textViewResourceId, null);
			
		}
		String channelTitle = Integer.toString(scanedChannelArrayList.get(position).getChannelNumber()) + " " + scanedChannelArrayList.get(position).getChannelName();

		if (channelTitle != null)
		{
			TextView channelNum = (TextView) v.findViewById(R.id.channel_num);
			TextView channelName = (TextView) v.findViewById(R.id.channel_name);
			String strTemp = Integer.toString(scanedChannelArrayList.get(position).getChannelNumber());
			if (channelNum != null)
			{
				channelNum.setText(strTemp); 
			}
			
			if (channelName != null)
			{
				channelName.setText(scanedChannelArrayList.get(position).getChannelName());
			}
		}
		ImageView editMode = (ImageView) v.findViewById(R.id.channellist_edit);
		if(m_nEditMode == 1)
		{
			editMode.setVisibility(View.VISIBLE);
			editMode.setImageResource(R.drawable.channel_edit_button_n);
		}
		else if(m_nEditMode == 2)
		{
			editMode.setVisibility(View.VISIBLE);
			editMode.setImageResource(R.drawable.channel_del_button_n);
		}
		else
		{
			editMode.setVisibility(View.GONE);
		}
		View label = v.findViewById(R.id.scaned_channel_row_layout);
		if (original == null) {
			original = label.getBackground();
			System.out.println("original: " + original);
		}
		

		// Both branches set a background because a recycled row still carries the one from its
		// last position.
		if (selectedPos == position) {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.play_top_lev));
		} else {
			label.setBackgroundDrawable(rs.getDrawable(R.drawable.translucent_background));
		}

		return v;
	}

	public void editChannel(int nPosition, int nChNumber, String strChName)
	{
		// The edited entry keeps its own type, whatever number it gets.
		scanedChannelArrayList.set(nPosition, new ScanedChannelItem(nChNumber, strChName, scanedChannelArrayList.get(nPosition).getChannelType()));
	}
	
	public void deleteChannel(int nPosition)
	{
		scanedChannelArrayList.remove(nPosition);
	}
	public void addScanedChannel(int nChNum, String strChName, int nChType)
	{
		// The cast keeps only the low 8 bits of nChType; saving later treats 1 as one type and
		// every other value as type 2.
		scanedChannelArrayList.add(new ScanedChannelItem(nChNum, strChName, (byte)nChType));
	}
	public int getChannelCount()
	{
		return scanedChannelArrayList.size();
	}
	/**
	 * A linear scan returns the type of the first item with that channel number, or 1 when none
	 * matches.
	 */
	public byte getChannelType(int nChannelNum)
	{
		int i, nChannelCount;
		byte channelType = 1;
		nChannelCount = getChannelCount();
		for (i = 0; i < nChannelCount; i++)
		{
			if(nChannelNum == scanedChannelArrayList.get(i).getChannelNumber())
			{
				channelType = scanedChannelArrayList.get(i).getChannelType();
				break;
			}
		}
		return channelType;
	}
	public void setFilePath(String strFilePath)
	{
		m_strFilePath = strFilePath;
	}
	
	public void getChannelListFromFile()
	{
		// Any failure is swallowed, including a malformed line thrown out of findChannelData, and
		// lines parsed before it stay in the list.
		try {
			// The existence check looks under m_strFilePath, while openFileInput reads the app's
			// private files directory, so setFilePath must name that directory for a saved list to
			// be found.
			String tempPath = m_strFilePath + "/" + "scanchannel.txt";
			File file = new File(tempPath);
			if(file.exists())
			{
				FileInputStream fis = ctx.openFileInput("scanchannel.txt");
				int nCount = fis.available();
				// An empty file holds no channels, so it is deleted rather than parsed.
				if(nCount == 0)
				{
					fis.close();
					file.delete();
				}
				else
				{
					byte[] data = new byte[fis.available()];
					while (fis.read(data) != -1) {}
					fis.close();
					m_strChannels = new String(data);
					findChannelData(m_strChannels);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * An empty list deletes the saved file. Mode 0 is private and replaces the old contents.
	 */
	public void saveChannelListToFile()
	{
		m_strChannels = "";
		String strChannels = "";
		int i, nChannelCount;
		nChannelCount = getChannelCount();
		if(nChannelCount > 0)
		{
			for(i = 0; i < nChannelCount; i++)
			{
				int nChannelNum = scanedChannelArrayList.get(i).getChannelNumber();
				// Type 1 adds 10000 and any other type adds 20000. Channel 7 of type 1 is written
				// as "10007____Name" and of type 2 as "20007____Name". Numbers of 10000 or more do
				// not read back as written.
				if(scanedChannelArrayList.get(i).getChannelType() == 1)
					nChannelNum += 10000;
				else
					nChannelNum += 20000;
				String strTemp = Integer.toString(nChannelNum) + "____" + scanedChannelArrayList.get(i).getChannelName();
				// Every line ends in CRLF because findChannelData only parses text that is
				// followed by one.
				strChannels += strTemp + "\r\n";
			}
			m_strChannels = strChannels;
			try {
				FileOutputStream out = ctx.openFileOutput("scanchannel.txt", 0);
				out.write(m_strChannels.getBytes());
				out.close();
			} catch (Exception e) {
			}
		}
		else
			ctx.deleteFile("scanchannel.txt");
	}
	
	public void findChannelData(String strChannelData)
	{
		String strAll = strChannelData;
		int nStartIndex = 0;
		int nEndIndex = 0;
		// Each pass cuts the first CRLF-terminated line off strAll, so nStartIndex stays 0 and any
		// text after the last CRLF is never parsed.
		do 
		{
			nEndIndex = strAll.indexOf("\r\n", nStartIndex);
			if(nEndIndex == -1)
				break;
			String strFindedChannel = strAll.substring(0, nEndIndex);
			strFindedChannel  = strFindedChannel.replace("\r\n", "");
			strFindedChannel = strFindedChannel.replace("\n", "");
			strFindedChannel  = strFindedChannel.replace("\r", "");
			strAll = strAll.substring(nEndIndex + 2);
			
			// A line without "____" makes nSubStartIndex -1, and the substring below then throws,
			// which ends the parse.
			int nSubStartIndex = strFindedChannel.indexOf("____");
			String strTemp = strFindedChannel.substring(0, nSubStartIndex);
			
			// For "20007", 20007 / 10000 = 2 gives type 2 and 20007 % 10000 = 7 gives the channel;
			// any other quotient, such as 1, gives type 1.
			int nChannelNum = Integer.parseInt(strTemp);
			int nChannelType = 1;
			if(nChannelNum/10000 == 2)
				nChannelType = 2;
			nChannelNum = nChannelNum % 10000;
			
			String strChannelName = strFindedChannel.substring(nSubStartIndex + 4);
			scanedChannelArrayList.add(new ScanedChannelItem(nChannelNum, strChannelName, (byte)nChannelType));
		} while(true);
	}
	public void setSelectedPosition(int pos) {
		selectedCurPos = pos;
	}

	public int getSelectedPosition() {
		return selectedCurPos;
	}
	
}
