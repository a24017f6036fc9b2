/*
 * Collects the key names available for a remote device. The constructor runs init. When the
 * requested device is the current one and a cached KeyName.txt exists, init reads that file.
 * Otherwise it downloads the list from a URL ending in the device name and caches it. Either way
 * the text lands in m_strKeyNames, and findKeyName splits it into the buttons list served by
 * getRemoteButtonCount and getKeyName. Read and download errors are swallowed; if no text was
 * obtained, the list stays empty.
 */
package com.mitarix.android.adapter;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;

public class RemoteButtonStringAdapter extends Activity {
	String m_strKeyNames="";
	private ArrayList<String> buttons;
	Context ctx;
	String m_strFilePath="";
	String m_strDeviceName="";
	String m_strCurDeviceName="";

	public RemoteButtonStringAdapter(Context context, String filePath, String strUrl, String strCurDevice){
		ctx = context;
		m_strFilePath = filePath;
		m_strDeviceName = strUrl;
		m_strCurDeviceName = strCurDevice;
		init();
	}

	public void init(){
		buttons = new ArrayList<String>();

		String tempURL = "http://update.irvendor.example/irupdate/irblaster/" + m_strDeviceName;
		String FileName = m_strFilePath + "/" + "KeyName.txt";
		// The cache is checked only when the requested device is the current one, so switching
		// devices always downloads and overwrites KeyName.txt.
		if(m_strDeviceName.equals(m_strCurDeviceName))
		{
			File file = new File(FileName);
			if(file.exists())
				getButtonListFromFile();
			else
				getButtonListFromServer(tempURL);
		}
		else
			getButtonListFromServer(tempURL);
		
		findKeyName(m_strKeyNames);
	}
	
	/**
	 * A key runs from "KEY_" to the next space or to the end, and line breaks inside it are
	 * stripped. "KEY_A\nKEY_B" therefore yields "KEY_AKEY_B" and then "KEY_B".
	 */
	public void findKeyName(String strKeyStream)
	{
		int nStartIndex = 0;
		int nEndIndex = 0;
		String strAll = strKeyStream;
		do 
		{
			nEndIndex = 0;
			nStartIndex = strAll.indexOf("KEY_", nStartIndex);
			if(nStartIndex == -1)
				break;
			nEndIndex = strAll.indexOf(" ", nStartIndex);
			// last key may run to the end of the text
			if(nEndIndex == -1)
				nEndIndex = strAll.length();
			String strFindedKey = strAll.substring(nStartIndex, nEndIndex);
			strFindedKey  = strFindedKey.replace("\r\n", "");
			strFindedKey = strFindedKey.replace("\n", "");
			strFindedKey  = strFindedKey.replace("\r", "");
			buttons.add(strFindedKey);
			// Moving past "KEY_" makes the next search find a later key rather than this one
			// again.
			nStartIndex = nStartIndex + 4;
		} while(true);
	}
	
	public void getButtonListFromServer(String DownloadURL)
	{
		try {
			URL url = new URL(DownloadURL);
			InputStream inputStream = url.openStream();

			m_strKeyNames = convertStreamToString(inputStream);
			
			FileOutputStream out = ctx.openFileOutput("KeyName.txt", 0);
			out.write(m_strKeyNames.getBytes());
			out.close();
		} catch (Exception ex) {
		}
	}
	
	public void getButtonListFromFile()
	{
		try {
			FileInputStream fis = ctx.openFileInput("KeyName.txt");
			byte[] data = new byte[fis.available()];
			while (fis.read(data) > 0) {}
			fis.close();
			m_strKeyNames = new String(data);
		} catch (Exception e) {
		}
	}

	/**
	 * Copies one byte at a time and flushes, leaving both streams open for the caller to close.
	 */
	public void writeFile(InputStream is, OutputStream os) throws IOException {
		int c;
		while ((c = is.read()) != -1) {
			os.write(c);
		}
		os.flush();
	}
	
	public String convertStreamToString(InputStream is)
			throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			// The buffer holds at least 1024 chars, the text is decoded as UTF-8, and the stream
			// is closed even when reading fails.
			char[] buffer = new char[Math.max(is.available(), 1024)];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {        
			return "";
		}
	}

	
	public int getRemoteButtonCount()
	{
		return buttons.size();
	}
	
	/**
	 * nIndex must be below getRemoteButtonCount(), or get throws.
	 */
	public String getKeyName(int nIndex)
	{
		return buttons.get(nIndex);
	}
}
