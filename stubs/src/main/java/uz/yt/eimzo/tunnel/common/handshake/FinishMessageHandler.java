// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

/**
 * Last step of the handshake, run over the encrypted channel. The server writes its message first
 * (code 0 = accepted), the client reads it and answers. A message is: code (1 byte), then the text
 * as in DataOutputStream.writeUTF.
 */
public abstract class FinishMessageHandler<T> {

    public abstract void handle(Context context, InputOutputStream ios, Agreement<T> agreement) throws Exception;

    protected Message read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte code = din.readByte();
        String message = din.readUTF();
        return new Message(code, message);
    }

    protected void write(OutputStream out, byte code, String message) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeByte(code);
        dout.writeUTF(message);
        dout.flush();
    }

    public static class Message {
        private final byte code;
        private final String message;

        public Message(byte code, String message) {
            this.code = code;
            this.message = message;
        }

        public byte getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
