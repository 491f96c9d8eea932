/*
 * Administers an XKMS service from one XML configuration file. The constructor reads keystore and
 * database settings from the first XKMSService element to build a KeyResource, then builds a
 * TrustPolicy over the same file. Registration methods add, delete or fill entries through the
 * KeyResource. The policy setters check their argument, change the TrustPolicy and save it back to
 * the file at once. Every public boolean method prints the exception and returns false instead of
 * throwing.
 */
package org.beltavex.xkeysec.service;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XKMS 服务端的管理控制类：读取配置文件，修改安全策略，
 * 并对密钥和证书条目进行各种操作。
 */
public class ServiceControl {
    KeyResource keyresource = null;
    TrustPolicy tp = null;

    // 传入配置文件的路径，初始化 keyresource, 和 tp
    public ServiceControl(String Configfile) throws Exception {
        try {
            Document doc = null;
            // Parse the configure file of XKMS.
            DocumentBuilder db = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            db = dbf.newDocumentBuilder();
            String file = "";
            // A null or empty path falls back to XKMS_Config.xml in the user's home directory, and
            // the chosen path is given to both KeyResource and TrustPolicy.
            if (Configfile == null || Configfile.equalsIgnoreCase("")) {
                file = System.getProperty("user.home") + File.separator + "XKMS_Config.xml";
            } else {
                file = Configfile;
            }
            File f = new File(file);
            doc = db.parse(f);
            // Only the first XKMSService element is used. If there is none, item(0) yields null
            // and the first getNodeValue call throws NullPointerException, which the catch below
            // prints and rethrows.
            Element ser = (Element) doc.getDocumentElement().getElementsByTagName("XKMSService").item(0);
            // keystore: 0: file, 1: password
            Vector keystore = new Vector();
            keystore.addElement(getNodeValue(ser, "keystorefile"));
            keystore.addElement(getNodeValue(ser, "keystorepassword"));
            // database: 0: driver, 1: url, 2: username, 3: dbpassword
            Vector database = new Vector();
            database.addElement(getNodeValue(ser, "drivers"));
            database.addElement(getNodeValue(ser, "url"));
            database.addElement(getNodeValue(ser, "username"));
            database.addElement(getNodeValue(ser, "databasepassword"));
            String keyname = getNodeValue(ser, "sigKeyName");
            keyresource = new KeyResource(keystore, database, file, keyname);

            // 安全策略文件
            if (Configfile == null) {
                tp = new TrustPolicy(file);
            } else {
                tp = new TrustPolicy(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        new ServiceControl(null);
    }

    // 增加一项注册信息，但状态和证书依然使空
    public boolean AddItem(String keyname, String share, String recover) {
        try {
            // The entry is created before its SharedSecret and RecoverSharedSecret fields are set
            // by matching KeyName, all between initialize and closecon.
            keyresource.initialize();
            keyresource.addItem(keyname);
            keyresource.setItemValue("SharedSecret", share, "KeyName", keyname);
            keyresource.setItemValue("RecoverSharedSecret", recover, "KeyName", keyname);
            keyresource.closecon();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 删除一项注册信息
    public boolean DelItem(String keyname) {
        try {
            String valid = keyresource.getItemValue("Status", "KeyName", keyname);
            // Removal goes through delKeyCert with a null second argument. On failure only the
            // exception message is printed, to standard error.
            keyresource.delKeyCert(keyname, null);
            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    public boolean SetWorkMode(String mode) {
        // 参数为 null 时返回 true
        if (mode == null) return true;
        try {
            // The comparison ignores case but the value is stored as given, so "ra" is accepted
            // and written as "ra". Any other value returns false and changes nothing.
            if (!mode.equalsIgnoreCase("CA") && !mode.equalsIgnoreCase("RA"))
                return false;
            tp.setWorkMode(mode);
            // save rewrites the whole configuration file, so each successful setter persists
            // immediately.
            tp.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean SetKeyAlg(String mode) {
        if (mode == null) return true;
        try {
            if (!mode.equalsIgnoreCase("RSA") && !mode.equalsIgnoreCase("DSA"))
                return false;
            tp.setKeyAlg(mode);
            tp.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean SetKeySpace(int space) {
        // A negative value means no change and still returns true. Zero is accepted, so
        // SetKeySpace(1024) writes "1024" while SetKeySpace(-1) touches nothing.
        if (space < 0) return true;
        try {
            tp.setKeySpace(space);
            tp.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean SetValidate(int month) {
        // The value counts months. Negative values behave as in SetKeySpace.
        if (month < 0) return true;
        try {
            tp.setValidity(month);
            tp.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 为 item 增加密钥和证书
    public boolean AddKeyCert(String keyname, KeyPair keypair, X509Certificate x509[]) {
        try {
            keyresource.addKeyCert(keypair, x509, keyname, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getNodeValue(Element doc, String NodeName) {
        // Returns the first child's text of the first matching descendant, e.g. "1024" for
        // <keyspace>1024</keyspace>. An empty element or a first child with a null node value
        // gives "", and a missing tag throws NullPointerException.
        Node node = doc.getElementsByTagName(NodeName).item(0);
        String value;
        if (node.getChildNodes().getLength() > 0) {
            Node child = node.getChildNodes().item(0);
            value = child.getNodeValue();
            if (value == null) value = "";
        } else {
            value = "";
        }
        return value;
    }
}
