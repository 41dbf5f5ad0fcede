import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** «Выход» ends the MIDlet; surefire runs each test class in a JVM of its own, so this one ends no other. */
public class ExitTest
{
  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    CalcCanvas screen = Phone.start();
    // Kept before exiting so the test can look at this MIDlet afterwards.
    CalcMini midlet = CalcMini.instance;
    Phone.press(screen, -6, -1, -5); // «Меню», up to «Выход», select
    assertNull(midlet.screen);
    // The emulator no longer reports this MIDlet as the running one.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
