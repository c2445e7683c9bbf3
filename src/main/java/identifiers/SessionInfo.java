package identifiers;

import java.util.Map;

/**
 * The session that MetaBuilder describes: its id and the device details the diagnostics carry.
 */
public class SessionInfo {
    public static String uuid;
    public static Map<String, String> details;
}
