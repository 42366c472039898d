/*
 * Wraps the MIDlet lifecycle so that each step runs only when its static guard field equals the
 * matching entry of _B_B._BB; on a mismatch the call returns and does nothing. The first startApp
 * hands over to _B_B, and later starts call _d_d, which puts the canvas in a back on the Display
 * in a_2 and clears c.n_2, which pauseApp sets. _e_e loads resources and transforms one resource
 * name before returning it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{

    public static c a;

    public static Display a_2;

    // Guard values; each method only runs while its value matches the table in _B_B
    public static int _DD9 = 25913;

    public static int _DD8 = 32715;

    public static int _DD10 = 54146;

    public static int _DD11 = 2127;

    public static int _DD12 = 16637;

    public static int _DD13 = 63780;

    /**
     * Stays zero until the first startApp, then stays 1, so every later start goes to _d_d.
     */
    public static int _D_D = 0;

    public final void destroyApp(boolean flag)
    {
        if(_DD8 != _B_B._BB[8])
            return;
        if (a != null)
        {
            c.a();
        }
        a = null;
        if (a_2 != null)
        {
            a_2.setCurrent(null);
        }
        a_2 = null;
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        if(_DD8 != _B_B._BB[8])
            return;
        if (a != null)
        {
            a.hideNotify();
        }
        notifyPaused();
        // Set after notifyPaused, and cleared again by _d_d when the canvas is shown on resume.
        c.n_2 = true;
    }

    public void _d_d()
    {
        if(_DD9 != _B_B._BB[9])
            return;
        // Needs _c_c to have run first, because a_2 and a are only assigned there.
        a_2.setCurrent(a);
        c.n_2 = false;
    }

    public final void startApp()
    {
        // First start hands over to _B_B; later starts resume the canvas
        if (_D_D == 0)
        {
            new _B_B(this)._e();
            _D_D = _D_D + 1;
        } else
        {
            _d_d();
        }
    }

    public final void a()
    {
        if(_DD11 != _B_B._BB[11])
            return;
        destroyApp(false);
    }

    public void _a_a()
    {
        if(_DD8 != _B_B._BB[8])
            return;
        _c_c();
    }

    public void _b_b()
    {
        if(_DD13 != _B_B._BB[13])
            return;
        _d_d();
    }

    public static InputStream _e_e(Class resourceClass, String path)
    {
        // Resources named "l" are decoded by _B_B before use
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.equals("l"))
        {
            byte data[] = new _B_B()._w(resourceClass.getResourceAsStream(path));
            return new ByteArrayInputStream(data);
        }
        return resourceClass.getResourceAsStream(path);
    }

    public void _c_c(){
        if(_DD11 != _B_B._BB[11])
            return;

        a_2 = Display.getDisplay(this);
        try
        {
            a = new c(this);
            // Runs only if the constructor succeeded; after an exception, a keeps its previous
            // value.
            c.a_22.start();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
