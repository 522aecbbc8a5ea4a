/*
 * Computes the CRC-32 checksum of a file on disk by reading it in fixed-size chunks. A
 * ProgressMonitor can optionally receive progress and stop the work early. The one-argument
 * overload passes a null monitor, so it reads the whole file with no progress updates or cancel
 * checks.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import app.errors.CodedException;
import net.lingala.zip4j.util.Zip4jUtil;
import progress.ProgressMonitor;

public class FileCrc {
	public static long computeFileCRC(String fileName) throws CodedException {
		return computeFileCRC(fileName, null);
	}

	/**
	 * 파일의 Crc 값을 구한다. 작업이 취소되면 0을 반환한다.
	 * @param fileName 파일이름
	 */
	public static long computeFileCRC(String fileName, ProgressMonitor progressMonitor) throws CodedException {
		if (!Zip4jUtil.isStringNotNullAndNotEmpty(fileName))
			throw new CodedException("input file is null or empty, cannot calculate CRC for the file");
		InputStream is = null;
		try {
			Zip4jUtil.checkFileReadAccess(fileName);
			is = new FileInputStream(new File(fileName));
			// This is a 16 KB buffer. A read can return fewer bytes than that, so update uses len
			// rather than the buffer length.
			byte[] crc = new byte[16384];

			CRC32 crc32 = new CRC32();
			int len = 0;
			while ((len = is.read(crc)) != -1) {
				crc32.update(crc, 0, len);
				if (progressMonitor != null) {
					progressMonitor.updateWorkCompleted(len);
					// Cancellation is checked after each chunk, so the chunk just read is already
					// counted. The monitor is then marked cancelled and ready, and 0 is returned
					// in place of a checksum.
					if (progressMonitor.isCancelAllTasks()) {
						progressMonitor.setResult(ProgressMonitor.RESULT_CANCELLED);
						progressMonitor.setState(ProgressMonitor.STATE_READY);
						return 0L;
					}
				}
			}
			return crc32.getValue();
		} catch (IOException e) {
			throw new CodedException(e);
		} catch (Exception e) {
			// Any other exception thrown in the try block is also wrapped in a CodedException.
			throw new CodedException(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					throw new CodedException("error while closing the file after calculating crc");
				}
		}
	}
}
