import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class StartTest {

    @Test
    public void wrapperStartsTheAdSessionAndShowsTheConnectionAlertWithoutNetwork() throws Exception {
        Host.start("WRAPPER");
        Host.waitFor("the first screen", () -> Host.current() instanceof Alert);
        assertEquals("Info", ((Alert) Host.current()).getTitle());
    }
}
