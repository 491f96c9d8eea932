/*
 * Writes log messages to standard output, prefixing the caller label in the three-argument form.
 */
package org.beltavex.xkeysec.client;

import org.beltavex.xdsec.util.LogMessageListener;

class MyLog implements LogMessageListener {

	public void start(){}
	public void close(){}
	
	public void setMsg(String msg) {
		System.out.println(msg);		
	}
	/**
	 * The depth argument is ignored; the printed line is the label, a colon, then the message.
	 */
	public void setMsg(String sclassfunc, int depth, String msg) {
		System.out.println(sclassfunc + ":" +msg);
	}

}
