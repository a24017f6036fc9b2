/*
 * Fetches a set-top's access info from a broker over HTTP and turns the XML reply into a
 * SettopAccessInfo. getSettopAccessInfo builds a GET URL with the id as the userid parameter and
 * reads the whole body as UTF-8. It parses the body with external entities turned off, then copies
 * the text of the first element for each known tag into the bean. Any failure to connect, read,
 * parse or convert a number is rethrown as UTVCommunicationException. main runs one query with a
 * fixed id and prints the peer IP.
 */
package com.zenratec.utv.settop.client;

import com.zenratec.utv.settop.client.bean.SettopAccessInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UbicodeBrokerServerClient {

	public UbicodeBrokerServerClient() {}
	
	/**
	 * Throws on every failure, including a reply with no error element: errorState then stays
	 * null, Integer.parseInt(null) throws NumberFormatException, and the catch wraps that in
	 * UTVCommunicationException.
	 */
	public SettopAccessInfo getSettopAccessInfo(String id) throws UTVCommunicationException {
		String requestUrl = "http://www.broker.example:8080/xmlconnection.htm?command=info&version=0x2000&type=p";
		
		// The id becomes the last query parameter, so "430d" makes the URL end in &userid=430d.
		requestUrl += "&userid=" + id; 
		System.out.println(requestUrl);
		SettopAccessInfo settopAccessInfoBrokerResponse = null;
	
		try {
			
			URL url = new URL(requestUrl);
			System.out.println("[UbicodeBrokerServerClient] url.openConnection() ");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			System.out.println("[UbicodeBrokerServerClient] connection ");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			// 100000 ms is 100 seconds and limits only connecting; no read timeout is set, so
			// reading waits as long as the server takes.
			connection.setConnectTimeout(100000);
			
			// A single blank line is written and flushed as the request body before the response
			// stream is opened.
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			System.out.println("[UbicodeBrokerServerClient] PrintWriter out ");
			out.println("");
			out.flush();
			System.out.println("[UbicodeBrokerServerClient] out.flush ");
			StringWriter sw = new StringWriter();
			InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			
			System.out.println("[UbicodeBrokerServerClient] inputStreamReader ");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String input;
			// readLine drops line terminators, so each line is ended again with \n; a reply with
			// CRLF line ends comes out with plain \n.
			while ((input = reader.readLine()) != null) {
				sw.write(input);
				sw.write("\n");
			}
			reader.close();
			connection.disconnect();
			System.out.println("[UbicodeBrokerServerClient] read end : " + sw.toString());
			// the response comes from the network, so external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(sw.toString()));
			Document responseDocument = builder.parse(inputSource);
			
			
			settopAccessInfoBrokerResponse = new SettopAccessInfo();
			
			String errorState = null;
			
			// Only the first error element counts, and its first child must be a text node;
			// <error/> has no child, so getFirstChild() is null, the call throws, and the catch
			// wraps it.
			NodeList elementList = responseDocument.getElementsByTagName("error");
			if (elementList.getLength() > 0) {
				errorState = ((Element) elementList.item(0)).getFirstChild().getNodeValue();
			}
			// Only the exact text "0" means success; anything else is parsed as the code, so
			// <error>3</error> gives success false and error code 3, while non-numeric text throws
			// and is wrapped.
			if("0".equals(errorState)) {
				settopAccessInfoBrokerResponse.setSuccess(true);
			} else {
				settopAccessInfoBrokerResponse.setSuccess(false);
				settopAccessInfoBrokerResponse.setErrorCode(Integer.parseInt(errorState));
			}

			elementList = responseDocument.getElementsByTagName("description");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse.setPeerIp((((Element) elementList.item(0)).getFirstChild().getNodeValue()));
			} 
			
			elementList = responseDocument.getElementsByTagName("requestedIP");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse.setSerial((((Element) elementList.item(0)).getFirstChild().getNodeValue()));
			} 
			
			// Read after description, so when both tags exist the peerIP text is the peer IP that
			// remains.
			elementList = responseDocument.getElementsByTagName("peerIP");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse.setPeerIp((((Element) elementList.item(0)).getFirstChild().getNodeValue()));
			} 
			
			elementList = responseDocument.getElementsByTagName("peerPort");
			if (elementList.getLength() > 0) {
				// The port text must parse as an int; "8080" gives 8080, and anything else fails
				// the whole call.
				settopAccessInfoBrokerResponse.setPeerPort(Integer.parseInt(((Element) elementList.item(0)).getFirstChild().getNodeValue()));
			} 
			
			elementList = responseDocument.getElementsByTagName("serial");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse.setSerial((((Element) elementList.item(0)).getFirstChild().getNodeValue()));
			} 
		} catch (Exception e) {
			// Connection, read, parse and conversion errors all leave with this one message, and
			// the original exception is kept as the cause.
			throw new UTVCommunicationException("cannot connect server", e);
		}
		
		boolean bSuccess = true;
		if(!bSuccess) {
			settopAccessInfoBrokerResponse.setSuccess(false);
			settopAccessInfoBrokerResponse.setErrorCode(-1);
		}
		return settopAccessInfoBrokerResponse;
	}
	
	/**
	 * Runs one query with a fixed id and prints the peer IP, or the stack trace if the call
	 * throws.
	 */
	public static void main(String[] args) {
		UbicodeBrokerServerClient client = new UbicodeBrokerServerClient();
		try{
			SettopAccessInfo settopAccessInfo = client.getSettopAccessInfo("430d");
			System.out.println("peer ip :" + settopAccessInfo.getPeerIp());
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
