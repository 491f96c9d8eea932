/*
 * Keeps the service's key material in two stores held in step. The first is a keystore file with
 * private keys and certificate chains; it is read anew from disk on each call and written back
 * right after each change. The second is a KeyItem database table with one row per key name,
 * holding its encoded public key, algorithm, subject name and status. Issuing or installing a key
 * goes through putEntry, which replaces the keystore entry, saves the file, and then updates the
 * table row, so that row must already exist from addItem. The public methods that touch either
 * store are synchronized on the instance and share one lazily opened JDBC connection.
 */
package org.beltavex.xkeysec.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * 密钥资源类：
 *   密钥库 (keystore) 保存密钥和证书，每次操作都重新读取文件，修改后立即保存；
 *   数据库表 KeyItem 保存每个密钥绑定的注册信息和状态。
 */
public class KeyResource {

    private String ksFile;
    private char[] ksPassword;
    private String driver, url, user, dbPassword;
    private String configFile;
    private String sigKeyName;
    private TrustPolicy tp;
    /**
     * Opened by initialize on first use and reopened if closed; after closecon the next query
     * reconnects.
     */
    private Connection con;

    // keystore: 0: file, 1: password
    // database: 0: driver, 1: url, 2: username, 3: dbpassword
    public KeyResource(Vector keystore, Vector database, String configFile, String sigKeyName) throws Exception {
        // Positions are fixed: keystore holds the file path and password, and database holds the
        // driver class, URL, user and password. A shorter Vector throws
        // ArrayIndexOutOfBoundsException.
        ksFile = (String) keystore.elementAt(0);
        ksPassword = ((String) keystore.elementAt(1)).toCharArray();
        driver = (String) database.elementAt(0);
        url = (String) database.elementAt(1);
        user = (String) database.elementAt(2);
        dbPassword = (String) database.elementAt(3);
        this.configFile = configFile;
        this.sigKeyName = sigKeyName;
        // The policy is read once here, so a bad config file makes construction fail; later reads
        // go through getTrustPlicy.
        tp = new TrustPolicy(configFile);
    }

    // 每次重新读取策略文件；读取失败时返回上次读到的策略
    public synchronized TrustPolicy getTrustPlicy() {
        try {
            tp = new TrustPolicy(configFile);
        } catch (Exception e) {
            System.err.println("Cannot reread " + configFile + ": " + e);
        }
        return tp;
    }

    public String getsigKeyName() {
        return sigKeyName;
    }

    // 连接已打开时什么也不做
    public synchronized void initialize() throws Exception {
        if (con == null || con.isClosed()) {
            // Loading the driver class registers it with DriverManager for drivers that do not
            // register themselves.
            Class.forName(driver);
            con = DriverManager.getConnection(url, user, dbPassword);
        }
    }

    public synchronized void closecon() throws Exception {
        if (con != null) con.close();
        con = null;
    }

    // 增加一行，只有 KeyName
    public synchronized void addItem(String keyName) throws Exception {
        // The other columns keep their database defaults until setItemValue fills them, for
        // example from putEntry.
        update("INSERT INTO KeyItem (KeyName) VALUES (?)", keyName);
    }

    // 第一行的 column 值，没有匹配的行时返回 null
    public synchronized String getItemValue(String column, String whereColumn, String value) throws Exception {
        initialize();
        // Column names are spliced into the SQL text and only the compared value is bound, so
        // column and whereColumn must be names of KeyItem columns.
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM KeyItem WHERE " + whereColumn + " = ?")) {
            ps.setString(1, value);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public synchronized void setItemValue(String column, String value, String whereColumn, String whereValue) throws Exception {
        // Every row whose whereColumn equals whereValue is changed; if no row matches, nothing
        // changes and no error is raised.
        update("UPDATE KeyItem SET " + column + " = ? WHERE " + whereColumn + " = ?", value, whereValue);
    }

    private void update(String sql, String... values) throws Exception {
        initialize();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /**
     * 由 sigKeyName 条目为 keyName 签发证书并存入密钥库：
     *   publicKey 为 null 时按策略的密钥长度生成 keyAlg 密钥对（返回的 KeyPair 含私钥），
     *   否则认证用户自己的公钥（返回的 KeyPair 私钥为 null）。
     *   x509DN 为证书主体，null 时为 "CN=" + keyName；pwd 为条目口令，null 时用密钥库口令。
     */
    public synchronized KeyPair addKeyEntry(String x509DN, PublicKey publicKey, String keyAlg, String keyName, char[] pwd) throws Exception {
        TrustPolicy policy = getTrustPlicy();
        KeyPair kp;
        if (publicKey == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlg);
            kpg.initialize(policy.getKeySpace());
            kp = kpg.generateKeyPair();
        } else {
            kp = new KeyPair(publicKey, null);
        }
        KeyStore ks = loadKeyStore();
        // The issuer entry is read with the keystore password, so the sigKeyName entry must be
        // protected by that password.
        PrivateKey sigKey = (PrivateKey) ks.getKey(sigKeyName, ksPassword);
        X509Certificate sigCert = (X509Certificate) ks.getCertificate(sigKeyName);
        Calendar cal = Calendar.getInstance();
        Date notBefore = cal.getTime();
        // Validity runs from now for getValidity months. Calendar clamps the day, so 31 January
        // plus one month ends on the last day of February.
        cal.add(Calendar.MONTH, policy.getValidity());
        X500Principal subject = new X500Principal(x509DN == null ? "CN=" + keyName : x509DN);
        // The signer's certificate supplies the issuer name. The serial is a random non-negative
        // number below 2 to the power 64.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(sigCert,
                new BigInteger(64, new SecureRandom()), notBefore, cal.getTime(), subject, kp.getPublic());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256with" + sigKey.getAlgorithm()).build(sigKey)));
        // The stored chain is the new certificate followed by the issuer certificate. With a
        // caller-supplied public key the private part is null, so putEntry stores a
        // certificate-only entry.
        putEntry(ks, keyName, kp.getPrivate(), pwd, new X509Certificate[] {cert, sigCert}, kp.getPublic());
        return kp;
    }

