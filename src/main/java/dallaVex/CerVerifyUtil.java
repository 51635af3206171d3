/*
 * Checks an X.509 certificate read from a file against a trust anchor, which is either one root
 * certificate (.cer) or a bundle of certificates (.p7b), and optionally against a revocation list.
 * The result is reported as a string: "true" on success, or "error:" followed by a message. Each
 * public entry point parses its files with a new CertificateFactory and chooses a branch by file
 * extension. It then runs private overloads in a fixed order: first the anchor certificates, then
 * the target's current validity and its signature against an anchor whose subject matches its
 * issuer, and in the CRL variant the target's revocation last. Each step stops at the first result
 * that is not "true". I/O and parse failures are thrown as exceptions instead of being returned as
 * strings.
 */
package dallaVex;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Every method is static and keeps no fields, so calls are independent; callers must compare the
 * result with "true" using equals.
 */
public class CerVerifyUtil {

    /**
     *<p>
     *根据证书吊销列表的文件路径和证书的文件路径验证证书是否在吊销列表中
     *</p>
     *
     * @param crlPath 证书吊销列表路径
     * @param certPath 待验证书路径
     * @return true,不在吊销列表中；error:msg, 在吊销列表中。
     */
    public static String verifyCRL(String crlPath, String certPath)
            throws IOException, CRLException, CertificateException {
        // A single X.509 factory parses both the certificate and the CRL, so the casts below match
        // what it produces.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        FileInputStream inputStream=new FileInputStream(certPath);
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
        inputStream.close();

        FileInputStream in2=new FileInputStream(crlPath);
        X509CRL crl = (X509CRL) cf.generateCRL(in2);
        in2.close();

        // Revocation is decided only by serial number here; the issuer is matched separately
        // against the CRL's issuer DN.
        BigInteger serialNumber = cert.getSerialNumber();
        //判断证书是否在吊销列表中
        if (null != crl) {
            // The CRL's issuer DN must equal the certificate's issuer DN by Principal equality
            // before any entries are scanned.
            if (!crl.getIssuerDN().equals(cert.getIssuerDN())) {
                return "error:吊销列表不是由该证书的颁发者签发";
            }
            try {
                Set<? extends X509CRLEntry> crlSet = crl.getRevokedCertificates();
                // X509CRL.getRevokedCertificates returns null when the list has no entries, so
                // both null and empty mean "not revoked".
                if (null != crlSet && !crlSet.isEmpty()) {
                    for (X509CRLEntry crlEntry : crlSet) {
                        // BigInteger.equals compares values, e.g. a certificate serial 0x1A
                        // matches an entry with serial 26 and the error is returned.
                        if (serialNumber.equals(crlEntry.getSerialNumber())) {
                            return "error:该证书证书在吊销列表内";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error:检查证书是否在吊销列表内出错";
            }
        }
        // Also reached when the CRL holds no entries or none match the serial.
        return "true";
    }

    /**
     *<p>
     *验证待验证书是否由证书链或根证书颁发
     *</p>
     * @param certChainOrRootCertPath 证书链或根证书路径
     * @param certPath 待验证书路径
     * @return true，正确；error:msg, 出现错误
     */
    public static String verifyCertificateChain(String certChainOrRootCertPath, String certPath)
            throws IOException, CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The target path must end in ".cer" (case-sensitive); otherwise the error below is
        // returned without opening any file.
        if (certPath.endsWith(".cer")) {
            FileInputStream inputStream=new FileInputStream(certPath);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
            inputStream.close();
            // A .p7b path is read as a collection of every certificate it contains, and any of
            // them may serve as the issuer.
            if (certChainOrRootCertPath.endsWith(".p7b")) {
                FileInputStream fis=new FileInputStream(certChainOrRootCertPath);
                Collection c = cf.generateCertificates(fis);
                fis.close();

                // All bundle certificates must be valid now before the target is checked against
                // them; the first error string is passed back unchanged.
                String issuerCertRet = verifyCertificateChain(c);
                if (issuerCertRet.equals("true")) {
                    issuerCertRet= verifyCertificateChain(c, cert);
                    if (issuerCertRet.equals("true")) {
                        return "true";
                    }
                }
                return issuerCertRet;
            }
            else if (certChainOrRootCertPath.endsWith(".cer")) {
                FileInputStream fis1=new FileInputStream(certChainOrRootCertPath);
                X509Certificate rootCert= (X509Certificate) cf.generateCertificate(fis1);
                fis1.close();

                String issuerCertRet= verifyCertificateChain(rootCert);
                if (issuerCertRet.equals("true")) {
                    issuerCertRet= verifyCertificateChain(rootCert, cert);
                    if (issuerCertRet.equals("true")) {
                        return "true";
                    }
                }
                return issuerCertRet;
            }
            else {
                return "error:证书链或根证书路径不正确";
            }
        }
        else {
            return "error:待验证书路径不正确";
        }
    }

    /**
     *<p>
     *验证证书所属的证书链或根证书
     *</p>
     * @param certChainOrRootCertPath     String        证书链或根证书路径
     * @param cert     X509Certificate		待验证书
     * @return true:验证成功        error:msg:验证失败
     */
    public static String verifyCertificateChain(String certChainOrRootCertPath, X509Certificate cert)
            throws IOException, CertificateException {

        // Same branching as the path-based overload, but the target is already parsed, so no
        // extension check is made on it.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        if (certChainOrRootCertPath.endsWith(".p7b")) {
            FileInputStream fis=new FileInputStream(certChainOrRootCertPath);
            Collection c = cf.generateCertificates(fis);
            fis.close();

            String issuerCertRet = verifyCertificateChain(c);
            if (issuerCertRet.equals("true")) {
                issuerCertRet= verifyCertificateChain(c, cert);
                if (issuerCertRet.equals("true")) {
                    return "true";
                }
            }
            return issuerCertRet;
        }
        else if (certChainOrRootCertPath.endsWith(".cer")) {
            FileInputStream fis1=new FileInputStream(certChainOrRootCertPath);
            X509Certificate rootCert= (X509Certificate) cf.generateCertificate(fis1);
            fis1.close();

            String issuerCertRet= verifyCertificateChain(rootCert);
            if (issuerCertRet.equals("true")) {
                issuerCertRet= verifyCertificateChain(rootCert, cert);
                if (issuerCertRet.equals("true")) {
                    return "true";
                }
            }
            return issuerCertRet;
        }
        else {
            return "error:证书链或根证书路径不正确";
        }
    }

    /**
     * 验证根证书, 是否在有有效期内。
     * @param rootCert 根证书
     * @return true error:msg
     */
    private static String verifyCertificateChain(X509Certificate rootCert) {
        // checkValidity throws CertificateExpiredException or CertificateNotYetValidException,
        // both subclasses of GeneralSecurityException, when the current time is outside the
        // certificate's validity period.
        Date dat = new Date();
        try {
            rootCert.checkValidity(dat);
        } catch (GeneralSecurityException e) {
            return "error:根证书不在有效期内";
        }
        return "true";
    }

    /**
     * 使用指定根证书, 验证待验证书。
     * @param rootCert 指定根证书
     * @param cert 待验证书
     * @return true error:msg
     */
    private static String verifyCertificateChain(X509Certificate rootCert, X509Certificate cert) {
        try {
            // The target must be valid at the current time before its issuer is considered.
            cert.checkValidity(new Date());
        } catch (GeneralSecurityException e) {
            return "error:该证书不在有效期内";
        }
        // Example: a target whose issuer DN is "CN=Root" passes this comparison only if the
        // anchor's subject DN is also "CN=Root"; its signature is then checked with the anchor's
        // public key.
        Principal rootDn = rootCert.getSubjectDN();
        Principal issuerDn = cert.getIssuerDN();

        // 判断根证书中的subject是否等于签名证书中的issuer
        if (issuerDn.equals(rootDn)) {
            // 使用根证书的公钥对签名证书的签名进行验证
            PublicKey pk = rootCert.getPublicKey();
            try{
                // verify throws when the signature does not match the key or the algorithm is
                // unavailable, and every such exception maps to the same message.
                cert.verify(pk);
            } catch (Exception e) {
                e.printStackTrace();
                return "error:该证书不是由指定根证书颁发";
            }
        } else {
            return "error:该证书不是由指定的根证书颁发";
        }
        return "true";
    }

    /**
     * 验证证书链, 证书链中所有证书是否都在有效期内。
     * @param c 证书链
     * @return true error:msg
     */
    private static String verifyCertificateChain(Collection c) {
        // toArray fills the presized array, and the cast holds because the factory yields
        // X509Certificate elements.
        X509Certificate[] cartList = new X509Certificate[c.size()];
        cartList = (X509Certificate[]) c.toArray(cartList);
        //检查证书是否在有效期内
        for (int i=0; i<cartList.length; i++) {
            X509Certificate x509certificate = cartList[i];
            // The first expired or not-yet-valid certificate ends the check; an empty collection
            // yields "true".
            Date dat = new Date();
            try {
                x509certificate.checkValidity(dat);
            } catch (GeneralSecurityException e) {
                return "error:证书链中有文件不在有效期内";
            }
        }

        return "true";
    }

    /**
     * 使用证书链, 验证待验证书。
     * @param c 证书链
     * @param cert 待验证书
     * @return true error:msg
     */
    private static String verifyCertificateChain(Collection c, X509Certificate cert) {
        try {
            cert.checkValidity(new Date());
        } catch (GeneralSecurityException e) {
            return "error:该证书不在有效期内";
        }
        X509Certificate[] cartList = new X509Certificate[c.size()];
        cartList = (X509Certificate[]) c.toArray(cartList);
        boolean veryfyRes = false;
        // The loop stops at the first certificate whose subject equals the target's issuer and
        // tries only that key. For example, with a bundle of [root, intermediate] and a target
        // issued by the intermediate, the root is skipped and the intermediate's key is used. If
        // that signature check fails, later certificates are not tried.
        for (int i=0; i<cartList.length; i++) {
            X509Certificate x509certificate = cartList[i];
            Principal rootDn = x509certificate.getSubjectDN();
            Principal issuerDn = cert.getIssuerDN();
            // 判断根证书中的subject是否等于签名证书中的issuer
            if (issuerDn.equals(rootDn)) {
                // 使用根证书的公钥对签名证书的签名进行验证
                PublicKey pk = x509certificate.getPublicKey();
                try{
                    cert.verify(pk);
                    veryfyRes = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return "error:该证书不是由信任的证书链颁发";
                }
                break;
            }
        }
        // Reached when no certificate in the bundle has a subject matching the target's issuer.
        if (!veryfyRes) {
            return "error:该证书不是由信任的证书链颁发";
        }
        return "true";
    }

    /**
     *<p>
     *验证信任证书链，证书链中所有证书是否都在有效期内，是否在吊销列表内
     *</p>
     * @param certChainOrRootCertPath     String        证书链或根证书路径
     * @param certPath	String		待验证书签名或证印系统签名
     * @param revokeCerListPath    String  证书吊销列表路径
     * @return true：验证正确     error:msg：出现错误
     */
    public static String verifyCertificateChainHaveCRL(String certChainOrRootCertPath, String certPath,
                                                        String revokeCerListPath)
            throws IOException, CRLException, CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The target extension is checked before any file is opened, unlike the path-only
        // overload, which nests this check around everything.
        if (!certPath.endsWith(".cer")) {
            return "error:待验证书路径不正确";
        }

        FileInputStream inputStream=new FileInputStream(certPath);
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
        inputStream.close();

        FileInputStream in2=new FileInputStream(revokeCerListPath);
        // The CRL is parsed before the anchor extension is examined, so the CRL file must parse
        // even when the anchor path is then rejected.
        X509CRL crl = (X509CRL) cf.generateCRL(in2);
        in2.close();

        if (certChainOrRootCertPath.endsWith(".p7b")) {
            FileInputStream fis=new FileInputStream(certChainOrRootCertPath);
            Collection c = cf.generateCertificates(fis);
            fis.close();

            // Order: the anchors and the CRL first, then the target's signature, then the target's
            // revocation. Each stage runs only if the previous one returned "true".
            String issuerCertRet = verifyCertificateChainHaveCRL(c, crl);
            if (issuerCertRet.equals("true")) {
                issuerCertRet= verifyCertificateChain(c, cert);
                if (issuerCertRet.equals("true")) {
                    // The target's revocation check re-reads both files and requires the CRL
                    // issuer DN to equal the target's issuer DN. For example, a CRL issued by the
                    // root fails this check for a target issued by an intermediate.
                    issuerCertRet= verifyCRL(revokeCerListPath, certPath);
                    if (issuerCertRet.equals("true")) {
                        return "true";
                    }
                }
            }
            return issuerCertRet;
        }
        else if (certChainOrRootCertPath.endsWith(".cer")) {
            FileInputStream fis1=new FileInputStream(certChainOrRootCertPath);
            X509Certificate rootCert= (X509Certificate) cf.generateCertificate(fis1);
            fis1.close();

            // In the single-root case the CRL must be verifiable with the root's own public key.
            String issuerCertRet = verifyCertificateChainHaveCRL(rootCert, crl);
            if (issuerCertRet.equals("true")) {
                issuerCertRet= verifyCertificateChain(rootCert, cert);
                if (issuerCertRet.equals("true")) {
                    issuerCertRet= verifyCRL(revokeCerListPath, certPath);
                    if (issuerCertRet.equals("true")) {
                        return "true";
                    }
                }
            }
            return issuerCertRet;
        }
        else {
            return "error:证书链或根证书路径不正确";
        }
    }

