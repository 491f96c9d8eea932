/*
 * Starts real XKMSServer instances in-process, each in its own temporary folder with a
 * keytool-made keystore and a rewritten Config.xml. Every job is driven through XKMSClient, raw
 * transport calls and ServiceControl. Service A starts once before all tests and is shared through
 * the static fields, so each test uses its own key names and puts back any setting it changes.
 * ServiceControl edits the same Config.xml and key table the running service reads, so the tests
 * check both the answers and the stored state.
 */
package org.beltavex.xkeysec.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.beltavex.xkeysec.client.XKMSClient;
import org.beltavex.xkeysec.client.message.XKeySecLocate;
import org.beltavex.xkeysec.client.message.XKeySecRecover;
import org.beltavex.xkeysec.client.message.XKeySecRegister;
import org.beltavex.xkeysec.client.message.XKeySecRegisterResponse;
import org.beltavex.xkeysec.client.message.XKeySecReissue;
import org.beltavex.xkeysec.client.message.XKeySecReissueResponse;
import org.beltavex.xkeysec.client.message.XKeySecRequest;
import org.beltavex.xkeysec.client.message.XKeySecRevoke;
import org.beltavex.xkeysec.client.message.XKeySecRevokeResponse;
import org.beltavex.xkeysec.client.message.XKeySecValidate;
import org.beltavex.xkeysec.client.message.XKeySecValidateResponse;
import org.beltavex.xkeysec.client.transport.XKeySecTransportSOAP;
import org.beltavex.xkeysec.entity.XKMSAuthInfo;
import org.beltavex.xkeysec.entity.XKMSKeyData;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.exception.XKeySecSigVerificationException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The jobs of XKeySec through XKMSClient and the service's start class, the service
 * prepared as the README prepares it, in a temporary folder. Each response is verified
 * with the certificate file that its request names.
 */
class XKMSJobsTest {
    /**
     * The XKMS namespace, used to find elements such as Status in raw documents.
     */
    static final String XKMS = "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd";
    /**
     * The parts asked for in raw requests: key name, key value and certificate.
     */
    static final String[] RESPONDS = {"KeyName", "KeyValue", "X509Cert"};
    static Path dirA;
    static String urlA;
    /**
     * Admin access to service A's config and key resource, for adding items and reading back
     * stored status.
     */
    static ServiceControl sc;
    static XKMSClient client;

    @BeforeAll
    static void startService() throws Exception {
        dirA = prepare("RSA");
        urlA = start(dirA);
        sc = new ServiceControl(dirA.resolve("Config.xml").toString());
        client = new XKMSClient(urlA, cert(dirA));
        // A fresh service knows no names, so the answer is NoMatch; getting any result also shows
        // the service is up and its response was accepted against CertTest.cer.
        assertEquals("NoMatch", client.Locate("nobody").getResult());
    }

    // the README's keytool commands and config, in a temporary folder
    static Path prepare(String keyalg) throws Exception {
        Path dir = Files.createTempDirectory("xkeysec");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String ks = dir.resolve("xkms.p12").toString();
        // keytool from the running JDK makes a 2048-bit pair of the given algorithm under alias
        // xkms, then exports its certificate as the file the clients verify against.
        run(keytool, "-genkeypair", "-alias", "xkms", "-keyalg", keyalg, "-keysize", "2048", "-dname", "CN=XKMS Service",
                "-validity", "365", "-keystore", ks, "-storepass", "changeit");
        run(keytool, "-exportcert", "-alias", "xkms", "-keystore", ks, "-storepass", "changeit", "-file", cert(dir));
        // ./work/ is replaced first: replacing work/ first would leave ./ in front of the absolute
        // temp path.
        String config = Files.readString(Path.of("config/Config.xml"))
                .replace("./work/", dir + "/").replace("work/", dir + "/");
        Files.writeString(dir.resolve("Config.xml"), config);
        return dir;
    }

    static void run(String... cmd) throws Exception {
        // A nonzero exit from keytool fails the test at once, before a half-made keystore is used.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static String cert(Path dir) {
        return dir.resolve("CertTest.cer").toString();
    }

