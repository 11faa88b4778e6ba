/*
 * Signs a new user in through AdSession and checks the server's log line and the three records
 * kept: subid and hash, user name, and game id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest {

    @Test
    public void aNewUserIsSignedInAndContinueOpensTheStartPage() throws Exception {
        AdForm startPage = AdSession.signIn();
        StandIn.waitForLine("signed in: subid 100001 as Player1 for game 18920070717220005");
        // Only the subid is fixed; the hash after it is not checked.
        assertTrue(Host.record("hovrauth", 1).startsWith("100001, "));
        assertEquals("Player1", Host.record("hovruser", 1));
        assertEquals("18920070717220005", Host.record("hovrgameid", 1));
        assertNotNull(Host.command(startPage, "Start Game"));
    }
}