    /**
     * 验证根证书, 是否在有有效期内, 吊销列表内。
     * @param rootCert 根证书
     * @param crl 证书吊销列表
     * @return true error:msg
     */
    private static String verifyCertificateChainHaveCRL(X509Certificate rootCert, X509CRL crl) {
        // 判断证书是否过期
        Date dat = new Date();
        try {
            rootCert.checkValidity(dat);
        } catch (GeneralSecurityException e) {
            return "error:证书链中有文件不在有效期内";
        }

        if (null != crl) {
            //判断吊销列表是否由根证书签发
            try {
                // The CRL's signature is checked with the root's key without comparing DNs; any
                // exception from verify yields the error.
                crl.verify(rootCert.getPublicKey());
            } catch (Exception e) {
                return "error:吊销列表不是由根证书签发";
            }
            //判断证书是否在吊销列表中
            try {
                Set<? extends X509CRLEntry> crlSet = crl.getRevokedCertificates();
                if (null != crlSet && !crlSet.isEmpty()){
                    for (X509CRLEntry crlEntry : crlSet) {
                        // Only the root's own serial is looked up; the target is checked later
                        // through verifyCRL.
                        if (rootCert.getSerialNumber().equals(crlEntry.getSerialNumber())) {
                            return "error:根证书在吊销列表内";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error:检查根证书是否在吊销列表内出错";
            }
        }
        return "true";
    }

    /**
     * 验证证书链, 证书链中所有证书是否都在有效期内，是否在吊销列表内。
     * @param c 证书链
     * @param crl 证书吊销列表
     * @return true error:msg
     */
    private static String verifyCertificateChainHaveCRL(Collection c, X509CRL crl) {
        X509Certificate[] cartList = new X509Certificate[c.size()];
        cartList = (X509Certificate[]) c.toArray(cartList);
        // Serials are collected during the validity loop, so the revocation scan below covers
        // every certificate in the bundle.
        List<BigInteger> list = new ArrayList<BigInteger>();
        for (int i=0; i<cartList.length; i++) {
            X509Certificate x509certificate = cartList[i];
            Date dat = new Date();
            try {
                x509certificate.checkValidity(dat);
            } catch (GeneralSecurityException e) {
                return "error:证书链中有文件不在有效期内";
            }
            list.add(x509certificate.getSerialNumber());
        }
        if (null != crl) {
            //判断吊销列表是否由证书链中的证书签发
            boolean signed = false;
            // Every certificate whose subject equals the CRL's issuer DN is tried, and no break is
            // taken. A single successful verify sets signed, and failures are only printed.
            for (int i=0; i<cartList.length; i++) {
                if (cartList[i].getSubjectDN().equals(crl.getIssuerDN())) {
                    try {
                        crl.verify(cartList[i].getPublicKey());
                        signed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!signed) {
                return "error:吊销列表不是由信任的证书链签发";
            }
            try {
                Set<? extends X509CRLEntry> crlSet = crl.getRevokedCertificates();
                //判断证书是否在吊销列表中
                if (null != crlSet && !crlSet.isEmpty()) {
                    for (X509CRLEntry crlEntry : crlSet) {
                        // The match is by serial value through BigInteger.equals; any certificate
                        // in the bundle found in the CRL stops the check.
                        if (list.contains(crlEntry.getSerialNumber())) {
                            return "error:证书链中有证书在吊销列表内";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error:检查证书链中证书是否在吊销列表内出错";
            }
        }
        return "true";
    }
}
