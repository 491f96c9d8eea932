/*
 * Wraps one digital-signature RetrievalMethod element: one constructor builds it in the given
 * document with a URI attribute, and the other adopts an existing element. getElement returns that
 * same element for the caller to place.
 */
package org.beltavex.xkeysec.entity;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ds:RetrievalMethod element (URI, Type) of a KeyInfo.
 */
public class XRetrievalMethod implements DigSigDefinitions {
    private Element eltRetrievalMethod;

    public XRetrievalMethod(Document doc, String uri, String type) {
        eltRetrievalMethod = DOMOps.getInstance().createElementByExpandedName(doc, PREFIX_DIGSIG, XMLNS_DIGSIG, TAG_RETRIEVALMETHOD);
        eltRetrievalMethod.setAttribute(ATTR_URI, uri);
        // A null type leaves the Type attribute out rather than writing an empty one.
        if (type != null)
            eltRetrievalMethod.setAttribute(ATTR_TYPE, type);
    }

    public XRetrievalMethod(Element element) {
        eltRetrievalMethod = element;
    }

    public Element getElement() {
        return eltRetrievalMethod;
    }
}
