/*
 * Claims a free file name next to the given one by adding a numbered suffix before the extension.
 */
package r4;

import java.io.File;
import java.io.IOException;

/**
 * Picks a free name beside a file that exists: "name(1).ext", "name(2).ext", ...
 */
public class FileRenamer {
    /**
     * Returns the file itself when it does not exist yet, else the first free numbered sibling;
     * the returned file is created, so that no other download takes the name.
     */
    public File rename(File file) throws IOException {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".profile", whole, which gives
        // ".profile(1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate = file;
        // createNewFile is atomic and returns false when the name exists, so each try both tests
        // and claims the name; for example, with "a.txt" taken the next tries are "a(1).txt", then
        // "a(2).txt".
        for (int i = 1; !candidate.createNewFile(); i++) {
            candidate = new File(file.getParentFile(), base + "(" + i + ")" + ext);
        }
        return candidate;
    }
}
