/*
 * MIDlet entry point that records itself in instance, shows a new CalcCanvas on start and drops
 * its references before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CalcMini extends MIDlet
{
  /**
   * Static handle to the running MIDlet; TextScreen uses it to switch back to screen.
   */
  static CalcMini instance;
  
  protected Display display;
  protected CalcCanvas screen;
  
  public CalcMini()
  {
  }

  public void startApp()
  {
    instance = this;
    
    display=Display.getDisplay(this);
    screen=new CalcCanvas();
    display.setCurrent(screen);
    
    System.gc();
  }

  public void pauseApp()
  {
    System.gc();
  }

  public void destroyApp(boolean unconditional)
  {
    screen=null;
    display=null;
    
    System.gc();
    notifyDestroyed();
  }
}
