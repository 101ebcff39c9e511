package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Runs MIB extractions off the calling thread and hands each one a DecompressTask; duplicate
 * requests for the same file are refused.
 */
public class DecompressScheduler {
	static final String TAG = DecompressScheduler.class.getSimpleName();
	private final Context appContext;

	public volatile ThreadPoolExecutor executor;

	// Id for the next completion notification
	static int notificationId = 0;

	public Class<? extends DecompressEvent> eventClass = DecompressEvent.class;
	boolean showNotification = false;

	Runnable runningTask;
	Notification notification;

	/**
	 * Decompressor constructor
	 * @param context
	 * 			An instance of Context class.
	 */
	public DecompressScheduler(Context context) {
		this.appContext = context.getApplicationContext();

		// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past its core
		// size, so tasks run one at a time in enqueue order.
		executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {

			@Override
			protected void beforeExecute(Thread thread, Runnable runnable) {
				super.beforeExecute(thread, runnable);

				// remember the task that is being run
				runningTask = runnable;
			}

			@Override
			protected void afterExecute(Runnable runnable, Throwable throwable) {
				super.afterExecute(runnable, throwable);
				runningTask = null;
			}

		};
		// Lets the single worker thread exit after 5 seconds idle, so an unused scheduler holds no
		// thread.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * eventClass must have an accessible no-arg constructor; otherwise null is returned.
	 */
	protected final DecompressEvent createEvent() {
		try {
			return eventClass.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final void cancelAll() {
		if (! executor.isShutdown()) {
			// shutdownNow interrupts the running task and returns the queued ones. After this the
			// executor accepts no new tasks.
			List<Runnable> notStarted = executor.shutdownNow();

			EventBus bus = EventBus.getDefault();
			for (Runnable r : notStarted) {
				// Each task that never started still gets a failure event for its MIB path.
				DecompressTask task = (DecompressTask) r;
				DecompressEvent event = createEvent();
				event.result = false;
				event.mMIBPath = task.mibPath;

				bus.post(event);
			}
		}
	}

    /**
     * Adds a task to the queue to decompress the contents of the given MIB file into the given output folder.
     * @param filePath
     * 		The absolute path of the MIB file to be decompressed
     * @param outputPath
     * 		The path of the directory where the MIB file will be extracted into
     * @return <code>true</code> if the task was queued successfully, <code>false</code> if the file path is null,
     * a task for the same file is already running or queued, or cancelAll has shut the scheduler down.
     */
    public final boolean enqueue(String filePath, String outputPath) {
        return enqueue(filePath, outputPath, true);
    }

    /**
	 * Adds a task to the queue to decompress the contents of the given MIB file into the given output folder.
	 * @param filePath
	 * 		The absolute path of the MIB file to be decompressed
	 * @param outputPath
	 * 		The path of the directory where the MIB file will be extracted into
	 * @return <code>true</code> if the task was queued successfully, <code>false</code> if the file path is null,
	 * a task for the same file is already running or queued, or cancelAll has shut the scheduler down.
	 */
	public final boolean enqueue(String filePath, String outputPath, boolean deleteMIBFileOnCompletion) {
		if (filePath == null || executor.isShutdown()) {
			return false;
		}

		// outputPath can be null, in which case the folder where the contents
		// will be extracted is derived from the MIB file path
        String folderPath;
        if (outputPath == null) {
            // Example: "/sdcard/mag/issue12-v3.mib" gives "/sdcard/mag/issue12" (cut at the last
            // '-'), and "/sdcard/mag/issue12.mib" gives the same (last 4 characters dropped).
            File file = new File(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
            if (file.getName().contains("-")) {
                folderPath = filePath.substring(0, filePath.lastIndexOf("-"));
            } else {
                folderPath = filePath.substring(0, filePath.length() - 4);
            }
        } else folderPath = outputPath;

		// check if there's a currently running worker working on the same magfile
		if (runningTask instanceof DecompressTask
				&& ((DecompressTask) runningTask).mibPath.equals(filePath)) {
			return false;
		}

		// check if a task for the same file is already waiting in the queue
		if (! executor.getQueue().isEmpty()) {
			for (Runnable queued : executor.getQueue()) {
				// Paths are compared as plain strings, so two spellings of the same file are not
				// treated as duplicates.
				if (((DecompressTask) queued).mibPath.equals(filePath)) {
					return false;
				}
			}
		}

		DecompressTask task = new DecompressTask(this, appContext, filePath, folderPath, deleteMIBFileOnCompletion);

		executor.execute(task);
		return true;
	}
}
