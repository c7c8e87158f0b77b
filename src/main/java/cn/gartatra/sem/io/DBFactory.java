/*
 * Creates a DB by delegating to SqliteDB.getInstance with the given file.
 */
package cn.gartatra.sem.io;

import java.io.File;

public class DBFactory {

    public static DB createDB(File dbFile) {
        return SqliteDB.getInstance(dbFile);
    }
}
