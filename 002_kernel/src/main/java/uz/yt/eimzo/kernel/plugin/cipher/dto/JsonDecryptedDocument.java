package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of decrypt_document: the data and the view of the sender's certificate as
 * ModelViewConverter gives it (serialized by Gson by its run-time type).
 */
public class JsonDecryptedDocument extends JsonSuccessfulResponse {
    private final String data_64;
    private final Object sender;

    public JsonDecryptedDocument(String data_64, Object sender) {
        this.data_64 = data_64;
        this.sender = sender;
    }

    public String getData() {
        return data_64;
    }

    public Object getSender() {
        return sender;
    }
}
