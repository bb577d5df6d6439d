package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's headless host, in the test's own class loader, as a phone
 * would, and drives it as its user does: keys, soft keys and text boxes.
 */
public final class Phone {
    /** The phone's record stores; a restart keeps them, as a phone's memory does. */
    private static MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    /** A phone whose memory holds nothing yet. */
    public static void wipe() {
        // Replaces the shared manager, so the next start sees empty record stores and nothing
        // stored before carries over.
        stores = new MemoryRecordStoreManager();
    }

    /**
     * Reaches the private emulator field by reflection; --usesystemclassloader makes the MIDlet
     * load in the test's own class loader, so the test sees the same classes and statics.
     */
    public static MIDlet start(String midletClass) throws Exception {
        Headless host = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(host);
        List<String> params = new ArrayList<String>();
        params.add("--usesystemclassloader");
        params.add(midletClass);
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The manager is set before init, so a restart after no wipe reuses the same stores.
        emulator.setRecordStoreManager(stores);
        stores.init(emulator);
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void key(int keyCode) throws InterruptedException {
        // Press then release, as one key stroke; settle lets the display handle both before the
        // test looks at the screen.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the display has handled the events sent to it so far. */
    private static void settle() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch counting down means
        // those events are handled.
        display().getDisplay().callSerially(handled::countDown);
        // Waits at most ten seconds, then returns whether or not the latch counted down.
        handled.await(10, TimeUnit.SECONDS);
    }

    /** Presses the soft key with this label, once the screen shows it. */
    public static void soft(String label) throws Exception {
        display().commandAction(waitFor("soft key " + label, () -> command(label)), current());
        settle();
    }

    /** Types the text into the text box on screen and confirms it. */
    public static void enter(String text) throws Exception {
        // The condition gives null until a TextBox is current, so waitFor keeps trying.
        TextBox box = waitFor("a text box", () -> current() instanceof TextBox ? (TextBox) current() : null);
        box.setString(text);
        Vector commands = commands(box);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Takes the first command that is not BACK, in the order getCommands gives, as the one
            // that confirms.
            if (command.getCommandType() != Command.BACK) {
                display().commandAction(command, box);
                settle();
                return;
            }
        }
        fail("no command to confirm the text box");
    }

    private static Vector commands(Displayable displayable) throws Exception {
        // getCommands is not public on Displayable, so it is called by reflection.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(displayable);
    }

    private static Command command(String label) throws Exception {
        Vector commands;
        try {
            commands = commands(current());
        } catch (InvocationTargetException changing) {
            return null; // paint was replacing the commands meanwhile: look again
        }
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label))
                return command;
        }
        return null;
    }

    /**
     * Waits for the MIDlet to end, then watches for three seconds: it has ended only once, the
     * gateway on this machine logs no further request, and no thread is started.
     */
    public static void awaitEndedOnce(MIDlet midlet) throws Exception {
        // The MIDlet current once this one ends is taken as the launcher, and it must still be
        // current three seconds later.
        MIDlet launcher = waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet ? MIDletBridge.getCurrentMIDlet() : null);
        int threads = Thread.activeCount();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured only for the three seconds, and the finally block puts System.out
        // back even if the sleep is interrupted.
        System.setOut(new PrintStream(log, true));
        try {
            Thread.sleep(3000);
        } finally {
            System.setOut(out);
        }
        assertSame("ended once", launcher, MIDletBridge.getCurrentMIDlet());
        assertFalse("a request after the sign-out: " + log, log.toString().contains("[gateway]"));
        assertTrue("new threads", Thread.activeCount() <= threads);
    }

    /**
     * Waits up to ten seconds for the condition to give a result other than null or false. A read
     * that meets the client's threads changing what it reads is tried again.
     */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        RuntimeException changing = null;
        while (true) {
            T result = null;
            try {
                result = condition.call();
            } catch (RuntimeException e) {
                changing = e;
            }
            // Boolean.FALSE counts as not met, so a condition can return a plain boolean.
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what, changing);
            Thread.sleep(20);
        }
    }
}
