import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * loadText must be called before this screen is shown, because the arrow keys use pager without a
 * null check.
 */
public final class TextScreen extends CalcCanvas
{
  private TextPager pager; // постраничная листалка
  private ResourceReader reader; // читалка ресурсов

  protected TextScreen()
  {
    setFullScreenMode(true); // полноэкранный режим
  }

  // процедура отрисовки
  protected final void paint(Graphics g)
  {
    paintBackground(g); // фон
    shade=80;

    // shade rises by 8 per row from 80 and stops at 248, so setColor never gets a value above 255.
    for (scratchIndex=0; scratchIndex < menuHeight; scratchIndex++) // градиент в верхней панели
    {
      g.setColor(shade, shade, shade);
      g.drawLine(0, scratchIndex, width, scratchIndex);

      if (shade <= 247)
        shade+=8;
    }

    g.setColor(0, 0, 0);
    g.setFont(menuFont);
    g.drawString("Назад", 5, height-menuHeight+3, Graphics.LEFT | Graphics.TOP);
    g.drawString(getTitle(), width/2, 3, Graphics.HCENTER | Graphics.TOP);
    scratchIndex=height-menuHeight;
    g.drawLine(0, scratchIndex, width, scratchIndex); // черные линии снизу и сверху
    g.drawLine(0, menuHeight, width, menuHeight);
    if (pager != null) // после «Назад» листалки уже нет, а отпущенная клавиша еще перерисовывает экран
      pager.paintText(g); // листалка рисует текст
  }

  protected final void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
      case -36: // процедура для кнопки Удалить/Назад
      {
        keyPressed(-6); // эмулируем нажатие левой софт-клавиши

        return;
      }

      case -6: // левая софт-клавиша
      {
        pressedKey=6;
        // The pressed soft key is painted before the screen switches. The return below skips the
        // full repaint.
        repaint(0, height-menuHeight, width, menuHeight); // принудительно перерисовываем нижнюю панель
        serviceRepaints();
        pager=null; // выходим из текстовой вкладки
        CalcMini.instance.display.setCurrent(CalcMini.instance.screen); // returning to Canvas

        return;
      }
      
      case -4: // вправо
      {
        pager.pageDown(); // постраничная прокрутка вниз

        break;
      }

      case -3: // влево
      {
        pager.pageUp(); // постраничная прокрутка вверх

        break;
      }

      case -2: // вниз
      {
        pager.scrollDown(); // построчная прокрутка вниз

        break;
      }

      case -1: // вверх
      {
        pager.scrollUp(); // построчная прокрутка вверх

        break;
      }
    }

    repaint(); // здесь полная перерисовка
    serviceRepaints(); // заставляем процедуру paint сделать все перерисовки
  }

  protected final void keyRepeated(int keyCode)
  {
    if (scratchIndex != -6) // повтор нажатия при удержании клавиши
      keyPressed(keyCode);
  }

  // процедура закачки текста
  protected final void loadText(String text)
  {
    pager=new TextPager(); // создаем листалку для текста
    reader=new ResourceReader();
    pager.text=reader.readResource(text); // читаем файл
    reader=null; // утилизируем читалку
    System.gc();
    pager.x=3;
    // With canvas width W, the 2 px scrollbar at x+width+1 covers columns W-2 and W-1.
    pager.width=width-6;
    pager.top=menuHeight+3; // правила форматирования
    pager.bottom=height-menuHeight-3;
    pager.font=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); // мелкий моноширинный шрифт
    pager.lineHeight=pager.font.getHeight(); // высота строки
    // Computed once. The pager reads textLength, not text.length(), so it must be set again if
    // text changes.
    pager.textLength=pager.text.length(); // расчитываем длину текста
  }
  
  // вызывается при показе экрана
  protected final void showNotify()
  {
    repaint(); // делаем перерисовку
    
    System.gc();
  }
  
  protected final void hideNotify()
  {
    System.gc();
  }
}
