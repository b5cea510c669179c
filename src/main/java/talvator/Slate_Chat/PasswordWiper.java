/*
 * Overwrites a password char array in place so it no longer holds the secret once the caller is
 * done.
 */
package talvator.Slate_Chat;

import java.util.Arrays;

public class PasswordWiper {

    /** Zeroes every char of the secret. A null secret (no password given) is allowed. */
    public static void wipe(char[] secret) {
        if (secret != null) {
            Arrays.fill(secret, '\0');
        }
    }
}
