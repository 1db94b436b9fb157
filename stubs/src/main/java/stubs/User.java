// Stand-in for the phone's user in front of the sign-in and share screens of the Tencent Weibo,
// Sina Weibo and WeChat stand-ins. By default the user does not approve (the client is not
// installed, or the dialog is cancelled); only a test's own call or the start runner's "approve"
// line sets approves, and from then on the stand-ins hand out tokens and the calls succeed.
package stubs;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class User {
    public static volatile boolean approves;

    private static final Set<String> tokens = new HashSet<String>();

    /** A new access token, as a sign-in the user approved hands out. */
    public static synchronized String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** Whether the token came from an approved sign-in. */
    public static synchronized boolean signedIn(String token) {
        return tokens.contains(token);
    }
}
