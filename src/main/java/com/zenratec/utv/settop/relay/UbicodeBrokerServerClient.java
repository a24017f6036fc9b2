/*
 * Asks a broker over HTTP for a set-top's access info by user ID and fills a SettopAccessInfo from
 * the XML reply, never throwing. The reply is read whole as UTF-8 and parsed with external
 * entities turned off. The text of the first element for each known tag is then copied into the
 * bean. Any failure prints a stack trace: if it comes before the bean is created the result is
 * null, otherwise the bean is returned filled up to the step that failed.
 */
package com.zenratec.utv.settop.relay;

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

	public UbicodeBrokerServerClient() {
	}

	/**
	 * Callers must handle a null result. Example: a reply whose peerPort text is "abc" returns a
	 * bean with success and the earlier tags already copied, but with no port and no value from
	 * the serial tag.
	 */
	public SettopAccessInfo getSettopAccessInfo(String id) {

		String requestUrl = "http://connection.broker.example:8080/xmlconnection.htm?command=info&version=0x2000&type=p";
		requestUrl += "&userid=" + id;
		System.out.println(requestUrl);

		SettopAccessInfo settopAccessInfoBrokerResponse = null;

		try {
			URL url = null;
			HttpURLConnection connection = null;
			PrintWriter out = null;
			StringWriter sw = null;

			url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			// 100000 ms is 100 seconds and limits only connecting; no read timeout is set.
			connection.setConnectTimeout(100000);

			// A single blank line is written and flushed as the request body before the response
			// is read.
			out = new PrintWriter(connection.getOutputStream());
			out.println("");
			out.flush();

			sw = new StringWriter();
			InputStreamReader inputStreamReader = new InputStreamReader(
					connection.getInputStream(), "UTF-8");

			BufferedReader reader = new BufferedReader(inputStreamReader);
			String input;
			// readLine drops line terminators, so each line is ended again with \n before the text
			// is parsed.
			while ((input = reader.readLine()) != null) {
				sw.write(input);
				sw.write("\n");
			}
			out.close();
			reader.close();
			connection.disconnect();

			// the response comes from the network, so external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory
					.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(
					sw.toString()));
			Document responseDocument = builder.parse(inputSource);

			settopAccessInfoBrokerResponse = new SettopAccessInfo();

			String errorState = null;

			NodeList elementList = responseDocument
					.getElementsByTagName("error");
			if (elementList.getLength() > 0) {
				// getTextContent joins all the text inside the element, so <error/> yields an
				// empty string instead of throwing.
				errorState = ((Element) elementList.item(0)).getTextContent();
			}
			// A missing, empty or nonzero error value all give success false, and no error code is
			// set; only the exact text "0" counts as success.
			if ("0".equals(errorState)) {
				settopAccessInfoBrokerResponse.setSuccess(true);
			} else {
				settopAccessInfoBrokerResponse.setSuccess(false);
			}

			elementList = responseDocument.getElementsByTagName("description");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse
						.setPeerIp(((Element) elementList.item(0))
								.getTextContent());
			}

			elementList = responseDocument.getElementsByTagName("requestedIP");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse
						.setSerial(((Element) elementList.item(0))
								.getTextContent());
			}

			// Read after description, so when both tags exist the peerIP text is the peer IP that
			// remains.
			elementList = responseDocument.getElementsByTagName("peerIP");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse
						.setPeerIp(((Element) elementList.item(0))
								.getTextContent());
			}

			elementList = responseDocument.getElementsByTagName("peerPort");
			if (elementList.getLength() > 0) {
				// A non-numeric port throws, the catch prints it, and the bean is returned without
				// the serial tag having been read.
				settopAccessInfoBrokerResponse.setPeerPort(Integer
						.parseInt(((Element) elementList.item(0))
								.getTextContent()));
			}

			elementList = responseDocument.getElementsByTagName("serial");
			if (elementList.getLength() > 0) {
				settopAccessInfoBrokerResponse
						.setSerial(((Element) elementList.item(0))
								.getTextContent());
			}

		} catch (Exception e) {
			// The exception is swallowed: the method still returns, with null or a partly filled
			// bean depending on how far it got.
			e.printStackTrace();
		}

		return settopAccessInfoBrokerResponse;
	}

}
