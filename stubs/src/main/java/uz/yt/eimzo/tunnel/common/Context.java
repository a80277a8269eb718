// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common;

/** Per-handshake context handed to the callbacks (carries nothing in the stand-in). */
public class Context {
}
