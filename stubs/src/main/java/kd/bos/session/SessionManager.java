/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): session tokens.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    public static String getCSRFTokenValue(String sessionId) {
        return UUID.nameUUIDFromBytes(String.valueOf(sessionId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
