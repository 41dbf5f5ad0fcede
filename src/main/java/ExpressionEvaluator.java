/**
 * Evaluates the calculator text in expression and returns the result as Double text or errorText;
 * it handles ×, ÷, +, -, √, parentheses and two three-character memory tokens. evaluate validates
 * the text, splices memoryA or memoryB over each token starting with 'a' or 'A', then validates
 * again. It then reduces the innermost parenthesised group, or the whole string, with
 * evaluateOperators and writes it back with applyResult. Cursors such as pos, opIndex, start, end
 * and term are shared fields, so each helper works on what its caller left there.
 */
public final class ExpressionEvaluator
{
  private int counter;
  private int pos;
  private int opIndex;
  private int length;
  
  /**
   * Span in expression of the group being reduced: start is its '(' or 0, end is one past its ')'
   * or the length; applyResult replaces exactly this span.
   */
  private int start;
  private int end;
  private int opStart;
  private int opEnd;
  
  private int parenCount;
  
  private String term;
  protected String expression;
  
  // сообщение при неправильном вычислении
  private String errorText="Ошибка";
  
  protected String memoryA="0.0";
  protected String memoryB="0.0";

  protected ExpressionEvaluator()
  {
  }

  /**
   * Returns "" for empty input, errorText on a failed check, otherwise the reduced text. Example:
   * "2×(1-4)" reduces "1-4" to "-3.0", applyResult turns "2×-3.0" into "-2×3.0", and the final
   * pass yields "-6.0".
   */
  protected final String evaluate()
  {
    length=expression.length();
    
    if (length == 0) // пустое выражение
      return "";

    if (!validateExpression()) // правила для ans и ANS проверяются до подстановки значений
      return errorText;

    // The loop bound is re-read each pass because a substitution changes the length; each token is
    // cut out as three characters via substring(pos+3).
    if (length > 2)
    {
      for (pos=0; pos < expression.length()-2; pos++)
      {
        if (expression.charAt(pos) == 'a') // a или A - код переменной
        {
          expression=expression.substring(0, pos)+memoryA+expression.substring(pos+3);
          
          // With a negative value after some character, flipSign folds the value's '-' into it;
          // memoryA "-3.0" after "2+" gives "2+-3.0" and then "2-3.0".
          if ((memoryA.charAt(0) == '-') & (pos > 0)) // обработка минуса у переменной a
          {
            flipSign();
          }
        }
        else if (expression.charAt(pos) == 'A') // обработка "plus-minus" при подстановке переменной
        {
          expression=expression.substring(0, pos)+memoryB+expression.substring(pos+3);
          
          if ((memoryB.charAt(0) == '-') & (pos > 0))
          {
            flipSign();
          }
        }
      }
    }
    
    // Runs on the substituted text; a negative value after '√' is left alone by flipSign and
    // rejected here as '√' followed by '-'.
    if (!validateExpression()) // если выражение не соответствует правилам - отправка ошибки
      return errorText;
    
    parenCount=0; // расчитываем количество скобок
    
    for (counter=0; counter < expression.length(); counter++)
    {
      if (expression.charAt(counter) == '(')
        parenCount++;
    }
    
    // One pass per '(' plus a final one over the flat remainder; the last '(' and the first ')'
    // after it bound a group with no inner parentheses. In "2×(3+4)", start is 2, term is "3+4"
    // and end is 2+3+2 = 7.
    for (counter=0; counter <= parenCount; counter++)
    {
      opIndex=expression.lastIndexOf('(');

      if (opIndex != -1)
      {
        start=opIndex;
        term=expression.substring(opIndex+1);
        opIndex=term.indexOf(')');
        term=term.substring(0, opIndex);
        end=start+opIndex+2;
      }
      else
      {
        term=expression; // простое выражение в строке без скобок
        start=0;
        end=expression.length();
      }

      // в части нет операторов - это просто число
      if ((term.indexOf('+') == -1) & (term.indexOf('-', 1) == -1) & (term.indexOf('×') == -1) & (term.indexOf('÷') == -1) & (term.indexOf('√') == -1))
      {
        term=String.valueOf(Double.parseDouble(term)); // форматирование полученной "double" переменной
        applyResult(); // и простой минус: applyResult сохраняет знак числа
        
        if (counter == parenCount) // возврат действительных данных в случае завершения обработки выражения в скобках
          return expression;
      }
      else
      {
        if (!checkTerm()) // если выражение не соответствует правилам - отправка ошибки
          return errorText;
          
        evaluateOperators(); /* работа с операторами */
      }
    }

    return expression;
  }

