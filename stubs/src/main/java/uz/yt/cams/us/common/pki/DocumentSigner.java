// Stand-in for the maker's PKI library (uz.yt.cams.us.common): makes PKCS#7/CMS SignedData with BouncyCastle's
// CMS - signed attributes contentType, signingTime and messageDigest (GOST R 34.11-94), the signature of the
// stand-in provider (uz.yt.pkix) over them, and the signer's certificate chain.
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.CollectionStore;

public class DocumentSigner {
    private final Provider provider;
    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    /** chain: the signer's certificate first, then its issuers. */
    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        this.provider = provider;
        this.chain = chain.clone();
        this.privateKey = privateKey;
    }

    /** A new document with one signer; the data is carried in it when attached. */
    public byte[] getPkcs7(byte[] data, boolean attached)
            throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(signerInfoGenerator());
        gen.addCertificates(new JcaCertStore(java.util.Arrays.asList(chain)));
        return gen.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }

    /** Adds this signer to a document that carries its data, keeping its signers and certificates. */
    public byte[] appendPkcs7Attached(byte[] pkcs7)
            throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
        CMSSignedData existing = new CMSSignedData(pkcs7);
        CMSTypedData content = existing.getSignedContent();
        if (content == null)
            throw new CMSException("the PKCS#7 document does not contain the signed data (detached)");
        byte[] data = (byte[]) content.getContent();
        return append(existing, new CMSProcessableByteArray(new ASN1ObjectIdentifier(existing.getSignedContentTypeOID()), data), true);
    }

    /** Adds this signer (over data) to a detached document, keeping its signers and certificates. */
    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] data)
            throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
        CMSSignedData existing = new CMSSignedData(pkcs7);
        return append(existing, new CMSProcessableByteArray(new ASN1ObjectIdentifier(existing.getSignedContentTypeOID()), data), false);
    }

    private byte[] append(CMSSignedData existing, CMSTypedData content, boolean attached)
            throws CMSException, OperatorCreationException, CertificateEncodingException, IOException {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigners(existing.getSignerInfos());
        gen.addSignerInfoGenerator(signerInfoGenerator());
        List<X509CertificateHolder> certificates = new ArrayList<X509CertificateHolder>(
                existing.getCertificates().getMatches(null));
        for (X509Certificate c : chain) {
            X509CertificateHolder h = new JcaX509CertificateHolder(c);
            if (!certificates.contains(h))
                certificates.add(h);
        }
        gen.addCertificates(new CollectionStore<X509CertificateHolder>(certificates));
        gen.addCRLs(existing.getCRLs());
        return gen.generate(content, attached).getEncoded();
    }

    private SignerInfoGenerator signerInfoGenerator()
            throws OperatorCreationException, CertificateEncodingException {
        // SignerInfo.signatureAlgorithm = the signer's algorithm identifier as it is
        CMSSignatureEncryptionAlgorithmFinder sameAlgorithm = new CMSSignatureEncryptionAlgorithmFinder() {
            @Override
            public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
                return signatureAlgorithm;
            }
        };
        return new SignerInfoGeneratorBuilder(Algorithms.digests(provider), sameAlgorithm)
                .setContentDigest(Algorithms.DIGEST)
                .setSignedAttributeGenerator(new SignedAttributes())
                .build(Algorithms.signer(provider, privateKey), new JcaX509CertificateHolder(chain[0]));
    }

    /** contentType, signingTime (now) and messageDigest. */
    private static class SignedAttributes implements CMSAttributeTableGenerator {
        @Override
        @SuppressWarnings("rawtypes")
        public AttributeTable getAttributes(Map parameters) {
            Hashtable<ASN1ObjectIdentifier, Attribute> table = new Hashtable<ASN1ObjectIdentifier, Attribute>();
            ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) parameters.get(CONTENT_TYPE);
            if (contentType != null)
                table.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
            table.put(CMSAttributes.signingTime,
                    new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
            byte[] digest = (byte[]) parameters.get(DIGEST);
            table.put(CMSAttributes.messageDigest,
                    new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            return new AttributeTable(table);
        }
    }
}
