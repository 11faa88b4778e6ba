/*
 * Passes SubID, Hash and UserName in a temporary JAD and checks that they are stored as
 * credentials, with no phonelogin request. Other tests reuse jad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SignInPropertiesTest {

    @Test
    public void credentialPropertiesAreStoredAndSkipTheSignIn() throws Exception {
        StandIn.start();
        Host.start("WRAPPER", "--propertiesjad", jad("SubID: 777\nHash: beef\nUserName: Zed\n"));
        AdSession.atStartPage();
        assertEquals("777, beef", Host.record("hovrauth", 1));
        assertEquals("Zed", Host.record("hovruser", 1));
        assertNull("no sign-in request", StandIn.printedLine("phonelogin"));
    }

    static String jad(String properties) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // MIDlet-1 names WRAPPER as the class to start, and the given properties follow the
            // header lines.
            out.write("MIDlet-1: Egg Catcher, , WRAPPER\nMIDlet-Name: Egg Catcher\nMIDlet-Vendor: Sample Games\n"
                    + "MIDlet-Version: 1.0.0\n" + properties);
        }
        return jad.getPath();
    }
}
