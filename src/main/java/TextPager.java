/*
 * Draws word-wrapped text between top and bottom starting at character index scrollPos, and moves
 * that index by a line or a page. Callers set text, textLength, font, lineHeight, x, width, top
 * and bottom before painting. paintText, scrollUp and scrollDown wrap alike: a line ends at '\n',
 * or once wider than width at its last space, or mid-word without one. paintText sets lineStart to
 * textLength after drawing the end, which stops scrollDown.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
  private int scrollPos=0;
  private int lineStart;
  private int lineY;
  private int charPos;
  private int lineEnd;
  
  protected int x;
  protected int width;
  protected int top;
  protected int bottom;
  protected int lineHeight;
  protected int textLength;
  
  protected Font font;
  
  protected String text;

  protected TextPager()
  {
  }

  protected final void paintText(Graphics g)
  {
    g.setFont(font);
    lineY=top;
    lineStart=scrollPos;

    // "главная процедура" для разбиения текста
    for (charPos=scrollPos; charPos < textLength; charPos++)
    {
      if (text.charAt(charPos) == '\n')
      {
        g.drawSubstring(text, lineStart, charPos-lineStart, x, lineY, Graphics.LEFT | Graphics.TOP); // рисуем строку до перевода строки
        lineY+=lineHeight;
        
        if (lineY+lineHeight >= bottom)
        {
          lineEnd=charPos-1;
          
          break; // выходим, если вся поверхность холста исчерпана
        }

        lineStart=charPos+1;
      }
      else if (font.substringWidth(text, lineStart, charPos-lineStart) > width)
      {
        // Back up from the overflowing position to the last space; the next line starts at
        // lineEnd+1, skipping that space.
        lineEnd=charPos-1;

        while (lineEnd > lineStart)
        {
          if (text.charAt(lineEnd) == ' ')
            break;
          
          lineEnd--;
        }
        
        if (lineEnd == lineStart)
          lineEnd=charPos;

        g.drawSubstring(text, lineStart, lineEnd-lineStart, x, lineY, Graphics.LEFT | Graphics.TOP);
        lineY+=lineHeight;
        
        if (lineY+lineHeight >= bottom)
        {
          lineEnd=charPos-1;
          
          break;
        }

        lineStart=lineEnd+1;
      }
    }

    // The loop reached the end without filling the area, so the rest is drawn and lineStart set to
    // textLength.
    if (charPos == textLength)
    {
      g.drawSubstring(text, lineStart, charPos-lineStart, x, lineY, Graphics.LEFT | Graphics.TOP);
      lineEnd=textLength;
      lineStart=textLength;
    }

    // The bar spans scrollPos to the last drawn character, scaled to the area height: 100 pixels,
    // 400 characters, scrollPos 100 and lineEnd 200 give 25 to 50; an empty bar is widened to one
    // pixel.
    charPos=scrollPos*(bottom-top)/textLength; // расчитываем координаты полосы прокрутки
    lineEnd=lineEnd*(bottom-top)/textLength;
    
    if (charPos == lineEnd)
      lineEnd++;
    
    g.setColor(60, 60, 60);
    g.fillRect(x+width+1, top+charPos, 2, lineEnd-charPos); // рисуем полосу
  }

  protected final void scrollUp()
  {
    if (scrollPos > 0)
    {
      lineStart=0;

      // Starting at scrollPos-2 skips the separator that ended the previous line; that line's
      // start is then found by rewrapping from the paragraph start.
      for (charPos=scrollPos-2; charPos >= 0; charPos--)
      {
        if (text.charAt(charPos) == '\n')
        {
          lineStart=charPos+1;
          
          break;
        }
      }

      for (charPos=lineStart; charPos <= scrollPos-2; charPos++)
      {
        if (font.substringWidth(text, lineStart, charPos-lineStart) > width)
        {
          lineEnd=charPos-1;

          while (lineEnd > lineStart)
          {
            if (text.charAt(lineEnd) == ' ')
              break;
            
            lineEnd--;
          }
          
          if (lineEnd == lineStart)
            lineEnd=charPos;

          lineStart=lineEnd+1;
        }
      }

      scrollPos=lineStart;
    }
  }

  protected final void scrollDown()
  {
    if (lineStart != textLength)
    {
      for (charPos=scrollPos; charPos < textLength; charPos++)
      {
        if (text.charAt(charPos) == '\n')
        {
          scrollPos=charPos+1;
          
          break;
        }
        else if (font.substringWidth(text, scrollPos, charPos-scrollPos) > width)
        {
          lineEnd=charPos-1;

          while (lineEnd > scrollPos)
          {
            if (text.charAt(lineEnd) == ' ')
              break;
            
            lineEnd--;
          }
          
          if (lineEnd == scrollPos)
            lineEnd=charPos;

          scrollPos=lineEnd+1;
          
          break;
        }
      }
    }
  }

  protected final void pageUp()
  {
    for (lineY=1; lineY <= (bottom-top)/lineHeight; lineY++) // опирается на количество строк поместившихся на экране
      scrollUp();
  }

  protected final void pageDown()
  {
    for (lineY=1; lineY <= (bottom-top)/lineHeight; lineY++)
      scrollDown();
  }
}
