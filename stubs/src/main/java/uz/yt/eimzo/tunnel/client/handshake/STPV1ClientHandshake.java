// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.client.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.SecureChannel;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;

/**
 * Client side of the stand-in's STPV1 handshake (message layout in STPV1): hello, then the
 * server's offer and chain, which must reach a trusted certificate and pass the
 * PeerCertificateVerifier with its dNSNames; then the own parameters and certificate; then both
 * sides derive the key and the FinishMessageHandler runs over the encrypted channel.
 */
public class STPV1ClientHandshake {
    private final Provider provider;
    private final Random random;
    private final X509TrustedCertificateProvider trustedCertificateProvider;
    private final STVP1ParamsProvider paramsProvider;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler<STPV1Params> finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;

    public STPV1ClientHandshake(Provider provider, Random random,
                                X509TrustedCertificateProvider trustedCertificateProvider,
                                STVP1ParamsProvider paramsProvider, SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler<STPV1Params> finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier) {
        this.provider = provider;
        this.random = random;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.paramsProvider = paramsProvider;
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
    }

    /** Runs the handshake on the socket and answers the encrypted channel. */
    public InputOutputStream run(Socket socket) throws Exception {
        InputStream rawIn = socket.getInputStream();
        OutputStream rawOut = socket.getOutputStream();
        STPV1.Transcript tr = new STPV1.Transcript(new DataInputStream(rawIn), new DataOutputStream(rawOut));
        Context context = new Context();

        byte[] hello = new byte[STPV1.MAGIC.length + 32];
        System.arraycopy(STPV1.MAGIC, 0, hello, 0, STPV1.MAGIC.length);
        byte[] clientRandom = new byte[32];
        random.nextBytes(clientRandom);
        System.arraycopy(clientRandom, 0, hello, STPV1.MAGIC.length, 32);
        tr.send(hello);

        DataInputStream serverHello = tr.receive();
        byte[] serverRandom = new byte[32];
        serverHello.readFully(serverRandom);
        STPV1Params serverParams = STPV1.readParams(serverHello);
        List<X509Certificate> serverChain = STPV1.readCertificates(serverHello, provider);
        X509Certificate serverCert = serverChain.get(0);

        try {
            STPV1.verifyChain(provider, serverCert, serverChain, trustedCertificateProvider.get());
        } catch (CertificateException e) {
            throw new CertificateException("Tunnel server certificate is not trusted: " + e.getMessage(), e);
        }
        peerCertificateVerifier.verify(context, serverCert, STPV1.dnsNames(serverCert));

        STPV1Params params = paramsProvider.get(context, serverParams);
        X509Certificate own = sharedKeyGenerator.getCertificate(context, serverCert);
        tr.send(STPV1.encode(params, Collections.singletonList(own), null));

        byte[] shared = sharedKeyGenerator.generate(context, serverCert, params.getKeyExchange());
        SecureChannel channel = new SecureChannel(rawIn, rawOut, true, params, shared, tr.hash());
        finishMessageHandler.handle(context, channel.getInputOutputStream(),
                new Agreement<STPV1Params>(params, serverCert));
        return channel.getInputOutputStream();
    }
}