  /**
   * Rejects a group that divides by a literal "0.0", whether followed by an operator or at its
   * end, or that contains "√-". These shapes arise once earlier groups are replaced by Double
   * text, so "6÷(2-2)" fails here as "6÷0.0".
   */
  private boolean checkTerm()
  {
    length=term.length();
    
    if (length > 4)
    {
      for (pos=0; pos < length-5; pos++)
      {
        if ((term.substring(pos, pos+4).equals("÷0.0")) & ((term.charAt(pos+4) == '+') | (term.charAt(pos+4) == '-') | (term.charAt(pos+4) == '×') | (term.charAt(pos+4) == '÷')))
          return false;
      }
    }
    
    if (length > 3)
    {
      if (term.substring(length-4, length).equals("÷0.0"))
        return false;
    }
    
    if (length > 2)
    {
      for (pos=0; pos < length-1; pos++)
      {
        if (term.substring(pos, pos+2).equals("√-"))
          return false;
      }
    }
    
    return true;
  }

  /**
   * Reduces term with roots right to left, then × and ÷, then + and -, each left to right. Because
   * findOperands starts a left operand at a '-', "2-3×4" multiplies "-3" by "4" into "2-12.0" and
   * then yields "-10.0".
   */
  private void evaluateOperators()
  {
    pos=term.length()-1;

    // считаем корень
    while (pos >= 0)
    {
      if (term.charAt(pos) == '√')
      {
        // A root's operand ends at the next operator, except that a '-' right after '√' belongs to
        // it; working right to left makes "√√16" take the inner root first.
        for (opIndex=pos+1; opIndex < term.length(); opIndex++)
        {
          if ((term.charAt(opIndex) == '+') | ((opIndex > pos+1) & (term.charAt(opIndex) == '-')) | (term.charAt(opIndex) == '×') | (term.charAt(opIndex) == '÷'))
          {
            opEnd=opIndex;
            
            break;
          }
          else if (opIndex == term.length()-1)
          {
            opEnd=term.length();
          }
        }
        
        opStart=pos;
        term=term.substring(0, opStart)+String.valueOf(Math.sqrt(Double.parseDouble(term.substring(pos+1, opEnd))))+term.substring(opEnd);
        pos=opStart;
      }

      pos--;
    }

    // умножение и деление
    for (pos=1; pos < term.length(); pos++)
    {
      if (term.charAt(pos) == '×')
      {
        findOperands();

        term=term.substring(0, opStart)+String.valueOf(Double.parseDouble(term.substring(opStart, pos))*Double.parseDouble(term.substring(pos+1, opEnd)))+term.substring(opEnd);
        pos=opStart;
      }
      else if (term.charAt(pos) == '÷')
      {
        findOperands();

        term=term.substring(0, opStart)+String.valueOf(Double.parseDouble(term.substring(opStart, pos))/Double.parseDouble(term.substring(pos+1, opEnd)))+term.substring(opEnd);
        pos=opStart;
      }
    }
    
    // plus/minus
    for (pos=1; pos < term.length(); pos++)
    {
      if (term.charAt(pos) == '+')
      {
        findOperands();

        term=term.substring(0, opStart)+String.valueOf(Double.parseDouble(term.substring(opStart, pos))+Double.parseDouble(term.substring(pos+1, opEnd)))+term.substring(opEnd);
        pos=opStart;
      }
      else if ((term.charAt(pos) == '-') & (term.charAt(pos-1) != 'E')) // минус, но не знак порядка после E
      {
        findOperands();

        term=term.substring(0, opStart)+String.valueOf(Double.parseDouble(term.substring(opStart, pos))-Double.parseDouble(term.substring(pos+1, opEnd)))+term.substring(opEnd);
        
        if ((term.equals("-0.0")) & (start == 0) & (end == expression.length()))
        {
          expression=term.substring(1);
          
          return;
        }
        
        pos=opStart;
      }
    }
    
    applyResult();
  }

  /**
   * Sets opStart and opEnd around the operator at pos. The left scan stops after '+', '×' or '÷'
   * but includes a '-' so the operand keeps its sign; the right scan stops at the next operator.
   * On both sides a '-' right after 'E' counts as part of an exponent such as "1.0E-5".
   */
  private void findOperands()
  {
    for (opIndex=pos-1; opIndex >= 0; opIndex--)
    {
      if ((term.charAt(opIndex) == '+') | (term.charAt(opIndex) == '×') | (term.charAt(opIndex) == '÷'))
      {
        opStart=opIndex+1;
        
        break;
      }
      else if (((opIndex > 0) && ((term.charAt(opIndex) == '-') & (term.charAt(opIndex-1) != 'E'))) | ((opIndex == 0) & (term.charAt(opIndex) == '-')))
      {
        opStart=opIndex;
        
        break;
      }
      else if (opIndex == 0)
      {
        opStart=0;
      }
    }
    
    for (opIndex=pos+1; opIndex < term.length(); opIndex++)
    {
      if ((term.charAt(opIndex) == '+') | (term.charAt(opIndex) == '-') & (term.charAt(opIndex-1) != 'E') | (term.charAt(opIndex) == '×') | (term.charAt(opIndex) == '÷'))
      {
        opEnd=opIndex;
        
        return;
      }
    }
    
    opEnd=term.length();
  }

