// Stand-in for the maker's PKI library (uz.yt.cams.us.common): the call context passed to verifiers and
// trusted-certificate providers. It carries nothing here.
package uz.yt.cams.us.common.context;

public class Context {
    public Context() {
    }
}
