package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.JadProperties;

/**
 * Runs a MIDlet inside the test JVM the way MicroEmulator's headless mode does (org.microemu.app.Headless,
 * a 176x208 resizable device, file RMS), each boot in a fresh MIDletClassLoader, so the game's statics start
 * anew and its resources are found at the classpath root exactly as under the emulator. The MIDlet's classes
 * belong to that loader: tests reach the game through {@link #screen()} (a Canvas) and the reflective helpers
 * (unchecked, so usable in lambdas), not casts. RMS lives in a temp folder that survives {@link #restart()} and
 * is deleted by {@link #close()}. MicroEmulator's state is static: one harness at a time per JVM.
 */
public class GameHarness implements AutoCloseable {

	/** The game's MIDlet class. */
	public static final String GAME = "com.ixtatec.jq2009.JQ2009";
	/** Pause after a press and after its release, in ms: two 125 ms frames. */
	public static int keyPause = 250;
	/**
	 * Logger's appenders are static, so this one is added once per JVM; adding it at each boot
	 * would print every warning once per earlier boot.
	 */
	private static boolean logging;

	private final String midletClass;
	private final JadProperties jad = new JadProperties();
	private final File home;
	private Runnable beforeStart;
	private Headless headless;
	private MIDlet midlet;
	private ClassLoader loader;

	/** A harness for the given MIDlet class with the app properties of JQ2009.jad and an empty RMS home. */
	public GameHarness(String midletClass) throws IOException {
		this.midletClass = midletClass;
		try (InputStream in = new FileInputStream("JQ2009.jad")) {
			jad.read(in);
		}
		home = Files.createTempDirectory("jq2009-rms").toFile();
	}

	/** Sets an app property (e.g. UNITYDEMOMODE) for the next boot. */
	public GameHarness property(String key, String value) {
		jad.getMainAttributes().putValue(key, value);
		return this;
	}

	/**
	 * Code run at every boot once the MIDlet's class loader exists, before the MIDlet is built, e.g.
	 * {@code h.beforeStart(() -> h.invokeStatic("unnamed.SettingsStore", "set", "bce_isUpgraded", true))}.
	 */
	public GameHarness beforeStart(Runnable hook) {
		beforeStart = hook;
		return this;
	}