    // 管理员为 keyName 提供密钥对和证书链（RA 模式批准）
    public synchronized void addKeyCert(KeyPair keypair, X509Certificate[] chain, String keyName, char[] pwd) throws Exception {
        // A null keypair stores only chain[0], as a certificate entry. The chain must be non-null
        // and non-empty, because its first certificate supplies the public key.
        PrivateKey key = keypair == null ? null : keypair.getPrivate();
        putEntry(loadKeyStore(), keyName, key, pwd, chain, chain[0].getPublicKey());
        // Status is set only after putEntry has saved the keystore and written the key columns.
        setItemValue("Status", "Valid", "KeyName", keyName);
    }

    // 删除表中的行和密钥库中的条目
    public synchronized void delKeyCert(String keyName, char[] pwd) throws Exception {
        // The row is deleted before the keystore is read, and the keystore file is rewritten only
        // when it held the alias.
        update("DELETE FROM KeyItem WHERE KeyName = ?", keyName);
        KeyStore ks = loadKeyStore();
        if (ks.containsAlias(keyName)) {
            ks.deleteEntry(keyName);
            saveKeyStore(ks);
        }
    }

    // 证书条目或没有条目时返回 null
    public synchronized PrivateKey getPrivateKey(String keyName, char[] pwd) throws Exception {
        // A null pwd falls back to the keystore password; a wrong password throws rather than
        // returning null.
        return keyName == null ? null : (PrivateKey) loadKeyStore().getKey(keyName, pwd == null ? ksPassword : pwd);
    }

    // 先取证书中的公钥，没有证书时由表中的 KeyBase64/KeyAlg 还原
    public synchronized PublicKey getPublicKey(String keyName) throws Exception {
        X509Certificate cert = getX509Cert(keyName);
        if (cert != null) return cert.getPublicKey();
        String base64 = getItemValue("KeyBase64", "KeyName", keyName);
        // A missing row and an empty KeyBase64 column both give null.
        if (base64 == null || base64.isEmpty()) return null;
        // KeyAlg is read in a second query; the stored bytes are the X.509 SubjectPublicKeyInfo
        // encoding that Key2Base64 takes from getEncoded.
        return KeyFactory.getInstance(getItemValue("KeyAlg", "KeyName", keyName))
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public synchronized X509Certificate getX509Cert(String keyName) throws Exception {
        X509Certificate[] chain = getX509CertChain(keyName);
        // The end-entity certificate is the first in the chain.
        return chain == null ? null : chain[0];
    }

    public synchronized X509Certificate[] getX509CertChain(String keyName) throws Exception {
        if (keyName == null) return null;
        KeyStore ks = loadKeyStore();
        // A key entry yields its full stored chain, a trusted-certificate entry is wrapped as a
        // one-element chain, and an unknown alias gives null.
        Certificate[] chain = ks.isKeyEntry(keyName) ? ks.getCertificateChain(keyName)
                : ks.isCertificateEntry(keyName) ? new Certificate[] {ks.getCertificate(keyName)} : null;
        // The copy is typed as an X509Certificate array; a certificate of another type would throw
        // ArrayStoreException.
        return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    public synchronized X509Certificate[] getX509CertChain(PublicKey publicKey) throws Exception {
        // First finds the key name from the key's encoded form, then the chain under that alias; a
        // key with no row gives null.
        return getX509CertChain(getKeyName(publicKey));
    }

    public synchronized String getKeyName(PublicKey publicKey) throws Exception {
        // Compares the KeyBase64 column against the same Base64 form that putEntry writes.
        return publicKey == null ? null : getItemValue("KeyName", "KeyBase64", Key2Base64(publicKey));
    }

    public static String Key2Base64(PublicKey publicKey) {
        // Standard Base64 without line breaks, which is the form getPublicKey decodes.
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    private KeyStore loadKeyStore() throws Exception {
        // This overload detects the keystore type from the file contents.
        return KeyStore.getInstance(new File(ksFile), ksPassword);
    }

    private void saveKeyStore(KeyStore ks) throws Exception {
        // The file is overwritten in place, protected by the keystore password.
        try (OutputStream out = new FileOutputStream(ksFile)) {
            ks.store(out, ksPassword);
        }
    }

    // 替换 keyName 的条目并保存，再把公钥、算法和证书主体写入表中
    private void putEntry(KeyStore ks, String keyName, PrivateKey key, char[] pwd, X509Certificate[] chain, PublicKey publicKey) throws Exception {
        // Deleting first lets a key entry replace a certificate entry under the same alias, and
        // the other way round.
        if (ks.containsAlias(keyName)) ks.deleteEntry(keyName);
        if (key != null) ks.setKeyEntry(keyName, key, pwd == null ? ksPassword : pwd, chain);
        else ks.setCertificateEntry(keyName, chain[0]);
        saveKeyStore(ks);
        // These updates run after the keystore is saved and need an existing KeyItem row. X509DN
        // receives the subject name in the RFC 2253 form that getName returns.
        setItemValue("KeyBase64", Key2Base64(publicKey), "KeyName", keyName);
        setItemValue("KeyAlg", publicKey.getAlgorithm(), "KeyName", keyName);
        setItemValue("X509DN", chain[0].getSubjectX500Principal().getName(), "KeyName", keyName);
    }
}
