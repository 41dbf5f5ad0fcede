import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The calculator's jobs, pressed on CalcMini's own screens in MicroEmulator headless. */
public class CalcMiniTest
{
  private CalcCanvas screen;

  @Before
  public void startAndClear() throws Exception
  {
    // The MIDlet runs once per JVM, so every test starts from what the one before left; clearing
    // the input gives each test an empty line.
    screen = Phone.start();
    Phone.press(screen, -6, -5); // «Меню», «Очистить»
  }

  private String input() throws Exception
  {
    return (String) Phone.field(screen, CalcCanvas.class, "inputText");
  }

  private String result() throws Exception
  {
    return (String) Phone.field(screen, CalcCanvas.class, "resultText");
  }

  @Test
  public void startsOnTheCalculatorScreen() throws Exception
  {
    assertSame(screen, CalcMini.instance.display.getCurrent());
    assertEquals(Boolean.FALSE, Phone.field(screen, CalcCanvas.class, "menuVisible"));
  }

  @Test
  public void calculatesWithPrecedence() throws Exception
  {
    Phone.press(screen, 49, 50, -1, 51, -4, 52, -7); // 12+3×4, «Вычислить»
    assertEquals("12+3×4", input());
    // Multiplication goes first: 3×4 is 12, and 12+12 is 24, not (12+3)×4 = 60.
    assertEquals("24.0", result());
  }

  @Test
  public void showsAnErrorForATrailingOperator() throws Exception
  {
    Phone.press(screen, 49, -1, -7); // 1+, «Вычислить»
    assertEquals("Ошибка", result());
  }

  @Test
  public void editsAtTheCaret() throws Exception
  {
    Phone.press(screen, 49, 50, 51, -8); // 123, Backspace
    assertEquals("12", input());
    Phone.longPress(screen, 42); // ans
    assertEquals("12ans", input());
    Phone.press(screen, -8);
    assertEquals("12", input());
    Phone.longPress(screen, -5); // caret mode
    Phone.press(screen, -3, 57); // caret left, 9
    assertEquals("192", input());
    // With the caret back at the end, Backspace takes the last 2 of "192", not the 9 just typed.
    Phone.longPress(screen, -5); // caret mode off: the caret is at the end again
    Phone.press(screen, -8);
    assertEquals("19", input());
  }

  @Test
  public void keepsResultsInMemory() throws Exception
  {
    Phone.press(screen, 50, -4, 51, -7, -6, -5); // 2×3, «Вычислить», clear
    Phone.longPress(screen, 42);
    Phone.press(screen, -1, 49, -7); // ans+1
    // 2×3 made ans 6, so ans+1 is 7.
    assertEquals("7.0", result());
    Phone.press(screen, -6, -2, -5); // «Запомнить»
    // Selecting «Очистить», 1 and «Вычислить» sets ans to 1 while ANS keeps the stored 7, so
    // ANS×ans is 7×1 = 7.0.
    Phone.press(screen, -6, -5, 49, -7, -6, -5); // a new result replaces ans
    Phone.longPress(screen, 35);
    Phone.press(screen, -4); // ANS×
    Phone.longPress(screen, 42);
    Phone.press(screen, -7); // ANS×ans
    assertEquals("ANS×ans", input());
    assertEquals("7.0", result());
  }

  @Test
  public void menuMovesClearsAndCloses() throws Exception
  {
    Phone.press(screen, 49, 50, -6);
    // Each pair is a key and the menu index it should leave. The expected numbers keep the index
    // within 1 to 5. Up from 1 wraps to 5 and down from 5 wraps to 1. Right and left jump to 5 and
    // 1.
    int[][] moves = {{-2, 2}, {-1, 1}, {-1, 5}, {-2, 1}, {-4, 5}, {-3, 1}};
    for (int[] move : moves)
    {
      Phone.press(screen, move[0]);
      assertEquals(move[1], Phone.field(screen, CalcCanvas.class, "menuIndex"));
    }
    Phone.press(screen, -7); // «Выбор» on «Очистить»
    assertEquals("", input());
    assertEquals(Boolean.FALSE, Phone.field(screen, CalcCanvas.class, "menuVisible"));
    Phone.press(screen, -6, -6); // «Меню», «Назад»
    assertEquals(Boolean.FALSE, Phone.field(screen, CalcCanvas.class, "menuVisible"));
  }

  /** Opens a menu item's text screen and checks the text it read from its resource. */
  private TextScreen openText(int[] menuKeys, String title, String resource) throws Exception
  {
    Phone.press(screen, menuKeys);
    TextScreen textScreen = (TextScreen) Phone.shown(Phone.field(screen, CalcCanvas.class, "docScreen"));
    assertEquals(title, textScreen.getTitle());
    byte[] bytes = Files.readAllBytes(Paths.get("src/main/resources/res", resource));
    // The pager must hold the whole resource decoded as windows-1251, nothing trimmed or
    // re-encoded.
    assertEquals(new String(bytes, "windows-1251"), ((TextPager) Phone.field(textScreen, TextScreen.class, "pager")).text);
    return textScreen;
  }

  private void backToTheCalculator(TextScreen textScreen) throws Exception
  {
    Phone.press(textScreen, -6); // «Назад»
    // The canvas must be shown again before keys go to it.
    Phone.shown(screen);
    textScreen.paint(Image.createImage(1, 1).getGraphics()); // as the key's release repaints it
    Phone.press(screen, -6); // the menu is still open: close it
  }

  /** Presses the keys on a text screen and returns its scroll position after each. */
  private static int[] scroll(TextScreen textScreen, TextPager pager, int... keys) throws Exception
  {
    int[] positions = new int[keys.length];
    for (int step = 0; step < keys.length; step++)
    {
      Phone.press(textScreen, keys[step]);
      positions[step] = (Integer) Phone.field(pager, TextPager.class, "scrollPos");
    }
    return positions;
  }

  @Test
  public void helpOpensAndScrolls() throws Exception
  {
    TextScreen help = openText(new int[] {-6, -2, -2, -5}, "Помощь", "Help.cm");
    TextPager pager = (TextPager) Phone.field(help, TextScreen.class, "pager");
    int[] positions = scroll(help, pager, -2, -4, -3, -1); // down a line, right a page, left a page, up a line
    // Left a page undoes right a page, and up a line undoes down a line, so the steps come back to
    // positions[0] and then 0.
    assertTrue(positions[0] > 0 && positions[1] > positions[0]);
    assertEquals(positions[0], positions[2]);
    assertEquals(0, positions[3]);
    char[] word = new char[2000];
    Arrays.fill(word, 'x');
    pager.text = new String(word); // a word wider than a line: no space to wrap at
    // The pager keeps the length apart from the text, so both change together.
    pager.textLength = word.length;
    positions = scroll(help, pager, -2, -2, -1); // down, down, up
    assertTrue(positions[0] > 0 && positions[1] > positions[0]);
    assertEquals(positions[0], positions[2]);
    backToTheCalculator(help);
    pager.paintText(Image.createImage(1, 1).getGraphics()); // the word drawn over several lines
  }

  @Test
  public void aboutOpens() throws Exception
  {
    backToTheCalculator(openText(new int[] {-6, -1, -1, -7}, "О программе", "About.cm"));
  }
}
