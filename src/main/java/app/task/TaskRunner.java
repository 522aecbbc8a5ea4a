/*
 * Wraps zip4j extraction for one ZipModel, handed in at construction, and turns zip4j's
 * ZipException into CodedException. One entry can be extracted under an optional new name, or a
 * list of entries under their own names. Every extraction goes into the caller's output path with
 * the caller's parameters and progress monitor.
 */
package app.task;

import java.util.ArrayList;

import app.errors.CodedException;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.Unzip;
import progress.ProgressMonitor;

/**
 * Extracts entries of one zip file for the task threads, with zip4j.
 */
class TaskRunner {
    /**
     * Describes the zip file every extraction reads from. It is fixed for this runner's lifetime.
     */
    private final ZipModel zipModel;

    TaskRunner(ZipModel zipModel) {
        this.zipModel = zipModel;
    }

    /** Extracts one entry into outPath, under newName when one is given. */
    void processRequest(FileHeader entry, String outPath, UnzipParameters options, String newName,
                        ProgressMonitor progressMonitor) throws CodedException {
        try {
            // A fresh Unzip is built for each single-entry request. A null newName leaves the
            // entry under its stored name.
            new Unzip(zipModel).extractFile(entry, outPath, options, newName, progressMonitor, false);
        } catch (ZipException e) {
            throw new CodedException(e);
        }
    }

    /** Extracts the given entries (FileHeaders) into outPath. */
    void processItems(ArrayList entries, UnzipParameters options, ProgressMonitor progressMonitor,
                      String outPath) throws CodedException {
        try {
            // One Unzip serves the whole list. The first ZipException ends the loop, so entries
            // already written stay on disk and later ones are skipped.
            Unzip unzip = new Unzip(zipModel);
            for (Object entry : entries) {
                // The list is raw, so each element must be a FileHeader. Any other element throws
                // ClassCastException, which is not turned into CodedException.
                unzip.extractFile((FileHeader) entry, outPath, options, null, progressMonitor, false);
            }
        } catch (ZipException e) {
            throw new CodedException(e);
        }
    }
}
