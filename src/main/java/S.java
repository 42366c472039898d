/*
 * MIDlet lifecycle class that shows the static game on start, toggles d.o_2 on pause and resume,
 * and clears display and game on destroy; the constructor builds the game and starts d.a_21.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S
    extends MIDlet
{
	public final void startApp()
	{
		display.setCurrent(game);
		d.o_2 = false;
	}

	public final void pauseApp()
	{
		// game stays null if the constructor threw, so lifecycle steps check it first.
		if(game != null)
			game.hideNotify();
		notifyPaused();
		d.o_2 = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		if(game != null)
			d.a();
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
			game = new d(this);
			(d.a_21).start();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	// Resources whose file name is "l" are stored encoded and are decoded into memory
	public static InputStream getResourceStream(Class class1, String s1)
	{
		// Only the last path segment is compared, so "/x/l" and "l" both match.
		String s2 = s1.substring(s1.lastIndexOf('/') + 1);
		if(s2.equals("l"))
		{
			_B_B _lb = new _B_B();
			byte abyte0[] = _lb._w(class1.getResourceAsStream(s1));
			return new ByteArrayInputStream(abyte0);
		}
		return class1.getResourceAsStream(s1);
	}

	public static Display display;
	public static d game;

}
