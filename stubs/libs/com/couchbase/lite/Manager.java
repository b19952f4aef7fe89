/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Opens databases by name; the same files dir and name give the same database again until it is deleted. */
public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private static final Map<String, Database> OPEN = new ConcurrentHashMap<>();

    private final Context context;

    public Manager(Context context, ManagerOptions options) throws IOException {
        this.context = context;
    }

    public Database getDatabase(String name) throws CouchbaseLiteException {
        String path = context.getFilesDir().getAbsolutePath() + "/" + name;
        Database database = OPEN.get(path);
        if (database == null || database.isDeleted()) {
            database = new Database(name);
            OPEN.put(path, database);
        }
        return database;
    }
}
