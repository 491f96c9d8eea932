/*
 * Runs an HTTP endpoint that turns each SOAP POST into a reflective call on one shared XKMSService
 * object, then writes the result back as a SOAP envelope. The request's Content-Type goes to the
 * SAAJ parser. The first body element becomes a DOM element in a one-item Vector, and the first
 * element of the returned Vector becomes the answer body. A failure anywhere on that path becomes
 * a SOAP fault with status 500.
 */
package org.beltavex.xkeysec.service;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Start of the trust service: serves XKMSServiceImpl as SOAP over HTTP at /XKMS.
 * The first element of the request body names the XKMSService method (Locate,
 * Validate, Register, Recover, Revoke, Reissue); the body of the answer holds the
 * element it returns. XKMSServiceImpl reads Config.xml in user.home.
 * Usage: XKMSServer [port], 8080 by default.
 */
public class XKMSServer {
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        XKMSService service = new XKMSServiceImpl();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/XKMS", exchange -> {
            byte[] abyteAnswer;
            int status = 200;
            try {
                MimeHeaders headers = new MimeHeaders();
                headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                MessageFactory factory = MessageFactory.newInstance();
                SOAPMessage request = factory.createMessage(headers, exchange.getRequestBody());
                Iterator it = request.getSOAPPart().getEnvelope().getBody().getChildElements();
                // The cast to MessageElement holds when the SAAJ implementation in use is Axis's;
                // getAsDOM then hands the service a plain DOM element.
                MessageElement eltRequest = (MessageElement) it.next();
                Vector vectorIn = new Vector();
                vectorIn.addElement(eltRequest.getAsDOM());
                // The element's name picks the method: a Locate body calls Locate(Vector). A name
                // with no such method, such as Lookup, throws NoSuchMethodException and ends up as
                // a fault.
                Vector vectorOut = (Vector) XKMSService.class.getMethod(eltRequest.getName(), Vector.class)
                        .invoke(service, vectorIn);
                SOAPMessage response = factory.createMessage();
                response.getSOAPPart().getEnvelope().getBody()
                        .addChildElement(new SOAPBodyElement((Element) vectorOut.firstElement()));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.writeTo(out);
                abyteAnswer = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                AxisFault fault = AxisFault.makeFault(e);
                // Details are cleared so the fault carries its fault string without the details
                // Axis attaches from the server side.
                fault.clearFaultDetails();
                abyteAnswer = new Message(fault).getSOAPPartAsBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The exact byte count is sent as the length, so the body is written in one piece and
            // closing the stream ends the exchange.
            exchange.sendResponseHeaders(status, abyteAnswer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(abyteAnswer);
            os.close();
        });
        // start returns at once, and main ends while the server keeps serving on its own threads,
        // which lets a test start it in-process.
        server.start();
        System.out.println("XKMS service listening on http://localhost:" + port + "/XKMS");
    }
}
