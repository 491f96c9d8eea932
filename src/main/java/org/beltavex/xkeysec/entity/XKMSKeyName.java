/*
 * Holds a key name, given whole or built from seven parts as "C=x&ST=y&...&Email=z"; a null part
 * becomes the text null.
 */
package org.beltavex.xkeysec.entity;

public class XKMSKeyName {
	private String keyname=null;

	public XKMSKeyName(String vkeyname) {
		keyname=vkeyname;
	}
	public XKMSKeyName(String C,String ST,String L,String O,String OU,String CN,String Email){
		keyname="C="+C+"&ST="+ST+"&L="+L+"&O="+O+"&OU="+OU+"&CN="+CN+"&Email="+Email;	
	}
	public String getKeyName() {
		return keyname;
	}
	public String toString() {
		return keyname;
	}
}
