import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
  public static d canvas;
  public static Display display;

  public final void startApp() {

    new f(this);

    display.setCurrent(canvas);

    d.o_2 = false;
  }

  public void pauseApp() {
    // The canvas stays null if its construction in the constructor threw, hence this guard and the
    // one in destroyApp.
    if(canvas != null) canvas.hideNotify();
    notifyPaused();

    // Set here on pause and cleared by startApp and startAppBackup.
    d.o_2 = true;
  }

  public void destroyApp(boolean arg0) {
    if(canvas != null) d.a();
    canvas = null;
    if(display != null) display.setCurrent(null);
    // Static references are cleared so they do not outlive this MIDlet instance.
    display = null;
    notifyDestroyed();
  }

  public final void quit() {
    // destroyApp does not read its argument.
    destroyApp(false);
  }


  public S() {
    display = Display.getDisplay(this);
    try {
      canvas = new d(this);
      // Runs only after the canvas was built; any exception is printed and swallowed.
      d.a_24.start();
      return;
    } catch(Exception ex) {
      ex.printStackTrace();
      return;
    }
  }


  public final void startAppBackup(S s) {
    display.setCurrent(canvas);
    d.o_2 = false;
  }


}
