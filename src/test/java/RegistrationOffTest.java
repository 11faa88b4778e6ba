/*
 * With Registration false in the JAD, the start page opens without a hovrauth record or a
 * phonelogin request.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RegistrationOffTest {

    @Test
    public void registrationFalseOpensTheStartPageWithNoCredentials() throws Exception {
        StandIn.start();
        Host.start("WRAPPER", "--propertiesjad", SignInPropertiesTest.jad("Registration: false\n"));
        AdSession.atStartPage();
        assertNull(Host.record("hovrauth", 1));
        assertNull("no sign-in request", StandIn.printedLine("phonelogin"));
    }
}
