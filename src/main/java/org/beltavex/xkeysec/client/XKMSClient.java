/*
 * Offers one method per key-service operation (locate, validate, register, reissue, recover,
 * revoke), sent over SOAP to a service whose address and verification certificate path this object
 * holds. Every request first passes testPara, which requires both settings; the file-based
 * Validate reaches it by delegating. Each operation builds its request from the arguments and the
 * shared responds array, attaches the certificate path, and sends it over a transport labelled
 * with the operation name. Exceptions raised while building or sending are caught, logged as a
 * bracketed error block, and turned into a null return. On success the response's result text is
 * logged and the response returned.
 */
package org.beltavex.xkeysec.client;

import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.beltavex.xdsec.util.Log;
import org.beltavex.xkeysec.client.message.XKeySecLocate;
import org.beltavex.xkeysec.client.message.XKeySecLocateResponse;
import org.beltavex.xkeysec.client.message.XKeySecRecover;
import org.beltavex.xkeysec.client.message.XKeySecRecoverResponse;
import org.beltavex.xkeysec.client.message.XKeySecRegister;
import org.beltavex.xkeysec.client.message.XKeySecRegisterResponse;
import org.beltavex.xkeysec.client.message.XKeySecReissue;
import org.beltavex.xkeysec.client.message.XKeySecReissueResponse;
import org.beltavex.xkeysec.client.message.XKeySecRevoke;
import org.beltavex.xkeysec.client.message.XKeySecRevokeResponse;
import org.beltavex.xkeysec.client.message.XKeySecValidate;
import org.beltavex.xkeysec.client.message.XKeySecValidateResponse;
import org.beltavex.xkeysec.client.transport.XKeySecTransportSOAP;
import org.beltavex.xkeysec.entity.XKMSAuthInfo;
import org.beltavex.xkeysec.entity.XKMSKeyData;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.exception.XKeySecSigVerificationException;

/**
 * XKMSClient is Client end API to accept users' invocation, 
 * and causes the Client messages will be  received, sent, parse.
 *  
 *
 */
public class XKMSClient {

	/**
	 * Service address, parsed into a URL afresh on each call. It stays null until a constructor or
	 * setter supplies it, and testPara rejects every operation while it is null.
	 */
	private String strServiceURL = null;
	/**
	 * Path of the certificate file passed to each request through setVerifyCert before sending.
	 * The signature-verification failures caught below direct the user to check this certificate.
	 */
	private String strCertFile = null;
	/**
	 * Passed unchanged to every request constructor. This one array instance is shared by all
	 * operations of the client, so editing it affects them all.
	 */
	String[] responds = {"KeyName", "KeyValue", "X509Cert"};
	
	/**
	 * Constructor
	 * @param url  connecting destination [ used in the SOAP protocol connection]
	 * @param certfile Certification file path  [ Verifying signature issues ]
	 */
	public XKMSClient(String url, String certfile) {
		
		// Null arguments leave the fields null. The no-argument constructor therefore yields a
		// client that testPara rejects until both setters have been called.
		if (url != null) strServiceURL = url;
		if (certfile != null) strCertFile = certfile;	
		
		// Starts logging and registers a MyLog listener, whose setMsg prints to standard output.
		Log.start();
		Log.registerListener(new MyLog());		
	}
	
	public XKMSClient()	{
		this(null,null);
	}
	/**
	 * Set service address(URL)
	 * @param url Service address[ used in the SOAP protocol connection]
	 */
	public void setServiceURL(String url) {
		// A null argument is ignored rather than clearing the address, so once set the URL can be
		// replaced but never unset.
		if (url !=null ) strServiceURL = url;
	}
	/**
	 * Set Verify Certificate file path
	 * @param cert path
	 */
	public void SetVerifyCert(String cert) {
		// Same rule as setServiceURL: null is ignored and the previous path is kept.
		if (cert !=null ) strCertFile = cert;
	}
	/**
	 * Test parameter values required
	 * @return true if both the service URL and the certificate path are set
	 */
	public boolean testPara() {
		// Only null is tested. An empty or malformed address passes here and fails later, when an
		// operation calls new URL and lands in its generic catch.
		if ( strServiceURL!= null && strCertFile !=null ) {
			return true;
		}
		else {
			// Each missing setting is logged separately, so with neither set both messages appear
			// before false is returned.
			if (strServiceURL==null)
				Log.setMsg("No Service URL");
			if (strCertFile==null)
				Log.setMsg("No Certificate path");
			return false;
		}		
	}
		
