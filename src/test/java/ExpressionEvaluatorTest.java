/*
 * Checks the evaluator by setting its expression field and calling evaluate, which returns a
 * result string: a number such as "14.0", "Ошибка" for refused input, or "" for empty input. The
 * memory fields are set directly and stand in wherever "ans" or "ANS" appears.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The evaluator's rules, as «Вычислить» hands it the input and its two memories. */
public class ExpressionEvaluatorTest
{
  /**
   * JUnit builds a new test object per test method, so each test gets a fresh evaluator; within
   * one test, memories persist across calls.
   */
  private final ExpressionEvaluator engine = new ExpressionEvaluator();

  private String evaluate(String expression)
  {
    engine.expression = expression;
    return engine.evaluate();
  }

  @Test
  public void precedenceAndParentheses()
  {
    assertEquals("14.0", evaluate("2+3×4"));
    assertEquals("20.0", evaluate("(2+3)×4"));
    assertEquals("2.5", evaluate("10÷(2×2)"));
    assertEquals("0.5", evaluate("1.25-0.75"));
  }

  @Test
  public void squareRoots()
  {
    assertEquals("5.0", evaluate("√16+1"));
    assertEquals("3.0", evaluate("√(4+5)"));
  }

  @Test
  public void negativeNumbersKeepTheirSign()
  {
    assertEquals("-7.0", evaluate("-7"));
    assertEquals("-4.0", evaluate("(0-4)"));
    assertEquals("-5.0", evaluate("-(2+3)"));
    assertEquals("-6.0", evaluate("3×(-2)"));
    assertEquals("8.0", evaluate("5-(-3)"));
    assertEquals("-8.0", evaluate("√4×(0-4)"));
  }

  @Test
  public void refusedExpressions()
  {
    // "5÷0+1" shows a division by zero is refused even with terms after it.
    String[] refused = {"1+", "×2", "(1+2", "1)+(2", "1.2.3", "1+×2", "2(3)", "√", "5÷0", "5÷0+1", "5÷(2-2)", "√(0-4)"};
    for (String expression : refused)
      assertEquals(expression, "Ошибка", evaluate(expression));
    assertEquals("", evaluate(""));
  }

  @Test
  public void memoriesStandInForTheirValues()
  {
    // memoryA is what "ans" reads and memoryB what "ANS" reads: 2×26 gives 52.0, 10-(-4) gives
    // 14.0.
    engine.memoryA = "26.0";
    engine.memoryB = "-4.0";
    assertEquals("52.0", evaluate("2×ans"));
    assertEquals("14.0", evaluate("10-ANS"));
    assertEquals("-8.0", evaluate("ANS+ANS"));
    assertEquals("-4.0", evaluate("ANS"));
    assertEquals("-7.0", evaluate("1+2×ANS"));
    // A memory name touching a digit with no operator between is refused, as "2(3)" is.
    assertEquals("Ошибка", evaluate("5ans"));
    assertEquals("Ошибка", evaluate("ans5"));
    // With ans at 0.0, "5÷ans" is a division by zero.
    engine.memoryA = "0.0";
    assertEquals("Ошибка", evaluate("5÷ans"));
  }

  @Test
  public void rootOfANegativeTermFurtherAlong()
  {
    assertEquals("Ошибка", evaluate("1+2+3+4+5+(1+√(0-4))"));
  }
}
