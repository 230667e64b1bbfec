package netscape.security;

/**
 * Stands in for the browser's privilege manager, which asked the user to let a signed applet
 * open sockets. Outside the browser there is nothing to ask, so every request is granted.
 */
public class PrivilegeManager {
    public static void enablePrivilege(String target) {
    }
}
