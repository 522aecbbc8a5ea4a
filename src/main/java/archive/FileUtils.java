package archive;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * zip4j's file checks under the name the archive pieces use.
 */
class FileUtils {
	static boolean isStringNotNullAndNotEmpty(String str) {
		return Zip4jUtil.isStringNotNullAndNotEmpty(str);
	}

	static boolean checkFileReadAccess(String path) throws ZipException {
		return Zip4jUtil.checkFileReadAccess(path);
	}
}