  /**
   * Splices term over start..end; if the value then begins with '-' and start is above 0, the
   * minus moves left, with pos counting ')' against '(' to skip whole groups. At depth 0 a '+'
   * becomes '-', a binary '-' becomes '+', and a unary '-' is dropped. Failing those, the minus
   * goes after '(' or a '√' directly before the value, else to the front. Example: "3-(2-5)" gives
   * "3--3.0", then "3+3.0".
   */
  private void applyResult()
  {
    expression=expression.substring(0, start)+term+expression.substring(end); // обратно подставляем результат в выражение без скобок
    
    if ((start > 0) & (expression.charAt(start) == '-')) // отрицательный результат: переносим минус на знак перед ним
    {
      pos=0;
      for (opIndex=start-1; opIndex >= 0; opIndex--)
      {
        if (expression.charAt(opIndex) == ')')
        {
          pos++;
        }
        else if (( expression.charAt(opIndex) == '+' ) & ( pos == 0 ))
        {
          expression=expression.substring(0, opIndex)+"-"+expression.substring(opIndex+1, start)+expression.substring(start+1);

          return;
        }
        else if (( expression.charAt(opIndex) == '-' ) & ( pos == 0 ))
        {
          if (opIndex == 0)
          {
            expression=expression.substring(1, start)+expression.substring(start+1);
            
            return;
          }
          else if ((opIndex > 0) & ((expression.charAt(opIndex-1) == '(') | (expression.charAt(opIndex-1) == '√')))
          {
            expression=expression.substring(0, opIndex)+expression.substring(opIndex+1, start)+expression.substring(start+1);
            
            return;
          }
          else
          {
            expression=expression.substring(0, opIndex)+"+"+expression.substring(opIndex+1, start)+expression.substring(start+1);
            
            return;
          }
        }
        else if (( expression.charAt(opIndex) == '(' ) | ( expression.charAt(opIndex) == '√' ))
        {
          if (( pos == 0 ) & (( expression.charAt(opIndex) == '(' ) | ( opIndex == start-1 ))) // корень берет минус, только если стоит прямо перед числом
          {
            expression=expression.substring(0, opIndex+1)+"-"+expression.substring(opIndex+1, start)+expression.substring(start+1);
  
            return;
          }
          else if (( pos > 0 ) & ( expression.charAt(opIndex) == '(' ))
          {
            pos--;
          }
        }
      }
    
      // Nothing absorbed the minus, so it moves to the front: "2×-3.0" becomes "-2×3.0".
      expression="-"+expression.substring(0, start)+expression.substring(start+1);
    }
  }

