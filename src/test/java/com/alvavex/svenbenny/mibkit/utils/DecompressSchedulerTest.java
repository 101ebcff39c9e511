/*
 * Tests DecompressScheduler through small zip files built in a temporary folder: each case
 * enqueues them and checks the DecompressEvents that onEvent collects from the default EventBus,
 * together with the files left on disk. A task posts a start event with the entry count, one
 * progress event per entry and a done event with the result. The hold latch lets a test stop a
 * task at its start event, so queued, running and cancelled tasks can be seen while it waits.
 */
package com.alvavex.svenbenny.mibkit.utils;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets a new scheduler but shares the default EventBus, so tearDown unregisters to keep
 * this instance from collecting a later test's events.
 */
@RunWith(RobolectricTestRunner.class)
public class DecompressSchedulerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled on the posting thread and read by next() with a timeout, so a blocking queue links
     * the two threads.
     */
    private final LinkedBlockingQueue<DecompressEvent> events = new LinkedBlockingQueue<>();
    /**
     * While set, the first start event holds its task until the latch opens or the task is
     * interrupted.
     */
    private CountDownLatch hold;
    private DecompressScheduler scheduler;

    public void onEvent(DecompressEvent event) {
        // the progress event is reused: keep a copy
        DecompressEvent copy = new DecompressEvent();
        copy.isStarted = event.isStarted;
        copy.isDone = event.isDone;
        copy.result = event.result;
        copy.mNumOfEntries = event.mNumOfEntries;
        copy.mProgress = event.mProgress;
        copy.mMIBPath = event.mMIBPath;
        events.add(copy);
        // Once the latch is counted down await returns at once, so only start events posted before
        // countDown wait.
        if (event.isStarted && hold != null) {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the interrupted task can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        scheduler = new DecompressScheduler(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private File zip(String name, String... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates subfolders such as x for names that contain a path.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's content is built from its own name, so an extracted file can be
                // checked byte for byte.
                out.write(("bytes of " + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private DecompressEvent next() throws InterruptedException {
        // Ten seconds without an event fails the test instead of hanging it.
        DecompressEvent event = events.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no event");
        }
        return event;
    }

    private DecompressEvent done() throws InterruptedException {
        DecompressEvent event;
        // Skips start and progress events until the next done event.
        do {
            event = next();
        } while (!event.isDone);
        return event;
    }

    @Test
    public void extractsEveryEntryCountingProgressAndDeletesOrKeepsTheMib() throws Exception {
        File mib = zip("a.mib", "issue.xml", "v1/vertical.xml", "media/clip.mp4");
        File out = new File(tmp.getRoot(), "out");

        // The two-argument enqueue deletes the MIB after a successful extraction, as checked
        // below; the three-argument form with false keeps it.
        assertTrue(scheduler.enqueue(mib.getPath(), out.getPath()));

        DecompressEvent start = next();
        assertTrue(start.isStarted);
        // Three entries give one start event counting 3, then progress 1, 2 and 3, then the done
        // event.
        assertEquals(3, start.mNumOfEntries);
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, next().mProgress);
        }
        DecompressEvent done = next();
        assertTrue(done.isDone);
        assertTrue(done.result);
        assertArrayEquals("bytes of media/clip.mp4".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(out, "media/clip.mp4").toPath()));
        assertTrue(new File(out, "v1/vertical.xml").exists());
        assertFalse(mib.exists());

        File kept = zip("b.mib", "issue.xml");
        assertTrue(scheduler.enqueue(kept.getPath(), new File(tmp.getRoot(), "out2").getPath(), false));
        assertTrue(done().result);
        assertTrue(kept.exists());
    }

    @Test
    public void withoutAnOutputFolderExtractsBesideTheMibUnderItsName() throws Exception {
        // The -v3 suffix is dropped from the folder name: x/issue12-v3.mib extracts into
        // x/issue12, just as y/issue12.mib extracts into y/issue12.
        File versioned = zip("x/issue12-v3.mib", "issue.xml");
        File plain = zip("y/issue12.mib", "issue.xml");

        scheduler.enqueue(versioned.getPath(), null);
        assertTrue(done().result);
        scheduler.enqueue(plain.getPath(), null);
        assertTrue(done().result);

        assertTrue(new File(tmp.getRoot(), "x/issue12/issue.xml").exists());
        assertTrue(new File(tmp.getRoot(), "y/issue12/issue.xml").exists());
    }

    @Test
    public void refusesAFileThatIsQueuedOrRunningUntilItsTaskEnds() throws Exception {
        File first = zip("first.mib", "issue.xml");
        File second = zip("second.mib", "issue.xml");
        // Holds first at its start event so it stays running while the others are enqueued.
        hold = new CountDownLatch(1);

        assertTrue(scheduler.enqueue(first.getPath(), tmp.getRoot() + "/o1", false));
        assertTrue(next().isStarted);
        // Another file is accepted while first runs; it waits in the queue.
        assertTrue(scheduler.enqueue(second.getPath(), tmp.getRoot() + "/o2", false));
        assertFalse("running", scheduler.enqueue(first.getPath(), tmp.getRoot() + "/o1", false));
        assertFalse("queued", scheduler.enqueue(second.getPath(), tmp.getRoot() + "/o2", false));
        // A null path is refused as well.
        assertFalse(scheduler.enqueue(null, null));

        // Releasing the hold lets first finish and second run after it.
        hold.countDown();
        assertTrue(done().result);
        assertTrue(done().result);
        // the executor clears its task after the task has ended
        while (scheduler.executor.getActiveCount() > 0) {
            Thread.sleep(10);
        }
        assertTrue(scheduler.enqueue(first.getPath(), tmp.getRoot() + "/o1", false));
        assertTrue(done().result);
    }

    @Test
    public void failsWithoutIssueXmlOnAnEntryOutsideTheFolderAndOnAFileThatIsNoZip() throws Exception {
        File noIssue = zip("noissue.mib", "v1/vertical.xml");
        // An entry with .. would land outside the output folder, so the whole extraction must fail
        // instead.
        File evil = zip("evil.mib", "issue.xml", "../evil.txt");
        File notZip = new File(tmp.getRoot(), "text.mib");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        // Each bad input must fail, leave no output folder and keep the MIB, even with the
        // two-argument enqueue that deletes it on success.
        for (File mib : new File[] {noIssue, evil, notZip}) {
            File out = new File(tmp.getRoot(), mib.getName() + "-out");
            assertTrue(scheduler.enqueue(mib.getPath(), out.getPath()));
            DecompressEvent done = done();
            assertFalse(mib.getName(), done.result);
            assertFalse(mib.getName(), out.exists());
            assertTrue(mib.exists());
        }
        // Nothing was written one level above the output folders.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void cancelAllFailsTheWaitingTasksAndTheRunningOne() throws Exception {
        File running = zip("running.mib", "issue.xml", "a.txt");
        File waiting1 = zip("w1.mib", "issue.xml");
        File waiting2 = zip("w2.mib", "issue.xml");
        hold = new CountDownLatch(1);
        // running is held at its start event, so w1 and w2 wait in the queue behind it.
        scheduler.enqueue(running.getPath(), tmp.getRoot() + "/r");
        assertTrue(next().isStarted);
        scheduler.enqueue(waiting1.getPath(), tmp.getRoot() + "/w1");
        scheduler.enqueue(waiting2.getPath(), tmp.getRoot() + "/w2");

        // hold is never counted down here, so the running task leaves its wait only by being
        // interrupted.
        scheduler.cancelAll();

        // one failure event each, the waiting ones' and the running one's in any order
        Set<String> failed = new HashSet<>();
        while (failed.size() < 3) {
            DecompressEvent event = next();
            // Progress events count from 1, so an event that is not a start and has progress 0 is
            // a done event, and each of these must report failure.
            if (!event.isStarted && event.mProgress == 0) {
                assertFalse(event.result);
                failed.add(event.mMIBPath);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(running.getPath(), waiting1.getPath(), waiting2.getPath())), failed);
        // Cancelling leaves the MIB file in place.
        assertTrue(running.exists());
        // After cancelAll the scheduler refuses new work.
        assertFalse("refused once cancelled", scheduler.enqueue(waiting1.getPath(), tmp.getRoot() + "/w1"));
    }
}
