/*
 * MIDlet whose constructor builds the static display and canvas, then relies on the platform
 * lifecycle calls to show, pause and tear them down, setting d.o_2 true on pause and false on
 * start.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new d(this);
			d.a_24.start();
		} catch (Exception e) {
			// Failures are only printed, so canvas may stay null, which the null checks in
			// pauseApp and destroyApp allow for.
			e.printStackTrace();
		}
	}

	public final void startApp() {
		display.setCurrent(canvas);
		d.o_2 = false;
	}

	public final void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
		notifyPaused();
		d.o_2 = true;
	}

	public final void destroyApp(boolean arg0) {
		if (canvas != null)
			d.a();
		canvas = null;

		if (display != null)
			display.setCurrent(null);
		display = null;

		notifyDestroyed();
	}

	public final void quit() {
		destroyApp(false);
	}

	public static InputStream openResource(Class classType, String fileName) {
		// With no slash, lastIndexOf returns -1 and the whole name is kept.
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		// resources named "l" are read through _B_B into memory first
		if (name.equals("l")) {
			byte[] data = new _B_B()._w(classType.getResourceAsStream(fileName));
			return new ByteArrayInputStream(data);
		} else
			return classType.getResourceAsStream(fileName);
	}

	public static Display display;
	public static d canvas;

}
