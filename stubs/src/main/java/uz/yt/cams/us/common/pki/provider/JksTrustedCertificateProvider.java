// Stand-in for the maker's PKI library (uz.yt.cams.us.common): trusted certificates read from a JKS file.
package uz.yt.cams.us.common.pki.provider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import uz.yt.cams.us.common.context.Context;

public class JksTrustedCertificateProvider implements TrustedCertificateProvider {
    private final Provider provider;
    private final String path;
    private final char[] password;

    public JksTrustedCertificateProvider(Provider provider, String path, char[] password) {
        this.provider = provider;
        this.path = path;
        this.password = password == null ? null : password.clone();
    }

    /** Opens the store anew on each call (so changes to the file are seen). */
    @Override
    public List<X509Certificate> get(Context context, X509Certificate certificate)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            Certificate c = ks.getCertificate(aliases.nextElement());
            if (!(c instanceof X509Certificate))
                continue;
            X509Certificate x = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
            if (certificate == null || x.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
                result.add(x);
        }
        return result;
    }
}
