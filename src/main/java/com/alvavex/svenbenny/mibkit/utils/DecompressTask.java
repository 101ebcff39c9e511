/*
 * Extracts one zip archive at mibPath into decompressPath on the scheduler's executor thread and
 * reports over EventBus. It posts a start event with the entry count, then one progress event per
 * entry, then a final done event carrying the result. Every event comes from
 * scheduler.createEvent, so its class follows the scheduler's eventClass. The task also reads the
 * scheduler's showNotification and notification fields and shares its static notificationId
 * counter. Success needs every entry extracted plus an issue.xml in the output folder; on failure
 * the folder is deleted, and on success the source archive is optionally deleted.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import de.greenrobot.event.EventBus;

class DecompressTask implements Runnable {
	final DecompressScheduler scheduler;
	/**
	 * Held weakly so a queued task does not keep the context alive; if the context has been
	 * collected by the end, no notification is shown.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * Package-visible because the scheduler compares it against running and queued tasks to refuse
	 * a second enqueue for the same file.
	 */
	String mibPath;
	private String decompressPath;
    private boolean deleteSourceAfter;

	public DecompressTask(final DecompressScheduler scheduler, final Context context, String mibPath,
                          String decompressPath, boolean deleteSourceAfter) {
		this.scheduler = scheduler;
		contextRef = new WeakReference<Context>(context);
		this.mibPath = mibPath;
        this.decompressPath = decompressPath;
        this.deleteSourceAfter = deleteSourceAfter;
	}

	@Override
	public void run() {
        boolean decompressSuccess = false;

        ZipFile zipFile = null;
        try {
            // Clears any earlier output first, so files left by a previous attempt never mix with
            // the new contents.
            FileUtils.deleteQuietly(new File(decompressPath));

            zipFile = new ZipFile(mibPath);

            // The entries are listed up front so the total count is known before the start event
            // is posted.
            ArrayList<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());

            DecompressEvent event = scheduler.createEvent();
            event.isStarted = true;
            event.mNumOfEntries = zipEntries.size();
            event.mMIBPath = mibPath;
            event.mDecompressPath = decompressPath;

            EventBus.getDefault().post(event);

            // One event instance is reused for every progress post; only mProgress changes between
            // posts, so subscribers receive the same object each time.
            DecompressEvent progressEvent = scheduler.createEvent();
            progressEvent.mNumOfEntries = zipEntries.size();
            progressEvent.mMIBPath = mibPath;
            progressEvent.mDecompressPath = decompressPath;

            int count = 0;
            for (ZipEntry entry : zipEntries) {
                // cancelAll calls shutdownNow, which interrupts this worker; the check turns that
                // interrupt into an exception caught below, so the partial folder is deleted and a
                // failed done event is posted.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IllegalThreadStateException("Thread was interrupted");
                }

                // reject entries that would be written outside of the target folder
                File target = new File(decompressPath, entry.getName());
                // The appended separator makes the prefix test exact: with target /data/out, an
                // entry resolving to /data/outx/a fails because it does not start with /data/out/.
                if (!target.getCanonicalPath().startsWith(new File(decompressPath).getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside of target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(new File(decompressPath, entry.getName()));
                } else {
                    File entryFile = new File(decompressPath, entry.getName());
                    FileUtils.forceMkdir(entryFile.getParentFile());

                    DebugLog.debug(DecompressScheduler.TAG, "Extracting: " + entry);
                    BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(entryFile));
                    try {
                        IOUtils.copy(inputStream, outputStream);
                    } finally {
                        // On KITKAT and later, close errors are swallowed; below it they propagate
                        // to the outer catch and fail the whole extraction.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            IOUtils.closeQuietly(inputStream);
                            IOUtils.closeQuietly(outputStream);
                        } else {
                            inputStream.close();
                            outputStream.close();
                        }
                    }
                }

                // count runs from 1 to N, so the last progress event has mProgress equal to
                // mNumOfEntries.
                progressEvent.mProgress = ++count;
                EventBus.getDefault().post(progressEvent);
            }
            decompressSuccess = true;
        } catch (Exception e) {
            // Any exception, including the interrupt check, lands here with decompressSuccess
            // still false; zipFile prints as null if opening the archive failed.
            DebugLog.error(DecompressScheduler.TAG, "Error while extracting file " + zipFile, e);
        } finally {
            if (zipFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    IOUtils.closeQuietly(zipFile);
                } else {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (decompressSuccess) {
            // A clean extraction only counts as success if issue.xml sits directly in the output
            // folder, for example <decompressPath>/issue.xml.
            decompressSuccess = new File(decompressPath + File.separator + "issue.xml").exists();
        }

        if (! decompressSuccess) {
            // On failure the partial output is removed, but the source archive is always kept.
            FileUtils.deleteQuietly(new File(decompressPath));
        } else if (deleteSourceAfter) {
            File magfile = new File(mibPath);
            // A failed delete is only logged; the result stays true.
            if (! magfile.delete()) {
                DebugLog.warning(DecompressScheduler.TAG, "unable to delete mib file: " + magfile.toString());
            }
        }

        if (scheduler.showNotification && decompressSuccess) {
            Context context = contextRef.get();
            if (context != null) {
                NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The static counter gives each completion its own id so notifications do not
                // replace each other; it is shared by all scheduler instances.
                nmgr.notify(DecompressScheduler.notificationId++, scheduler.notification);
            }
        }

        DecompressEvent event = scheduler.createEvent();
        event.mMIBPath = mibPath;
        event.mDecompressPath = decompressPath;
        event.result = decompressSuccess;
        event.isDone = true;

        // The done event is posted whether extraction succeeded or failed, with result carrying
        // the outcome.
        EventBus.getDefault().post(event);
	}
}
