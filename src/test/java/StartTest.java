import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The program's lifecycle: S builds MrGame, shows it and runs its thread; pause and destroy reach it. */
public class StartTest {
	@Test
	public void startPauseDestroy() {
		S s = Phone.start();
		assertTrue(Phone.waitFor(() -> Display.getDisplay(s).getCurrent() == S.game));
		Thread thread = MrGame.p_thread;
		assertTrue(thread != null && thread.isAlive());

		s.pauseApp();
		assertTrue(MrGame.p_paused);
		s.startApp();
		assertFalse(MrGame.p_paused);

		s.destroyApp(true);
		assertNull(MrGame.p_thread);
		assertNull(S.game);
	}
}
