/*
 * Immutable answer whose constructor is package-private, so only code in this package, DbManager,
 * builds it. On FAIL only status, source and error are set, and the other getters return null.
 * Because toString returns the status, string concatenation yields "SUCCESS" or "FAIL".
 */
package n4;

/**
 * Answer of a DbManager call on a database file: its status ("SUCCESS" or "FAIL") and either
 * the database or the error.
 */
public class DbResult {
    private final String status;
    private final String path;
    private final String alias;
    private final String source;
    private final String name;
    private final String error;

    DbResult(String status, String path, String alias, String source, String name, String error) {
        this.status = status;
        this.path = path;
        this.alias = alias;
        this.source = source;
        this.name = name;
        this.error = error;
    }

    public String getStatus() {
        return status;
    }

    /** The database file's absolute path. */
    public String getPath() {
        return path;
    }

    /** The file's name without its extension. */
    public String getAlias() {
        return alias;
    }

    /** The path or name the page gave. */
    public String getSource() {
        return source;
    }

    /** The file's name. */
    public String getName() {
        return name;
    }

    /**
     * Null on success; on failure, the text DbManager passed in, which may be "null" when an
     * exception had no message.
     */
    public String getError() {
        return error;
    }

    /** The status: the old wnLocalDb calls answer with the result itself as their status. */
    @Override
    public String toString() {
        return status;
    }
}
