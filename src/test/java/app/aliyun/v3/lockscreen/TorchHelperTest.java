/*
 * Checks a torch helper that writes an on or off string to a device file and, while registered,
 * answers toggle broadcasts and announces each change. The test points the helper at a temporary
 * file and drives it first by direct calls, then by broadcasts. It then unregisters the helper and
 * confirms that a toggle no longer changes the mode.
 */
package app.aliyun.v3.lockscreen;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TorchHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole file back as UTF-8. The assertions expect it to hold only the last value
     * written.
     */
    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Broadcasts are delivered on the main looper, so idling it makes the receiver run before the
     * next assertion.
     */
    private void send(Application app, Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void writesDeviceAndAnswersToggleWhileRegistered() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dev = tmp.newFile("yunoslight");
        // Sets the file to write to and the strings written for on and off.
        TorchHelper.setFlashlightDevice(dev.getPath(), "ON", "OFF");
        TorchHelper torch = TorchHelper.getInstance(app);

        assertEquals(TorchHelper.TorchMode.OFF, torch.getMode());
        torch.setFlashOn();
        assertEquals("ON", read(dev));
        assertEquals(TorchHelper.TorchMode.ON, torch.getMode());
        torch.setFlashOff();
        assertEquals("OFF", read(dev));
        assertEquals(TorchHelper.TorchMode.OFF, torch.getMode());

        // Toggle broadcasts reach the helper only from here until unregister.
        torch.register();
        // No state extra toggles; an explicit state sets it.
        send(app, new Intent(TorchHelper.TOGGLE_TORCH));
        assertEquals(TorchHelper.TorchMode.ON, torch.getMode());
        assertEquals("ON", read(dev));
        send(app, new Intent(TorchHelper.TOGGLE_TORCH));
        assertEquals(TorchHelper.TorchMode.OFF, torch.getMode());
        send(app, new Intent(TorchHelper.TOGGLE_TORCH)
                .putExtra(TorchHelper.TORCH_STATE, TorchHelper.TORCH_STATE_ON));
        assertEquals(TorchHelper.TorchMode.ON, torch.getMode());

        // While registered each change is announced.
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The list also holds the test's own toggles, so only the last intent is the helper's
        // announcement of the ON state.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(TorchHelper.TORCH_STATE_CHANGED, last.getAction());
        assertEquals(TorchHelper.TORCH_STATE_ON, last.getIntExtra(TorchHelper.TORCH_STATE, -1));

        torch.unregister();
        // The mode stays ON after this toggle, which shows the receiver is gone.
        send(app, new Intent(TorchHelper.TOGGLE_TORCH));
        assertEquals(TorchHelper.TorchMode.ON, torch.getMode());
    }
}