	/**
	 * Generate key pair 
	 * @param strAlg algorithm, RSA or DSA
	 * @return KeyPair
	 */
	public static KeyPair genKeyPair(String strAlg) {
		KeyPair keypair = null;
		// The check ignores case, so "rsa" or "Dsa" pass; any other name logs an error block and
		// returns null before a generator is requested.
		if(!strAlg.equalsIgnoreCase("RSA") && !strAlg.equalsIgnoreCase("DSA")) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Only RSA or DSA keys are supported");
			Log.setMsg("Error----------------------------" );
			return null;
		}
		try {
			KeyPairGenerator keygen = KeyPairGenerator.getInstance(strAlg);
			// The key size is fixed at 2048 bits for both algorithms.
			keygen.initialize(2048);
			Log.setMsg("Generating 2048 bit " + strAlg +" Keypair" );
			keypair = keygen.generateKeyPair();
		} catch (Exception e) {
			// A failure inside the generator is printed and keypair stays null, so null can come
			// back even for an accepted algorithm name.
			e.printStackTrace();
		}
		Log.setMsg("2048 bit " + strAlg + " KeyPair generated" );
		return keypair;
	}
	
	/**
	 * Service Locate operations
	 * @param keyname 		The <b> Key name</b>, which to be queried
	 * @return XKeySecLocateResponse 	 Locate Response entity
	 */
	public XKeySecLocateResponse Locate(String keyname) {
		// testPara has already logged which setting is missing. This only closes the error block
		// and returns without contacting the service.
		if (testPara()==false){
			Log.setMsg("Error----------------------------" );
			return null;
		}
		XKeySecLocate xLoc = null;	
		XKeySecLocateResponse xLocRes = null;
		
		try{			
			// A malformed address throws here, before any request is built, and is handled by the
			// final generic catch.
			URL url = new URL(strServiceURL);			
			xLoc = new XKeySecLocate(keyname, responds);					
			xLoc.setVerifyCert(strCertFile);					
			// The second argument labels the transport with the operation; each method passes its
			// own name, Locate here.
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Locate");									
			// sendRequest performs the exchange and returns the typed response. Its failures are
			// mapped by the catch blocks below.
			xLocRes = xLoc.sendRequest(xTransSoap);		
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (XKeySecMalformedResponseException malFormed) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg(malFormed.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		// Reached only when sendRequest returned normally. The result text is logged between
		// separator lines before the response is handed back.
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xLocRes.getResult());
		Log.setMsg("----------------------------" );
		return xLocRes;
	}
	
	/**
	 * Service Validate operations
	 * @param keyname 	The <b> Key name</b>, which to be queried
	 * @param x509		Key name's X509Certificate  
	 * @return XKeySecValidateResponse		Validate Response entity
	 */
	public XKeySecValidateResponse Validate(String keyname, X509Certificate x509) {
		 
		// Same precondition and error handling as Locate.
		if (testPara()==false) {
			Log.setMsg("Error----------------------------" );
			return null;
		}
				
		XKeySecValidate xVal = null;
		XKeySecValidateResponse xValRes = null;
		try{			
			URL url = new URL(strServiceURL);
			// The certificate to be checked travels with the key name. When called through the
			// file overload, it is the one just parsed there.
			xVal = new XKeySecValidate(keyname, x509, responds);		
			xVal.setVerifyCert(strCertFile);			
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Validate");									
			xValRes = xVal.sendRequest(xTransSoap);
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (XKeySecMalformedResponseException malFormed) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg(malFormed.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xValRes.getResult());
		Log.setMsg("----------------------------" );
		return xValRes;
	}
	
	/**
	 * Service Validate operations, reading the X509Certificate from a file
	 * @param keyname 	The <b> Key name</b>, which to be queried
	 * @param x509file	path of the X509Certificate file
	 * @return XKeySecValidateResponse		Validate Response entity
	 */
	public XKeySecValidateResponse Validate(String keyname, String x509file) {
		 
		try{			
			// Parses one X.509 certificate from the file with the standard CertificateFactory,
			// then delegates to the certificate overload, which checks settings and sends the
			// request.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			FileInputStream file = new FileInputStream(x509file);
			X509Certificate cert = (X509Certificate)cf.generateCertificate(file);
			// The stream is closed before the service call, so the file is not held open during
			// the exchange.
			file.close();
			return Validate(keyname, cert);
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
	}

	/**
	 * Service Register operations
	 * @param keyname 		The <b> Key name</b>, which to be queried
	 * @param keypair		{@link KeyPair} = null, keypair generated by the server
	 * @param sharedsecret	<b>sharedsecret</b>, which to be registered
	 * @param passphrase	<b>passphrase</b>, which to be registered
	 * @return  XKeySecRegisterResponse		Register Response entity
	 */
	public XKeySecRegisterResponse Register(String keyname, KeyPair keypair, String sharedsecret, String passphrase) {
		if (testPara()==false){
			Log.setMsg("Error----------------------------" );
			return null;
		}
		
		XKeySecRegister xReg = null;
		XKeySecRegisterResponse xRegRes = null;
		
		try{			
			// The constructor takes passphrase first, then sharedsecret, which is the reverse of
			// this method's parameter order.
			XKMSAuthInfo xkmsAI = new XKMSAuthInfo(passphrase, sharedsecret);			
			XKMSKeyData xkmsKD = null;
			// With a key pair, its keys are sent with the name; with null, the key data holds only
			// the name.
			if (keypair != null) xkmsKD = new XKMSKeyData(keypair, new XKMSKeyName(keyname));
			else  xkmsKD = new XKMSKeyData(new XKMSKeyName(keyname));				
			xReg = new XKeySecRegister(xkmsKD, xkmsAI, responds);			
			xReg.setVerifyCert(strCertFile);			
			// Here the URL is parsed after the request objects are built. A malformed address
			// still ends in the generic catch and a null return.
			URL url = new URL(strServiceURL);				
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Register");			
			xRegRes = xReg.sendRequest(xTransSoap);			
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (XKeySecMalformedResponseException malFormed) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg(malFormed.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xRegRes.getResult());
		Log.setMsg("----------------------------" );
		return xRegRes;
	}
	
	/**
	 * Service Reissue operations
	 * @param keyname 		The <b> Key name</b>, which to be queried
	 * @param keypair		{@link KeyPair} to be reissued
	 * @param sharedsecret	<b>sharedsecret</b>, for authentication
	 * @param passphrase	<b>passphrase</b>, for authentication
	 * @return  XKeySecReissueResponse		Reissue Response entity
	 */
	public XKeySecReissueResponse Reissue(String keyname, KeyPair keypair, String sharedsecret, String passphrase) {
		if (testPara()==false) {
			Log.setMsg("Error----------------------------" );
			return null;
		}
		XKeySecReissue xRei = null;
		XKeySecReissueResponse xReiRes = null;
		
		try{
			// Same swapped passphrase and sharedsecret order as in Register.
			XKMSAuthInfo xkmsAI = new XKMSAuthInfo(passphrase, sharedsecret);
			// Unlike Register, there is no branch for a null key pair; the pair is always wrapped
			// with the name.
			XKMSKeyData xkmsKD = new XKMSKeyData(keypair, new XKMSKeyName(keyname));
			xRei = new XKeySecReissue(xkmsKD, xkmsAI, responds);
			xRei.setVerifyCert(strCertFile);
			URL url = new URL(strServiceURL);
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Reissue");
			xReiRes = xRei.sendRequest(xTransSoap);
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (XKeySecMalformedResponseException malFormed) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg(malFormed.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xReiRes.getResult());
		Log.setMsg("----------------------------" );
		return xReiRes;					
	}
	
	/**
	 * Service Recover operations
	 * @param keyname 		The <b> Key name</b>, which to be queried
	 * @param recSecret	<b>RecoverSecret</b>, which be used to get keypair locked in server 
	 * @return  XKeySecRecoverResponse			Recover Response entity
	 */
	public XKeySecRecoverResponse Recover(String keyname, String recSecret) {
		if (testPara()==false) {
			Log.setMsg("Error----------------------------" );
			return null;
		}	
		XKeySecRecover xRec = null;
		XKeySecRecoverResponse xRecRes = null;
		try{			
			URL url = new URL(strServiceURL);					
			// Only the key name and the recovery secret are sent; no auth info or key data object
			// is built for this operation.
			xRec = new XKeySecRecover(keyname, recSecret, responds);			
			xRec.setVerifyCert(strCertFile);					
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Recover");
									
			xRecRes = xRec.sendRequest(xTransSoap);		
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (XKeySecMalformedResponseException malFormed) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg(malFormed.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xRecRes.getResult());
		Log.setMsg("----------------------------" );
		return xRecRes;
	}
	
	
	/**
	 * Service Revoke operations
	 * @param keyname 		The <b> Key name</b>, which to be revoked
	 * @param keypair		{@link KeyPair} of the key to be revoked
	 * @param passphrase	<b>passphrase</b>, for authentication
	 * @return  XKeySecRevokeResponse			Revoke Response entity
	 */
	public XKeySecRevokeResponse Revoke(String keyname, KeyPair keypair, String passphrase) {
		if (testPara()==false){
			Log.setMsg("Error----------------------------" );
			return null;
		}		
		XKeySecRevoke xRev = null;
		XKeySecRevokeResponse xRevRes = null;
		try{			
			URL url = new URL(strServiceURL);						
			// The constructor order is name, passphrase, key pair, responds, which differs from
			// this method's parameter order.
			xRev = new XKeySecRevoke(keyname, passphrase, keypair, responds);			
			xRev.setVerifyCert(strCertFile);					
			XKeySecTransportSOAP xTransSoap = new XKeySecTransportSOAP(url, "Revoke");									
			xRevRes = xRev.sendRequest(xTransSoap);					
		}
		catch (XKeySecServiceFailureException fe) {
			Log.setMsg("----------------------------Error:");
			Log.setMsg("Service error...The response is Failure");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecSigVerificationException sigEx){						
			Log.setMsg("----------------------------Error:");
			Log.setMsg("SignatureVerification Fail.....");
			Log.setMsg("Please check the certificate!");
			Log.setMsg("Error----------------------------" );
			return null;
		}catch(XKeySecIllegalArgException illegelArg){			
			Log.setMsg("----------------------------Error:");
			Log.setMsg(illegelArg.getMessage());
			Log.setMsg("Error----------------------------" );
			return null;
		}catch (Exception e) {			
			e.printStackTrace();
			Log.setMsg("Error----------------------------" );
			return null;
		}
		Log.setMsg("-------------Result---------------" );		
		Log.setMsg(xRevRes.getResult());
		Log.setMsg("----------------------------" );
		return xRevRes;
	}
	
	/**
	 * Demonstration entry point. The service address comes from the xkms.url system property with
	 * a built-in fallback, and the verification certificate is CertTest.cer in the user's home
	 * directory.
	 */
	public static void main(String[] args) throws Exception {
		String url = System.getProperty("xkms.url", "http://xkms.example:8080/XKMS");
		String certfile = System.getProperty("user.home")+"/CertTest.cer";		
		XKMSClient client = new XKMSClient(url, certfile);
		// Registers with a null key pair, so only the key name goes into the key data. The
		// returned response is discarded; the outcome appears only in the log.
		client.Register("张三", null,"<shared-secret>","<passphrase>");
		
	}

}
