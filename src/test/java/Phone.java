import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.app.Headless;

/** Runs CalcMini in MicroEmulator headless, once a JVM, and presses keys on its screens. */
final class Phone
{
  /** Starts the MIDlet if it is not running and waits for its calculator screen. */
  static CalcCanvas start() throws Exception
  {
    if (CalcMini.instance == null)
      new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "CalcMini"})).start();
    for (int wait = 0; CalcMini.instance == null || CalcMini.instance.screen == null; wait++)
      pause(wait);
    return (CalcCanvas) shown(CalcMini.instance.screen);
  }

  /** Waits until the phone shows the screen: Display.setCurrent takes effect a little later. */
  static Displayable shown(Object screen) throws Exception
  {
    // Compared by identity: the very screen object must be current.
    for (int wait = 0; CalcMini.instance.display.getCurrent() != screen; wait++)
      pause(wait);
    return (Displayable) screen;
  }

  static void press(CalcCanvas screen, int... keyCodes) throws Exception
  {
    onEventThread(() -> {
      for (int keyCode : keyCodes)
      {
        // All keys go in one event-thread task, each pressed and released before the next.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
      }
    });
  }

  /** A long press: keyRepeated comes after keyPressed, as the phone sends a held key. */
  static void longPress(CalcCanvas screen, int keyCode) throws Exception
  {
    onEventThread(() -> {
      screen.keyPressed(keyCode);
      screen.keyRepeated(keyCode);
      screen.keyReleased(keyCode);
    });
  }

  /** Key handlers and paint share the canvas's fields: keys go in on the phone's event thread. */
  private static void onEventThread(Runnable keys) throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(CalcMini.instance).callSerially(() -> {
      try
      {
        keys.run();
      }
      finally
      {
        // Counted down even when a handler throws, so the test does not sit out the full 10 s.
        done.countDown();
      }
    });
    if (!done.await(10, TimeUnit.SECONDS))
      throw new AssertionError("the phone did not handle the keys in 10 s");
  }

  /** A private field of the canvas or text screen, read as the screen shows it. */
  static Object field(Object owner, Class<?> declaringClass, String name) throws Exception
  {
    Field field = declaringClass.getDeclaredField(name);
    // Needed because the fields read are private.
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void pause(int wait) throws InterruptedException
  {
    // 200 waits of 50 ms each come to 10 s.
    if (wait > 200)
      throw new AssertionError("the phone did not get there in 10 s");
    Thread.sleep(50);
  }
}
