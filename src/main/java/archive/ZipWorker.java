/*
 * Runs zip4j archive operations for the zip task threads and turns zip4j's ZipException into
 * CodedException, so callers handle a single exception type.
 */
package archive;

import java.io.File;

import app.errors.CodedException;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.unzip.Unzip;
import net.lingala.zip4j.util.ArchiveMaintainer;
import progress.ProgressMonitor;

/**
 * The work of the zip task threads, done by zip4j.
 */
class ZipWorker {

	/** Extracts every entry into destDir and ends the monitor. */
	void extractZipFile(ZipModel zipModel, File destDir, ProgressMonitor progressMonitor) throws CodedException {
		try {
			new Unzip(zipModel).extractAll(new UnzipParameters(), destDir.getPath(), progressMonitor, false);
			// Reached only when extractAll returns normally; on a ZipException the monitor is not
			// ended here.
			progressMonitor.endProgressMonitorSuccess();
		} catch (ZipException e) {
			throw new CodedException(e);
		}
	}

	/**
	 * Starts removing one entry through ArchiveMaintainer, reporting to the monitor; unlike
	 * extraction, this method never ends the monitor itself.
	 */
	void initRemoveZipFile(ZipModel zipModel, FileHeader entry, ProgressMonitor progressMonitor) throws CodedException {
		try {
			new ArchiveMaintainer().initRemoveZipFile(zipModel, entry, progressMonitor);
		} catch (ZipException e) {
			throw new CodedException(e);
		}
	}
}