	/** Boots the MIDlet (constructor and startApp) and waits until a Displayable is current. */
	public GameHarness start() throws Exception {
		if (!logging) {
			logging = true;
			Logger.addAppender(e -> {
				// Only warnings and worse reach stderr, minus the class-loading messages.
				if (e.getLevel() >= LoggingEvent.WARN && !e.getMessage().startsWith("Loading MIDlet class")) {
					System.err.println("microemu: " + e.getMessage());
					if (e.getThrowable() != null) {
						e.getThrowable().printStackTrace();
					}
				}
			});
		}
		set(Config.class, "meHome", rmsHome());
		headless = new Headless();
		Common common = (Common) get(headless, "emulator");
		// Headless command line: no console output, file-based RMS, a 176x208 resizable device,
		// then the MIDlet to run.
		common.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "file", "--resizableDevice", "176", "208",
				midletClass)), null, Class.forName("org.microemu.device.j2se.J2SEDevice"));
		set(common, "jad", jad);
		MIDletClassLoader cl = (MIDletClassLoader) call(Common.class, common, "createMIDletClassLoader", Boolean.FALSE);
		cl.addClassURL(midletClass);
		// A new loader per boot, so the game's classes and statics are not those of the previous
		// boot.
		Class<?> c = cl.loadClass(midletClass);
		// Set before the hook runs, so getStatic and invokeStatic inside the hook resolve classes
		// through this boot's loader.
		loader = cl;
		if (beforeStart != null) {
			beforeStart.run();
		}
		call(Common.class, common, "startMidlet", c, MIDletBridge.getMIDletAccess());
		midlet = MIDletBridge.getCurrentMIDlet();
		// The MIDlet must be the class just loaded and must show a Displayable within 10 s.
		// Otherwise stop() releases the emulator's static state before the failure is thrown, so a
		// later start() can still run.
		if (midlet == null || midlet.getClass() != c || !waitUntil(() -> screen() != null, 10000)) {
			stop();
			throw new IllegalStateException(midletClass + " did not start");
		}
		return this;
	}

	/**
	 * Unless the MIDlet exited itself, calls destroyApp(true) (as the phone does on exit); then ends the context
	 * (MicroEmulator waits for the MIDlet's threads and closes its players) and the emulator's key threads. RMS stays.
	 */
	public void stop() {
		// Already stopped or never started. A second stop(), e.g. from close() after a failed
		// start, does nothing.
		if (headless == null) {
			return;
		}
		// No context means the MIDlet ended itself, so destroyApp is not called a second time.
		MIDletContext ctx = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
		if (ctx != null) {
			try {
				ctx.getMIDletAccess().destroyApp(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The game loop ends by calling notifyDestroyed, which would end the next boot's MIDlet: let it
			// end while the display still serves its repaints.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("MIDletThread")) {
					try {
						t.join(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			MIDletBridge.destroyMIDletContext(ctx);
		}

		// The input method's key-release timer and threads outlive the MIDlet unless ended here.
		Object im = get(get(headless, "context"), "inputMethod");
		((Timer) get(im, "keyReleasedDelayTimer")).cancel();
		((InputMethod) im).dispose();
		// Empties MicroEmulator's static bridge so the next start() begins from nothing.
		MIDletBridge.clear();
		midlet = null;
		headless = null;
		loader = null;
	}

	/** Stops and boots again with the same RMS home, properties and hook. */
	public GameHarness restart() throws Exception {
		stop();
		return start();
	}

	/** Stops and deletes the RMS home. */
	public void close() throws IOException {
		try {
			stop();
		} finally {
			// Reverse order lists files before their folders, since File.delete removes only empty
			// folders. This runs even when stop() throws.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** True once the MIDlet has ended itself (notifyDestroyed; MicroEmulator then calls its destroyApp(true) too). */
	public boolean exited() {
		// The context goes away while midlet still refers to the MIDlet; stop() clears midlet.
		return midlet != null && MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** The running MIDlet, or null. */
	public MIDlet midlet() {
		return midlet;
	}

	/** The current Displayable (the game's GameScreen), or null. */
	public Displayable screen() {
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Folder holding the record stores (MicroEmulator keeps them in suite-NAME/STORE.rs under it). */
	public File rmsHome() {
		return new File(home, ".microemulator");
	}

	/** Presses and releases MIDP key codes ('0'..'9', '*', '#', -1 up .. -8 clear) through the event queue. */
	public void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			d.keyPressed(code);
			// With keyPause 250, each code takes 500 ms.
			Thread.sleep(keyPause);
			d.keyReleased(code);
			Thread.sleep(keyPause);
		}
	}

	/** Polls the condition every 20 ms; true as soon as it holds, false after timeoutMs. */
	public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before any sleep, so a timeout of 0 still checks it once. The
		// wait can overrun timeoutMs by one 20 ms step plus the condition's own time.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** A copy of the last frame on the device display (176x208). */
	public BufferedImage snapshot() {
		Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage b = (BufferedImage) call(img.getClass(), img, "getImage");
		// Copying into a new image keeps the result fixed while the display goes on drawing; alpha
		// is dropped.
		BufferedImage copy = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(b, 0, 0, null);
		return copy;
	}

	/** Reads a field of the screen (declared in its class or any superclass). */
	public Object get(String name) {
		return get(screen(), name);
	}

	/** Calls a method of the screen by name and argument count (first match up the class chain). */
	public Object invoke(String method, Object... args) {
		return call(screen().getClass(), screen(), method, args);
	}

	/** Reads a static field of a class as the running MIDlet sees it, e.g. getStatic("unnamed.GameBase", "suspended"). */
	public Object getStatic(String className, String name) {
		return get(midletClass(className), name);
	}

	/** Calls a static method of a class of the running MIDlet. */
	public Object invokeStatic(String className, String method, Object... args) {
		return call(midletClass(className), null, method, args);
	}

	private Class<?> midletClass(String className) {
		try {
			// The class must come through this boot's loader, because a class of the same name
			// from another loader has its own statics.
			return Class.forName(className, true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Reads a field of an object, or a static field when o is a Class. */
	public static Object get(Object o, String name) {
		try {
			// A Class argument selects a static field, so fields of a Class object itself cannot
			// be read this way.
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a field of an object, or a static field when o is a Class. */
	public static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o instanceof Class ? null : o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the first method of that name and parameter count in c or its superclasses; rethrows its exception. */
	public static Object call(Class<?> c, Object target, String name, Object... args) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// Methods are matched by name and count only. Among overloads of equal count the
				// first found wins, and getDeclaredMethods gives no fixed order.
				// invokeWithArguments converts arguments, so boxed values serve primitive
				// parameters.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					// A method handle, not Method.invoke: after a few calls the latter generates accessor
					// classes that MicroEmulator's class loader cannot link.
					m.setAccessible(true);
					try {
						MethodHandle mh = MethodHandles.lookup().unreflect(m);
						// For a static method, target is not used and may be null.
						return Modifier.isStatic(m.getModifiers()) ? mh.invokeWithArguments(args)
								: mh.bindTo(target).invokeWithArguments(args);
					} catch (RuntimeException | Error e) {
						// Unchecked exceptions and errors pass through unchanged; checked ones are
						// wrapped.
						throw e;
					} catch (Throwable t) {
						throw new IllegalStateException(t);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c);
	}

	private static Field field(Object o, String name) {
		// The search starts at o's own class and goes upward, so a subclass field hides a
		// same-named one higher up.
		for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o);
	}
}
