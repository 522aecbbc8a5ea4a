/*
 * Stands in the place of the web-file encryption step. Callers must expect encrypt to throw an
 * IOException for any pair of files.
 */
package fileutil;

import java.io.File;
import java.io.IOException;

/**
 * Encrypts the app's web files. The cipher that hides them is not in this tree: encrypt writes
 * nothing and fails.
 */
public class FileEncryptor {
    public void encrypt(File in, File out) throws IOException {
        throw new IOException("no cipher for the web files in this build: " + in + " is not encrypted");
    }
}
