import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The calculator's jobs, pressed on CalcMini's own screens in MicroEmulator headless. */
public class CalcMiniTest
{
  private CalcCanvas screen;

  @Before
  public void startAndClear() throws Exception
  {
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
    assertSame(CalcMini.instance.screen, screen);
    assertEquals(Boolean.FALSE, Phone.field(screen, CalcCanvas.class, "menuVisible"));
  }

  @Test
  public void calculatesWithPrecedence() throws Exception
  {
    Phone.press(screen, 49, 50, -1, 51, -4, 52, -7); // 12+3×4, «Вычислить»
    assertEquals("12+3×4", input());
    assertEquals("24.0", result());
  }

  @Test
  public void showsAnErrorForATrailingOperator() throws Exception
  {
    Phone.press(screen, 49, -1, -7); // 1+, «Вычислить»
    assertEquals("Ошибка", result());
  }
}