    // XKMSServer on a free port, reading Config.xml in user.home
    static String start(Path dir) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again so the server can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String home = System.getProperty("user.home");
        // user.home points at dir only while main runs, and finally puts it back even when main
        // throws, as it does for a folder with no Config.xml.
        System.setProperty("user.home", dir.toString());
        try {
            XKMSServer.main(new String[] {String.valueOf(port)});
        } finally {
            System.setProperty("user.home", home);
        }
        return "http://localhost:" + port + "/XKMS";
    }

    static X509Certificate serviceCert() throws Exception {
        try (FileInputStream in = new FileInputStream(cert(dirA))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static boolean pairs(KeyPair kp) throws Exception {
        // The private key's algorithm picks SHA256withRSA or SHA256withDSA; a signature over three
        // bytes that verifies with the public key shows the two keys belong together.
        Signature s = Signature.getInstance("SHA256with" + kp.getPrivate().getAlgorithm());
        s.initSign(kp.getPrivate());
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(kp.getPublic());
        s.update(new byte[] {1, 2, 3});
        return s.verify(sig);
    }

    @Test
    void registerOwnKeyPairIsCertified() throws Exception {
        for (String alg : new String[] {"RSA", "DSA"}) {
            String name = "own" + alg;
            // AddItem must come first: it creates the table entry holding the shared secret the
            // registration is checked against, along with the recover secret.
            assertTrue(sc.AddItem(name, "secret", "recover"));
            KeyPair kp = XKMSClient.genKeyPair(alg);
            XKeySecRegisterResponse res = client.Register(name, kp, "secret", "pass");
            assertEquals("Success", res.getResult());
            assertEquals(name, res.getKeyName());
            assertEquals(kp.getPublic(), res.getPublicKey());
            assertEquals(kp.getPublic(), res.getCert().getPublicKey());
            // verify throws unless the issued certificate is signed by the service's key; no
            // private key comes back because the client made the pair.
            res.getCert().verify(serviceCert().getPublicKey());
            assertNull(res.getPrivateKey());
        }
    }

    @Test
    void registerGeneratedKeyPairReturnsItsPrivateKey() throws Exception {
        assertTrue(sc.AddItem("gen", "secret", "recover"));
        // A null key pair asks the service to generate one, and its private key comes back in the
        // response.
        XKeySecRegisterResponse res = client.Register("gen", null, "secret", "pass");
        assertEquals("Success", res.getResult());
        assertTrue(pairs(new KeyPair(res.getPublicKey(), res.getPrivateKey())));

        // XKMSClient.main registers 张三 the same way
        assertTrue(sc.AddItem("张三", "<shared-secret>", "<recover-secret>"));
        String home = System.getProperty("user.home");
        // XKMSClient.main takes its service URL from xkms.url and its files from user.home; only
        // user.home is put back afterwards.
        System.setProperty("user.home", dirA.toString());
        System.setProperty("xkms.url", urlA);
        try {
            XKMSClient.main(new String[0]);
        } finally {
            System.setProperty("user.home", home);
        }
        assertEquals("Valid", sc.keyresource.getItemValue("Status", "KeyName", "张三"));
        // The service keeps the generated key, so the recover secret brings back its private key.
        assertNotNull(client.Recover("张三", "<recover-secret>").getPrivateKey());
    }

    @Test
    void locateByNameOrNoMatch() throws Exception {
        assertTrue(sc.AddItem("loc", "secret", "recover"));
        KeyPair kp = XKMSClient.genKeyPair("RSA");
        client.Register("loc", kp, "secret", "pass");
        var res = client.Locate("loc");
        assertEquals("Success", res.getResult());
        assertEquals("loc", res.getKeyName());
        assertEquals(kp.getPublic(), res.getPublicKey());
        assertEquals(kp.getPublic(), res.getCert().getPublicKey());
        assertEquals("NoMatch", client.Locate("unknown").getResult());
        // a name that is no key name is looked up as the certificate's subject
        assertEquals("loc", client.Locate("CN=loc").getKeyName());
        // X509SKI holds the key identifier of a certificate's SubjectKeyIdentifier (in a generated key's chain, the service's); asked for without KeyName
        assertTrue(sc.AddItem("locgen", "secret", "recover"));
        client.Register("locgen", null, "secret", "pass");
        // A raw transport call returns the response document itself, so the X509Chain contents can
        // be read directly.
        Document chain = new XKeySecTransportSOAP(new URL(urlA), "Locate").call(new XKeySecLocate("locgen", new String[] {"X509Chain"}).getXML());
        byte[] ski = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
                serviceCert().getExtensionValue("2.5.29.14"))).getKeyIdentifier();
        assertEquals(Base64.getEncoder().encodeToString(ski), DOMOps.getInstance().stringValueOfNode(
                DOMOps.getInstance().locateElement(chain, "http://www.w3.org/2000/09/xmldsig#", "X509SKI")));
    }

    @Test
    void validateWithCertificateOrFile() throws Exception {
        assertTrue(sc.AddItem("val", "secret", "recover"));
        X509Certificate cert = client.Register("val", XKMSClient.genKeyPair("RSA"), "secret", "pass").getCert();
        XKeySecValidateResponse res = client.Validate("val", cert);
        assertEquals("Success", res.getResult());
        assertEquals("Valid", res.getAssertionStatus());
        assertTrue(res.getValidateStatus());

        Path file = dirA.resolve("val.cer");
        Files.write(file, cert.getEncoded());
        // The same certificate written as a DER file validates the same way; the service's own
        // certificate is not the one registered for val, so it fails.
        assertTrue(client.Validate("val", file.toString()).getValidateStatus());
        assertFalse(client.Validate("val", serviceCert()).getValidateStatus());
    }

    @Test
    void reissueWithOwnOrGeneratedPair() throws Exception {
        assertTrue(sc.AddItem("rei", "secret", "recover"));
        client.Register("rei", XKMSClient.genKeyPair("RSA"), "secret", "pass");
        KeyPair kp = XKMSClient.genKeyPair("RSA");
        XKeySecReissueResponse res = client.Reissue("rei", kp, "secret", "pass");
        assertEquals("Success", res.getResult());
        assertEquals(kp.getPublic(), res.getPublicKey());
        // Reissue replaces the stored key, so Locate now returns the new public key.
        assertEquals(kp.getPublic(), client.Locate("rei").getPublicKey());

        res = client.Reissue("rei", null, "secret", "pass");
        assertEquals("Success", res.getResult());
        // With no pair, the service generates a new one, different from the earlier key, and
        // returns its private half.
        assertNotEquals(kp.getPublic(), res.getPublicKey());
        assertTrue(pairs(new KeyPair(res.getPublicKey(), res.getPrivateKey())));
    }

    @Test
    void recoverNeedsTheRecoverSecret() throws Exception {
        assertTrue(sc.AddItem("rec", "secret", "recover"));
        XKeySecRegisterResponse reg = client.Register("rec", null, "secret", "pass");
        // The recover secret returns the same private key that registration gave; the shared
        // secret in its place yields null.
        assertEquals(reg.getPrivateKey(), client.Recover("rec", "recover").getPrivateKey());
        assertNull(client.Recover("rec", "secret"));
    }

    @Test
    void revokeNeedsThePassPhraseAndInvalidatesTheKey() throws Exception {
        assertTrue(sc.AddItem("rev", "secret", "recover"));
        KeyPair kp = XKMSClient.genKeyPair("RSA");
        X509Certificate cert = client.Register("rev", kp, "secret", "pass").getCert();
        // A wrong pass phrase gives null and leaves the key in place, still locatable.
        assertNull(client.Revoke("rev", kp, "wrong"));
        assertEquals("Success", client.Locate("rev").getResult());

        XKeySecRevokeResponse res = client.Revoke("rev", kp, "pass");
        assertEquals("Success", res.getResult());
        assertEquals("Invalid", res.getkeyStatus());
        // After revocation Locate finds nothing, Validate gives null and the table holds Invalid.
        assertEquals("NoMatch", client.Locate("rev").getResult());
        assertNull(client.Validate("rev", cert));
        assertEquals("Invalid", sc.keyresource.getItemValue("Status", "KeyName", "rev"));

        // by its public key alone, with no key name
        assertTrue(sc.AddItem("revk", "secret", "recover"));
        KeyPair kp2 = XKMSClient.genKeyPair("RSA");
        client.Register("revk", kp2, "secret", "pass");
        assertEquals("Success", client.Revoke(null, kp2, "pass").getResult());
        assertEquals("Invalid", sc.keyresource.getItemValue("Status", "KeyName", "revk"));
    }

    @Test
    void raModeRegistrationWaitsForApproval() throws Exception {
        assertTrue(sc.AddItem("ra", "secret", "recover"));
        KeyPair kp = XKMSClient.genKeyPair("RSA");
        XKeySecRegisterResponse res;
        // The finally block puts the shared service back in CA mode, even if Register throws, so
        // later tests see CA.
        assertTrue(sc.SetWorkMode("RA"));
        try {
            res = client.Register("ra", kp, "secret", "pass");
        } finally {
            assertTrue(sc.SetWorkMode("CA"));
        }
        assertEquals("Pending", res.getResult());
        assertEquals("Pending", sc.keyresource.getItemValue("Status", "KeyName", "ra"));
        // The transaction ID stored with the pending item is what a follow-up Register must quote.
        String tid = sc.keyresource.getItemValue("TransactionID", "KeyName", "ra");

        Document answer = new XKeySecTransportSOAP(new URL(urlA), "Register").call(pending(tid, "secret").getXML());
        // Before approval, a raw follow-up still answers Pending; through sendRequest the same
        // follow-up throws XKeySecServiceFailureException.
        assertEquals("Pending", status(answer));
        assertThrows(XKeySecServiceFailureException.class, () -> send(pending(tid, "secret")));

        // The administrator's approval: a self-signed certificate over the registered key, valid
        // for one day (86400000 ms), stored with AddKeyCert.
        Date now = new Date();
        X500Principal dn = new X500Principal("CN=ra");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.ONE, now, new Date(now.getTime() + 86400000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        assertTrue(sc.AddKeyCert("ra", kp, new X509Certificate[] {cert}));
        // Even after approval, the follow-up needs the right shared secret.
        assertThrows(XKeySecServiceFailureException.class, () -> send(pending(tid, "wrong")));
        XKeySecRegisterResponse ok = (XKeySecRegisterResponse) send(pending(tid, "secret"));
        assertEquals("Success", ok.getResult());
        assertEquals("ra", ok.getKeyName());
        assertEquals(kp.getPublic(), ok.getPublicKey());
        // The response carries the very certificate the administrator stored.
        assertEquals(cert, ok.getCert());
    }

    static XKeySecRegister pending(String tid, String secret) throws Exception {
        // A follow-up Register that quotes the transaction ID, with pass phrase pass and the given
        // shared secret; its response is checked against service A's certificate.
        XKeySecRegister req = new XKeySecRegister(tid, "ra", RESPONDS, new XKMSAuthInfo("pass", secret));
        req.setVerifyCert(cert(dirA));
        return req;
    }

    static Object send(XKeySecRegister req) throws Exception {
        return req.sendRequest(new XKeySecTransportSOAP(new URL(urlA), "Register"));
    }

    static String status(Document doc) {
        return DOMOps.getInstance().stringValueOfNode(DOMOps.getInstance().locateElement(doc, XKMS, "Status"));
    }

    @Test
    void genKeyPairRsaOrDsaOnly() {
        assertEquals(2048, ((RSAPublicKey) XKMSClient.genKeyPair("RSA").getPublic()).getModulus().bitLength());
        assertEquals(2048, ((DSAPublicKey) XKMSClient.genKeyPair("DSA").getPublic()).getParams().getP().bitLength());
        // Both algorithms give 2048-bit keys, RSA by modulus and DSA by prime P; any other name
        // gives null.
        assertNull(XKMSClient.genKeyPair("EC"));
    }

    @Test
    void administrationChangesTableKeystoreAndConfig() throws Exception {
        assertTrue(sc.AddItem("adm", "secret", "recover"));
        assertEquals("secret", sc.keyresource.getItemValue("SharedSecret", "KeyName", "adm"));
        client.Register("adm", null, "secret", "pass");
        // Registering a generated pair stores its private key in the keystore; DelItem then
        // removes both the table row and the certificate.
        assertNotNull(sc.keyresource.getPrivateKey("adm", null));
        assertTrue(sc.DelItem("adm"));
        assertNull(sc.keyresource.getItemValue("KeyName", "KeyName", "adm"));
        assertNull(sc.keyresource.getX509Cert("adm"));

        assertFalse(sc.SetWorkMode("XX"));
        assertThrows(Exception.class, () -> new ServiceControl(dirA.resolve("none.xml").toString()));
        assertFalse(sc.SetKeyAlg("EC"));
        String config = dirA.resolve("Config.xml").toString();
        // Each setter writes Config.xml, and a new TrustPolicy reads it back; && stops at the
        // first false, so any failed setter fails the assertion. The values are set back
        // afterwards for later tests on the shared service.
        assertTrue(sc.SetKeyAlg("DSA") && sc.SetKeySpace(1024) && sc.SetValidate(6));
        TrustPolicy tp = new TrustPolicy(config);
        assertEquals("DSA", tp.getKeyAlg());
        assertEquals(1024, tp.getKeySpace());
        assertEquals(6, tp.getValidity());
        assertTrue(sc.SetKeyAlg("RSA") && sc.SetKeySpace(2048) && sc.SetValidate(12));
    }

    @Test
    void noUrlOrCertificateGivesNull() {
        // A missing URL or certificate file makes the client return null rather than throw.
        assertNull(new XKMSClient(null, cert(dirA)).Locate("loc"));
        assertNull(new XKMSClient(urlA, null).Register("loc", null, "secret", "pass"));
    }

    @Test
    void wrongSharedSecretOrChangedRequestFails() throws Exception {
        assertTrue(sc.AddItem("auth", "secret", "recover"));
        // A wrong shared secret fails for both an own and a generated pair, each as null.
        assertNull(client.Register("auth", XKMSClient.genKeyPair("RSA"), "wrong", "pass"));
        assertNull(client.Register("auth", null, "wrong", "pass"));

        // a request changed after it was signed
        XKeySecRegister req = new XKeySecRegister(new XKMSKeyData(XKMSClient.genKeyPair("RSA"), new XKMSKeyName("auth")),
                new XKMSAuthInfo("pass", "secret"), RESPONDS);
        req.setVerifyCert(cert(dirA));
        // The edit breaks the signature made when the request was built; the request then fails,
        // and no Status is stored for auth.
        DOMOps.getInstance().locateElement(req.getXML(), XKMS, "Status").setTextContent("Invalid");
        assertThrows(XKeySecServiceFailureException.class,
                () -> req.sendRequest(new XKeySecTransportSOAP(new URL(urlA), "Register")));
        assertNull(sc.keyresource.getItemValue("Status", "KeyName", "auth"));
    }

    @Test
    void failuresAreAnsweredWithSoapFaults() throws Exception {
        // A folder without Config.xml makes XKMSServer.main throw, while start still puts
        // user.home back.
        assertThrows(Exception.class, () -> start(Files.createTempDirectory("xkeysec")));
        // Lookup names no service method, so the fault string names it.
        assertTrue(fault(urlA, DOMOps.StringToDocument("<xkms:Lookup xmlns:xkms=\"" + XKMS + "\"/>", true)).contains("Lookup"));

        // a service whose signing key is not in its keystore
        Path dir = prepare("RSA");
        // The config's xkms alias becomes none, so the service has no key to sign with, and every
        // job's fault ends the same way.
        Files.writeString(dir.resolve("Config.xml"), Files.readString(dir.resolve("Config.xml")).replace(">xkms<", ">none<"));
        String url = start(dir);
        KeyPair kp = XKMSClient.genKeyPair("RSA");
        XKMSKeyData kd = new XKMSKeyData(kp, new XKMSKeyName("loc"));
        XKMSAuthInfo ai = new XKMSAuthInfo("pass", "secret");
        for (XKeySecRequest req : new XKeySecRequest[] {new XKeySecLocate("loc", RESPONDS), new XKeySecValidate("loc", serviceCert(), RESPONDS),
                new XKeySecRegister(kd, ai, RESPONDS), new XKeySecRecover("loc", "recover", RESPONDS),
                new XKeySecRevoke("loc", "pass", kp, RESPONDS), new XKeySecReissue(kd, ai, RESPONDS)})
            assertTrue(fault(url, req.getXML()).endsWith("response could not be signed"));
        // Through XKMSClient the same fault gives null.
        assertNull(new XKMSClient(url, cert(dirA)).Locate("loc"));
    }

    static String fault(String url, Document request) throws Exception {
        SOAPMessage msg = MessageFactory.newInstance().createMessage();
        msg.getSOAPPart().getEnvelope().getBody().addDocument(request);
        // SAAJ sends the request document as the body and returns the fault string of the answer.
        return SOAPConnectionFactory.newInstance().createConnection().call(msg, new URL(url))
                .getSOAPPart().getEnvelope().getBody().getFault().getFaultString();
    }

    @Test
    void responseSignedWithAnotherKeyIsRefused() throws Exception {
        // Service B signs with its own DSA key, so its responses fail against service A's
        // certificate.
        Path dirB = prepare("DSA");
        String urlB = start(dirB);
        XKeySecLocate req = new XKeySecLocate("loc", RESPONDS);
        req.setVerifyCert(cert(dirA));
        assertThrows(XKeySecSigVerificationException.class,
                () -> req.sendRequest(new XKeySecTransportSOAP(new URL(urlB), "Locate")));
        // service B's own certificate, after service A's was read
        assertEquals("NoMatch", new XKMSClient(urlB, cert(dirB)).Locate("loc").getResult());
    }
}
