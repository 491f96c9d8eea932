/* Stand-in for the maker's org.beltavex.soap library (not available): written from its callers. */
package org.beltavex.soap.message;

import java.io.InputStream;

/**
 * A SOAP body element read from XML bytes; Axis 1.4 does the work.
 */
public class SOAPBodyElement extends org.apache.axis.message.SOAPBodyElement {

    /** Builds the body element from the XML read from the stream. */
    public SOAPBodyElement(InputStream input) {
        super(input);
    }
}
