/*
 * Starts an HTTP server inside the test on a free loopback port. The server records the SOAP
 * request body and the SOAPAction header, then replies with a fixed envelope whose return value is
 * escaped XML. The test drives WebServiceCaller against this server and checks both directions:
 * the parameter is XML-escaped on the way out, and the escaped result comes back as XML that
 * XmlUtil can walk node by node.
 */
package com.quaralia.frame.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.frame.core.xml.XmlUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class WebServiceCallerTest {

    @Test
    public void soapCallSendsParametersAndReturnsTheDecodedResult() throws Exception {
        // Slot 0 receives the request body and slot 1 the SOAPAction header; the array lets the
        // handler thread hand both values to the test thread, which reads them after invoke
        // returns.
        final String[] request = new String[2];
        // Port 0 lets the operating system pick a free port, which is read back through getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/Login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) body.write(b);
                request[0] = body.toString("UTF-8");
                request[1] = exchange.getRequestHeaders().getFirst("SOAPAction");
                // The return element holds XML escaped once, while the URL's ampersand is escaped
                // twice. Decoding the envelope therefore still leaves &amp; inside
                // BusinessWebServiceUrl, and parsing that node turns it into the plain & that the
                // last assertion expects.
                byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<ns:checkLoginInfoResponse xmlns:ns=\"http://server.service.axis2\"><ns:return>"
                        + "&lt;EpointDataBody&gt;&lt;ReturnInfo&gt;&lt;Status&gt;true&lt;/Status&gt;&lt;Description/&gt;&lt;/ReturnInfo&gt;"
                        + "&lt;UserArea&gt;&lt;BusinessWebServiceUrl&gt;http://127.0.0.1/oa?a=1&amp;amp;b=2&lt;/BusinessWebServiceUrl&gt;&lt;/UserArea&gt;"
                        + "&lt;/EpointDataBody&gt;</ns:return></ns:checkLoginInfoResponse></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            WebServiceCaller caller = new WebServiceCaller("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/services/Login", "checkLoginInfo", "http://server.service.axis2");
            caller.addParameter("LoginId", "张三&1");
            String result = caller.invoke();

            // The & in the parameter must arrive as &amp; inside the element named after the
            // method; the captured body doubles as the failure message.
            assertTrue(request[0], request[0].contains("<ns:checkLoginInfo><ns:LoginId>张三&amp;1</ns:LoginId></ns:checkLoginInfo>"));
            // The SOAPAction header is the operation name with a urn: prefix.
            assertEquals("urn:checkLoginInfo", request[1]);
            assertTrue(XmlUtil.getNodeValue(result, "EpointDataBody").length() > 0);
            String returnInfo = XmlUtil.getNodeContent(result, "ReturnInfo");
            assertEquals("true", XmlUtil.getNodeValue(returnInfo, "Status"));
            assertEquals("", XmlUtil.getNodeValue(returnInfo, "Description"));
            String userArea = XmlUtil.getNodeValue(result, "UserArea");
            assertEquals("http://127.0.0.1/oa?a=1&b=2", XmlUtil.getNodeValue(userArea, "BusinessWebServiceUrl"));
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