  private boolean validateExpression()
  {
    length=expression.length();
    
    // проверка на недопустимые знаки в начале и в конце выражения
    if ((expression.charAt(0) == '+') | ((length == 1) && (expression.charAt(0) == '-')) | (expression.charAt(0) == '×') | (expression.charAt(0) == '÷') | (expression.charAt(0) == ')') | (expression.charAt(0) == '.') | (expression.charAt(length-1) == '+') | (expression.charAt(length-1) == '-') | (expression.charAt(length-1) == '×') | (expression.charAt(length-1) == '÷') | (expression.charAt(length-1) == '(') | (expression.charAt(length-1) == '.') | (expression.charAt(length-1) == '√'))
      return false;
    
    // проверка на количество скобок
    opIndex=0;
    // opIndex counts '(' and counter ')'; a '(' after more ')' than '(' rejects ")(", and unequal
    // totals fail below.
    counter=0;
    for (pos=0; pos < length; pos++)
    {
      if (expression.charAt(pos) == ')')
      {
        counter++;
      }
      else if (expression.charAt(pos) == '(')
      {
        if (counter > opIndex)
          return false;
        
        opIndex++;
      }
    }
    if (opIndex != counter)
      return false;
    
    // не больше одной десятичной точки в каждом числе
    opIndex=0;
    // opIndex now counts '.' since the last +, -, × or ÷, so "1.2.3" fails and "1.2+3.4" passes.
    for (pos=0; pos < length; pos++)
    {
      if (expression.charAt(pos) == '.')
      {
        opIndex++;
      }
      else if ((expression.charAt(pos) == '+') | (expression.charAt(pos) == '-') | (expression.charAt(pos) == '×') | (expression.charAt(pos) == '÷'))
      {
        if (opIndex > 1)
          return false;
        
        opIndex=0;
      }
    }
    if (opIndex > 1)
      return false;
    
    // проверка на недопустимые сочетания символов
    if (length > 1)
    {
      // An operator, '.' or '√' may not precede an operator, '.' or ')'. A '(' may not precede
      // '+', '×', '÷', '.' or ')', which keeps "(-" legal. A ')', 's' or 'S' must precede an
      // operator or ')'. A '(', '√', 'a' or 'A' past the first position must follow an operator,
      // '(' or '√'.
      for (pos=0; pos < length-1; pos++)
      {
        if ((((expression.charAt(pos) == '+') | (expression.charAt(pos) == '-') | (expression.charAt(pos) == '×') | (expression.charAt(pos) == '÷') | (expression.charAt(pos) == '.') | (expression.charAt(pos) == '√')) & ((expression.charAt(pos+1) == '+') | (expression.charAt(pos+1) == '-') | (expression.charAt(pos+1) == '×') | (expression.charAt(pos+1) == '÷') | (expression.charAt(pos+1) == '.') | (expression.charAt(pos+1) == ')'))
          | ((expression.charAt(pos) == '(') & ((expression.charAt(pos+1) == '+') | (expression.charAt(pos+1) == '×') | (expression.charAt(pos+1) == '÷') | (expression.charAt(pos+1) == '.') | (expression.charAt(pos+1) == ')')))
          | (((expression.charAt(pos) == ')') | (expression.charAt(pos) == 's') | (expression.charAt(pos) == 'S')) & (expression.charAt(pos+1) != '+') & (expression.charAt(pos+1) != '-') & (expression.charAt(pos+1) != '×') & (expression.charAt(pos+1) != '÷') & (expression.charAt(pos+1) != ')'))
          | ((pos > 0) && (((expression.charAt(pos) == '(') | (expression.charAt(pos) == '√') | (expression.charAt(pos) == 'a') | (expression.charAt(pos) == 'A')) & (expression.charAt(pos-1) != '+') & (expression.charAt(pos-1) != '-') & (expression.charAt(pos-1) != '×') & (expression.charAt(pos-1) != '÷') & (expression.charAt(pos-1) != '(') & (expression.charAt(pos-1) != '√')))))
        {
          return false;
        }
      }
    }
    
    // проверка на деление на ноль в конце выражения
    if (length > 2)
    {
      if (expression.substring(length-2, length).equals("÷0"))
        return false;
    }
    
    // проверка на нулевой делитель
    if (length > 4)
    {
      // A "÷0" is refused only when an operator follows, so "6÷0.5" passes and "6÷0+1" fails.
      for (pos=0; pos < length-2; pos++)
      {
        if ((expression.substring(pos, pos+2).equals("÷0")) & ((expression.charAt(pos+2) == '+') | (expression.charAt(pos+2) == '-') | (expression.charAt(pos+2) == '×') | (expression.charAt(pos+2) == '÷')))
          return false;
      }
      
      // деление на память
      for (pos=0; pos < length-3; pos++)
      {
        // Division straight by a memory token fails when that memory is "0" or "0.0".
        if ((expression.charAt(pos) == '÷') & (((expression.charAt(pos+1) == 'a') & (memoryA.equals("0") | memoryA.equals("0.0"))) | (expression.charAt(pos+1) == 'A') & (memoryB.equals("0") | memoryB.equals("0.0"))))
          return false;
      }
    }

    return true;
  }

  /**
   * Folds the leading '-' of the value substituted at pos into the character before it: "2+-3.0"
   * becomes "2-3.0" and "2--3.0" becomes "2+3.0". After × or ÷ it calls applyResult on an empty
   * span at pos, which moves the minus left as for a negative group and overwrites pos; after '('
   * or '√' nothing changes.
   */
  private void flipSign()
  {
    if (expression.charAt(pos-1) == '+') // plus
    {
      expression=expression.substring(0, pos-1)+"-"+expression.substring(pos+1);
    }
    else if (expression.charAt(pos-1) == '-') // minus
    {
      expression=expression.substring(0, pos-1)+"+"+expression.substring(pos+1);
    }
    else if ((expression.charAt(pos-1) == '×') | (expression.charAt(pos-1) == '÷')) // умножение и деление: минус переносим влево, как у отрицательного результата
    {
      start=pos;
      end=pos;
      term="";
      applyResult();
    }
  }
}
