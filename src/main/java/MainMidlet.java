/*
 * Runs the game as a MIDlet: builds one GameCanvas and starts its game thread when constructed,
 * shows the canvas on start, and sets the shared static paused flag on start and pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet  extends MIDlet {

    public static GameCanvas canvas;

    public static Display display;
    
    public MainMidlet(){
        display = Display.getDisplay(this);
        
        // Any exception from building the canvas or starting the thread is only logged, so the
        // MIDlet is still created.
        try {

            canvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public final void startApp() {
        display.setCurrent(canvas);
        
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.shutdown();
        }
        
        canvas = null;
        
        if (display != null) {
            display.setCurrent(null);
        }
        
        display = null;
 
        notifyDestroyed();
    }

    public final void quit() {
        // Exits through destroyApp, whose notifyDestroyed call ends the MIDlet.
        destroyApp(false);
    }
    
}
