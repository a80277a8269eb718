// Stand-in for the maker's PKI library (uz.yt.cams.us.common): message digests of the stand-in provider. The
// code only constructs it (CryptoAuthPlugin's functions are deprecated), so it holds the provider and no more.
package uz.yt.cams.us.common.pki;

import java.security.Provider;

public class MessageDigester {
    private final Provider provider;

    public MessageDigester(Provider provider) {
        this.provider = provider;
    }
}
