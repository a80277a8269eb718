package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of encrypt_document: the document and the sender's and recipient's certificate serial
 * numbers (lowercase hex).
 */
public class JsonEncryptedDocument extends JsonSuccessfulResponse {
    private final String encrypted_64;
    private final String sender_serial_number;
    private final String recipient_serial_number;

    public JsonEncryptedDocument(String encrypted_64, String sender_serial_number, String recipient_serial_number) {
        this.encrypted_64 = encrypted_64;
        this.sender_serial_number = sender_serial_number;
        this.recipient_serial_number = recipient_serial_number;
    }
}
