package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * Proves GameHarness on StandInMidlet: boot, app properties, keys reaching the canvas, a snapshot,
 * RMS surviving a restart and the MIDlet's own exit, a clean store and no threads left for the next test.
 */
public class GameHarnessSelfTest {

	private GameHarness h;

	@After
	public void tearDown() throws Exception {
		h.close();
		Thread.sleep(300);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse(t.getName(), t.getName().startsWith("MIDletThread") || t.getName().startsWith("InputKey"));
		}
	}

	@Test
	public void keyReachesCanvasAndRmsSurvivesRestart() throws Exception {
		h = new GameHarness("unnamed.StandInMidlet").property("UNITYDEMOMODE", "1").start();
		assertEquals("unnamed.StandInMidlet$Screen", h.screen().getClass().getName());
		assertEquals("1", h.get("demo"));
		assertEquals("JQ2009", h.midlet().getAppProperty("MIDlet-Name"));
		assertEquals(-1, h.get("saved"));
		h.keys('5', -5);
		assertTrue(GameHarness.waitUntil(() -> h.get("presses").equals(2), 2000));
		assertEquals(-5, h.get("lastKey"));
		assertTrue(GameHarness.waitUntil(() -> ((Integer) h.get("frames")) > 2, 2000));
		BufferedImage shot = h.snapshot();
		assertEquals(176, shot.getWidth());
		assertEquals(208, shot.getHeight());
		assertEquals(0xff0000, shot.getRGB(100, 200) & 0xffffff);
		assertEquals(0x00ff00, shot.getRGB(1, 1) & 0xffffff);
		h.restart();
		assertEquals(2, h.get("saved"));
		assertEquals(0, h.get("presses"));
		h.keys('1', '1', '0');
		assertTrue(GameHarness.waitUntil(h::exited, 2000));
		h.restart();
		assertEquals(3, h.get("saved"));
	}

	@Test
	public void secondTestStartsClean() throws Exception {
		h = new GameHarness("unnamed.StandInMidlet");
		h.beforeStart(() -> h.setStatic("unnamed.StandInMidlet", "boots", 5)).start();
		assertEquals(-1, h.get("saved"));
		assertEquals(6, h.getStatic("unnamed.StandInMidlet", "boots"));
		h.restart();
		assertEquals(6, h.getStatic("unnamed.StandInMidlet", "boots"));
		assertEquals(null, h.get("demo"));
	}
}
