/*
 * Builds, parses, serializes and walks DOM trees for the XKeySec messages. Each parse or new
 * document uses a fresh builder factory. The helpers that make prefixed elements also write the
 * matching xmlns attribute: createElementByExpandedName always writes it, while
 * appendElementByExpandedName and dealNS first ask declares whether the parent chain already binds
 * it. The child walkers skip every non-element node, so callers iterate elements only. One shared
 * instance serves the non-static helpers, which keep no state.
 */
package org.beltavex.xkeysec.ops;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers of XKeySec. Elements made here carry their xmlns:prefix
 * declaration as an attribute where no ancestor declares it, because the
 * XML signatures (exclusive C14N) read the declarations from the DOM.
 */
public class DOMOps {
    /**
     * Namespace reserved for xmlns attributes; setAttributeNS and hasAttributeNS use it to address
     * namespace declarations.
     */
    public static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    public static final String XKMS = "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd";

    /**
     * Created at class load; the public constructor still allows other instances, which behave the
     * same because the class has no instance fields.
     */
    private static DOMOps instance = new DOMOps();

    public DOMOps() {
    }

    public static DOMOps getInstance() {
        return instance;
    }

    /**
     * A new factory on each call, so one caller's namespace-awareness setting never carries over
     * to another.
     */
    private static DocumentBuilderFactory factory(boolean namespaceAware) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        return dbf;
    }

    public static Document createDocument() {
        try {
            return factory(true).newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // A parser configuration error surfaces as an unchecked IllegalStateException, so
            // callers need not declare a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With namespaceAware false, elements get no namespace URI and getLocalName returns null,
     * which is the case getLocalName in this class handles. Any parse or I/O failure becomes
     * IllegalArgumentException carrying the parser message.
     */
    public static Document StringToDocument(String xml, boolean namespaceAware) {
        try {
            return factory(namespaceAware).newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document: " + e.getMessage(), e);
        }
    }

    public static String nodeToString(Node node) {
        try {
            // Identity transform: the node is written out unchanged, without an XML declaration.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // first descendant element with this namespace and local name, in document order, or null
    public Element locateElement(Node node, String ns, String localName) {
        // Documents and elements expose getElementsByTagNameNS separately, so the node is
        // dispatched by type; any other node kind fails the cast.
        NodeList nl = (node instanceof Document) ? ((Document) node).getElementsByTagNameNS(ns, localName)
                : ((Element) node).getElementsByTagNameNS(ns, localName);
        return (Element) nl.item(0);
    }

    public String stringValueOfNode(Node node) {
        return (node == null) ? null : node.getTextContent();
    }

    public Element firstChildElement(Node node) {
        Node child = node.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
            child = child.getNextSibling();
        return (Element) child;
    }

    public Element nextSiblingElement(Node node) {
        Node sibling = node.getNextSibling();
        while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE)
            sibling = sibling.getNextSibling();
        return (Element) sibling;
    }

    public String getLocalName(Node node) {
        // Nodes from a non-namespace-aware parse give null here. The prefix is then cut off the
        // qualified name, so "ds:KeyName" becomes "KeyName"; for an unprefixed name indexOf
        // returns -1 and the whole name is kept.
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }

    public Element createElementByExpandedName(Document doc, String prefix, String ns, String localName) {
        Element elt = doc.createElementNS(ns, prefix + ":" + localName);
        // The declaration is set while the element has no parent yet, so it stays in force
        // wherever the caller later inserts the element.
        elt.setAttributeNS(XMLNS, "xmlns:" + prefix, ns);
        return elt;
    }

    public Element appendElementByExpandedName(Node parent, String ns, String prefix, String localName) {
        // The parent may be the Document itself, whose getOwnerDocument is null, hence the type
        // check.
        Document doc = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
        Element elt = doc.createElementNS(ns, prefix + ":" + localName);
        // The declaration is left out only when the parent or an ancestor binds this prefix to the
        // same namespace. If the nearest binding of the prefix names another namespace, a new
        // declaration is still written.
        if (!declares(parent, prefix, ns))
            elt.setAttributeNS(XMLNS, "xmlns:" + prefix, ns);
        parent.appendChild(elt);
        return elt;
    }

    public Element addXKMSElement(Node parent, String localName) {
        return appendElementByExpandedName(parent, XKMS, "xkms", localName);
    }

    public void setTextValue(Element elt, String text, Document doc) {
        // Every existing child is removed, not only text, so the element ends with exactly one
        // text node.
        while (elt.getFirstChild() != null)
            elt.removeChild(elt.getFirstChild());
        elt.appendChild(doc.createTextNode(text));
    }

    // declares on the element every prefixed namespace that its subtree uses
    public void dealNS(Element elt) {
        // A TreeMap keeps the prefixes sorted, so the declarations are added in a fixed order.
        // When two elements use the same prefix with different namespaces, the one visited last in
        // document order wins.
        Map prefixes = new TreeMap();
        collectNS(elt, prefixes);
        for (Object prefix : prefixes.keySet()) {
            if (!declares(elt, (String) prefix, (String) prefixes.get(prefix)))
                elt.setAttributeNS(XMLNS, "xmlns:" + prefix, (String) prefixes.get(prefix));
        }
    }

    private void collectNS(Element elt, Map prefixes) {
        // Only element prefixes are collected; prefixed attributes are not.
        if (elt.getPrefix() != null)
            prefixes.put(elt.getPrefix(), elt.getNamespaceURI());
        for (Element child = firstChildElement(elt); child != null; child = nextSiblingElement(child))
            collectNS(child, prefixes);
    }

    // whether the node or an ancestor element carries xmlns:prefix="ns"
    private boolean declares(Node node, String prefix, String ns) {
        // The loop stops at the first non-element: the Document, or null above a detached element.
        // The nearest declaration of the prefix decides the answer, even when it binds another
        // namespace.
        for (; node instanceof Element; node = node.getParentNode()) {
            Element elt = (Element) node;
            if (elt.hasAttributeNS(XMLNS, prefix))
                return ns.equals(elt.getAttributeNS(XMLNS, prefix));
        }
        return false;
    }

    // the form XKeySecValidate.parseIsoDate reads
    public String formatISODate(Date date) {
        // No zone designator is written. The time is rendered at a fixed +08:00 offset, so
        // midnight UTC prints as 08:00:00 on the same day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(date);
    }
}
