import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame of the Micro Edition application.
 */
public final class GameMidlet extends MIDlet
{
    public static GameScreen screen;
    public static Display display;
    
    public final void startApp()
    {
        display.setCurrent(screen);
        GameScreen.frozen = false;
    }

    public final void pauseApp()
    {
        // The screen stays null when its construction threw, so every use is guarded.
        if(screen != null)
        {
            screen.hideNotify();
        }
        
        notifyPaused();
        GameScreen.frozen = true;
    }
    
    public final void destroyApp(boolean unconditional)
    {
        if (screen != null)
        {
            // The game is stopped only when a screen exists, and the static references are cleared
            // before the MIDlet reports itself destroyed.
            GameScreen.stopGame();
        }
        screen = null;
        
        if(display != null)
        {
            display.setCurrent(null);
        }
        display = null;
        
        notifyDestroyed();
    }
    
    public final void exit()
    {
        destroyApp(false);
    }
       
    public GameMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
            screen = new GameScreen(this);
            // The game thread starts once, here, not in startApp, so resuming after a pause only
            // clears the frozen flag and never starts a second thread.
            GameScreen.gameThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
