/*
 * MIDlet lifecycle class that shows the static game on start, toggles MrGame.p_paused on pause and
 * resume, and clears display and game on destroy; the constructor builds the game and starts
 * MrGame.p_thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
    extends MIDlet
{
	public final void startApp()
	{
		display.setCurrent(game);
		MrGame.p_paused = false;
	}

	public final void pauseApp()
	{
		// game stays null if the constructor threw, so lifecycle steps check it first.
		if(game != null)
			game.hideNotify();
		notifyPaused();
		MrGame.p_paused = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		if(game != null)
			MrGame.p_exitMrgame();
		game = null;
		if(display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void exit()
	{
		destroyApp(false);
	}	
	
	public S()
	{
		display = Display.getDisplay(this);
		try
		{
			game = new MrGame(this);
			(MrGame.p_thread).start();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static Display display;
	public static MrGame game;

}
