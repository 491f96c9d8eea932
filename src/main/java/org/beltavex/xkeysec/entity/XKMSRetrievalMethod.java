/*
 * Pair of a URI and a type string, fixed at construction and possibly null.
 */
package org.beltavex.xkeysec.entity;

public class XKMSRetrievalMethod {
	private String uri = null;
	private String type = null;
	
	public XKMSRetrievalMethod(String vuri,String vtype) {
		uri=vuri;
		type=vtype;
	}

	public String getURI() {
		return uri;
	}
	public String getType() {
		return type;
	}
}
