package util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's headless device, set up once as org.microemu.app.Headless does, so that images
 * and fonts load; and reads of the private state the tests check.
 */
public class TestDevice {
	static boolean ready;

	public static synchronized void setUp() throws Exception {
		// Only the emulator's own class loader reports the profile.
		System.setProperty("microedition.profiles", "MIDP-2.0");
		if (ready) {
			return;
		}
		Headless headless = new Headless();
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
		((Common) emulator.get(headless)).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
		ready = true;
	}

	public static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
