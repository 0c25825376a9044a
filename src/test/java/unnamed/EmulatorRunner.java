/*
 * JUnit hands each test class to the constructor, which builds the headless emulator on first use
 * through emulator() and gives JUnit a copy of the class loaded through a new MIDletClassLoader.
 * Test classes are defined straight from their bytes, game classes from target/classes go through
 * the loader's own findClass, and MIDletResourceLoader is pointed at the same loader. Tests later
 * start MIDlets with startMidlet, which reuses the one shared Common.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a JUnit 4 test class inside MicroEmulator 2.0.4 with no display: the emulator is set up
 * once per JVM the way org.microemu.app.Headless does it (memory RMS, 240x320 resizable device),
 * and the test class is reloaded through a MIDletClassLoader over target/classes, so that the
 * game classes it uses are instrumented like in the emulator. Test classes are defined as they are.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
	/**
	 * Built once by emulator() and shared by every runner and by startMidlet.
	 */
	private static Common common;

	public EmulatorRunner(Class<?> testClass) throws Exception {
		// JUnit instantiates and runs the reloaded copy, not the class it was given.
		super(reload(testClass));
	}

	/**
	 * synchronized together with the null check, so only one Common is ever built.
	 */
	private static synchronized Common emulator() {
		if (common == null) {
			org.microemu.log.Logger.setLocationEnabled(false);
			common = new Common(new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) {
					// Resources come from the current MIDlet's class, which is the launcher set
					// below until another MIDlet becomes current.
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}
				public boolean platformRequest(String url) { return false; }
			});
			// Arguments as on the emulator's command line: in-memory record stores and a resizable
			// 240 by 320 device.
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			// Makes the launcher the current MIDlet so MIDletBridge has one before any game
			// starts.
			MIDletBridge.setCurrentMIDlet(common.getLauncher());
		}
		return common;
	}

	/** A fresh MIDletClassLoader per test class: the game's static state starts anew for each class. */
	private static Class<?> reload(Class<?> testClass) throws Exception {
		emulator();
		final URL classes = new File("target/classes").toURI().toURL();
		// Kept as a string for the prefix test in findClass.
		final String tests = new File("target/test-classes").toURI().toURL().toString();
		MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
			public boolean classLoadByParent(String name) {
				// Classes whose bytes are not found among this loader's URLs are left to the
				// parent loader, so JUnit, the JDK and the emulator are shared.
				return super.classLoadByParent(name) || findResource(getClassResourceName(name)) == null;
			}

			protected Class<?> findClass(String name) throws ClassNotFoundException {
				URL url = findResource(getClassResourceName(name));
				// Only class files under target/test-classes that the parent check leaves here are
				// defined below from their raw bytes; everything else takes super.findClass.
				if (url == null || !url.toString().startsWith(tests) || classLoadByParent(name)) {
					return super.findClass(name);
				}
				try (InputStream in = url.openStream()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
					return defineClass(name, bytes.toByteArray(), 0, bytes.size());
				} catch (java.io.IOException e) {
					// A read error is reported as the class not being found.
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		loader.addURL(classes);
		loader.addURL(new URL(tests));
		// These classes, the runner itself included, are registered with disableClassPreporcessing
		// before anything is loaded through the loader.
		for (Class<?> c : new Class<?>[] {EmulatorRunner.class, Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class}) {
			loader.disableClassPreporcessing(c);
		}
		// A static field, so each reload replaces the loader that MIDletResourceLoader uses.
		MIDletResourceLoader.classLoader = loader;
		return loader.loadClass(testClass.getName());
	}

	/** Creates and starts a MIDlet through the emulator's own path (Common.startMidlet), as the launcher does. */
	public static MIDlet startMidlet(Class<?> midletClass) throws Exception {
		// Common.startMidlet is reached through reflection with setAccessible and a null
		// MIDletAccess; a null context fails the test.
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		MIDletContext context = (MIDletContext) start.invoke(emulator(), midletClass, null);
		if (context == null) {
			throw new AssertionError("the emulator could not start " + midletClass.getName());
		}
		return context.getMIDlet();
	}
}
