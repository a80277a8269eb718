// Stand-in for the maker's PKI library (uz.yt.cams.us.common): puts an RFC 3161 time-stamp token over a signer's
// signature value into that signer's unsigned attributes (id-aa-signatureTimeStampToken), with BouncyCastle's
// CMS and TSP.
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;

public class TimeStamper {
    private final Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    /**
     * Adds the token to the unsigned attributes of the signer whose certificate has serial number signerSerial
     * (replacing an earlier token there). TSPException when the token is malformed or does not cover that
     * signer's signature value.
     */
    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerial, byte[] timeStampToken)
            throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException,
            SignerNotFoundException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(timeStampToken));
        boolean found = false;
        List<SignerInformation> signers = new ArrayList<SignerInformation>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            if (!found && signerSerial.equals(signer.getSID().getSerialNumber())) {
                found = true;
                if (!coversSignature(provider, token, signer.getSignature()))
                    throw new TSPException("the time-stamp token does not cover the signature of signer "
                            + signerSerial.toString(16));
                AttributeTable unsigned = signer.getUnsignedAttributes();
                if (unsigned == null)
                    unsigned = new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector());
                unsigned = unsigned.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                        .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                                token.toCMSSignedData().toASN1Structure());
                signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned);
            }
            signers.add(signer);
        }
        if (!found)
            throw new SignerNotFoundException("no signer with certificate serial number " + signerSerial.toString(16));
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
    }

    /** Whether the token's message imprint is the digest of the signature value. */
    static boolean coversSignature(Provider provider, TimeStampToken token, byte[] signature)
            throws NoSuchAlgorithmException, IOException {
        AlgorithmIdentifier alg = token.getTimeStampInfo().getHashAlgorithm();
        DigestCalculator digest;
        try {
            digest = Algorithms.digests(provider).get(alg);
        } catch (OperatorCreationException e) {
            throw new NoSuchAlgorithmException("time-stamp imprint digest " + alg.getAlgorithm() + ": "
                    + e.getMessage());
        }
        digest.getOutputStream().write(signature);
        digest.getOutputStream().close();
        return Arrays.equals(digest.getDigest(), token.getTimeStampInfo().getMessageImprintDigest());
    }
}
