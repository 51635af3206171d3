package com.quaralia.frame.core.net;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.quaralia.frame.core.http.HttpUtil;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 调用（axis2 RPC 服务），invoke() 返回结果元素 return 中的文本
 */
public class WebServiceCaller {
	private String url;
	private String method;
	private String namespace;
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public WebServiceCaller(String url, String method, String namespace) {
		this.url = url;
		this.method = method;
		this.namespace = namespace;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * 调用服务，失败时返回 null
	 */
	public String invoke() {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		body.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"")
				.append(escape(namespace)).append("\"><soapenv:Body><ns:").append(method).append(">");
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			body.append("<ns:").append(param.getKey()).append(">")
					.append(escape(param.getValue())).append("</ns:").append(param.getKey()).append(">");
		}
		body.append("</ns:").append(method).append("></soapenv:Body></soapenv:Envelope>");

		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		headers.put("SOAPAction", "urn:" + method);
		String response = HttpUtil.doPost(url, headers, body.toString());
		if (response == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(
					new InputSource(new StringReader(response)));
			NodeList results = doc.getElementsByTagNameNS("*", "return");
			if (results.getLength() == 0) {
				return null;
			}
			return results.item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
