/*
 * Builds MicroEmulator's default J2SE device once per JVM, so lcdui and record-store calls in
 * tests have a device behind them. An inline EmulatorContext gives a display with no UI, J2SE
 * input, display and fonts, and resources from the test class path; Common.initParams then builds
 * the device with in-memory record stores. putResource writes bytes under res next to the compiled
 * TestDevice class, which the context's resource lookup can then find.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's default device in the test JVM, as org.microemu.app.Headless does. */
public final class TestDevice
{
    /**
     * This is set only after the device check passes, so a failed setup is tried again on the next
     * call; synchronized keeps two threads from building the device twice.
     */
    private static boolean ready;

    public static synchronized void setUp()
    {
        if(ready) {
            return;
        }

        // It is set before the J2SE device classes are created, so AWT starts with no screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent display = new NoUiDisplayComponent();
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // TestDevice is in the default package, so names resolve against the class path root,
            // where putResource writes.
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        List params = new ArrayList();
        // With "--rms memory", record stores live in memory, so each JVM starts with no saved
        // data.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);

        // The check makes a missing device fail here rather than at the first lcdui call in a
        // test.
        if(DeviceFactory.getDevice() == null) {
            throw new IllegalStateException("no MicroEmulator device");
        }

        ready = true;
    }

    /** Writes a resource file /res/<id> into the test class path for this run. */
    public static void putResource(int id, byte[] data) throws IOException
    {
        // The class file's directory is the class path root because the class has no package, so a
        // file written here is read back as /res/<id>.
        File dir = new File(new File(TestDevice.class.getResource("TestDevice.class").getPath()).getParentFile(), "res");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)));
        out.write(data);
        out.close();
    }
}
