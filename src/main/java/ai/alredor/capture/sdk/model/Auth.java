package ai.alredor.capture.sdk.model;

/**
 * The server's answer to an upload request: where to upload a file and the id it will carry.
 */
public class Auth {
    public String fileName;
    public String uploadURL;
    public String attachmentId;
}
