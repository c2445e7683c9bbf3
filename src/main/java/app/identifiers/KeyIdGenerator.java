/*
 * Generates random UUID strings and keeps the latest attachment and diagnostic ids in static
 * fields, which each matching call overwrites. Log and unknown types get an id that is not stored.
 */
package app.identifiers;

import java.util.UUID;

public class KeyIdGenerator {

    public static String attachmentId;
    public static String diagnosticId;
    public static String generateId(String type){
        if(type.equals("attachment")){
            attachmentId = UUID.randomUUID().toString();
            return attachmentId;
        }else if (type.equals("log")) {
            return UUID.randomUUID().toString();
        }else if (type.equals("diagnostic")) {
            diagnosticId = UUID.randomUUID().toString();
            return diagnosticId;
        }
        return UUID.randomUUID().toString();
    }
}
