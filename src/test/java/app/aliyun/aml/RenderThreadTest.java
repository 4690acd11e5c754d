/*
 * Checks how the render thread paces an AdvancedView over a gadget root. doRender is replaced by a
 * semaphore release, so each frame adds one permit, and the test waits for permits with timeouts.
 * frameRate='0' limits frames to explicit requests until requestFramerate raises it. Pause, resume
 * and cleanUp are each checked the same way: drain the permits, ask for an update, and expect
 * nothing for 200 ms.
 */
package app.aliyun.aml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The thread asks the view to draw on an update request and, at a frame rate above 0, every
     * frame; a paused or cleaned-up view is asked no more.
     */
    @Test
    public void pacesFramesOfItsViews() throws Exception {
        ScreenElementRoot root = DataLayoutFixture.load(tmp.getRoot(), "<Gadget frameRate='0'/>");
        // Starts with no permits; each tryAcquire waits for a frame drawn on the render thread.
        Semaphore frames = new Semaphore(0);
        AdvancedView view = new AdvancedView(RuntimeEnvironment.getApplication(), root) {
            @Override
            public void doRender() {
                frames.release();
            }
        };
        // The first frame after init, then none until an update is asked for.
        assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        // A 200 ms wait with no permit shows that no frame was drawn without a request.
        assertFalse(frames.tryAcquire(200, TimeUnit.MILLISECONDS));
        // Shown: the host resumes the view, which asks for one.
        view.onResume();
        assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        root.requestUpdate();
        assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        // At 50 frames a second, a frame each 20 ms of the (test's) clock.
        root.requestFramerate(50);
        // 50 frames a second is 1000 / 50 = 20 ms per frame, so each 20 ms clock advance must
        // yield a frame.
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        }
        view.onPause();
        // Frames drawn before the pause are drained, so the wait below counts only frames asked
        // for while paused.
        frames.drainPermits();
        root.requestUpdate();
        assertFalse(frames.tryAcquire(200, TimeUnit.MILLISECONDS));
        view.onResume();
        assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        view.cleanUp();
        // After cleanUp, even an explicit update request must draw nothing.
        frames.drainPermits();
        root.requestUpdate();
        assertFalse(frames.tryAcquire(200, TimeUnit.MILLISECONDS));
    }
}
