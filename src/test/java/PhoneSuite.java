/*
 * Builds a JUnit suite whose test classes come from the emulator's MIDlet loader rather than the
 * runner's own. runners starts the game headless through a custom emulator context. It then takes
 * the loader of the running MIDlet and keeps JUnit's annotation and assertion classes shared.
 * Finally it loads each listed test class by name through that loader.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.Runner;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.MethodSorters;
import org.junit.runners.Suite;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Запускает игру один раз в MicroEmulator без окна и грузит классы тестов
 * загрузчиком мидлета, чтобы тесты видели те же статические поля, что и игра.
 */
public class PhoneSuite extends Suite {
	public PhoneSuite(Class<?> suite) throws Exception {
		super(suite, runners(suite));
	}

	static List<Runner> runners(Class<?> suite) throws Exception {
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// A null display component means no window is created; input, display and fonts come from
		// the plain J2SE device classes.
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		// Relative paths are resolved against the working directory; test classes sit on the
		// MIDlet class path so the loader can load Phone and the tests.
		String classes = "target/classes" + File.pathSeparator + "target/test-classes";
		// Record stores are kept in memory, and Game is the MIDlet class started.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", classes, "Game")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// JUnit остаётся общим: его классы грузит родительский загрузчик
		for (Class<?> shared : new Class<?>[] { Test.class, Assert.class, Before.class, FixMethodOrder.class,
				MethodSorters.class }) {
			// The runner finds tests by annotation class identity, so the @Test on a class loaded
			// here must be the same Class object the runner checks.
			loader.disableClassPreporcessing(shared);
		}
		List<Runner> runners = new ArrayList<Runner>();
		// Only the names of the listed classes are used, because the Class objects from the
		// annotation belong to the outer loader.
		for (Class<?> test : suite.getAnnotation(SuiteClasses.class).value()) {
			runners.add(new BlockJUnit4ClassRunner(loader.loadClass(test.getName())));
		}
		return runners;
	}
}
