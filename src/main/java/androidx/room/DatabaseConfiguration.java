/*
 * Holds the settings a Room database is opened with, as public final fields set once by the
 * constructor, and decides whether moving between two schema versions must go through a migration.
 * isMigrationRequired combines requireMigration, allowDestructiveMigrationOnDowngrade and the
 * private set of exempt start versions. The set is kept as the reference passed in.
 */
package androidx.room;

import android.content.Context;

import sqlite.OpenHelper;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class DatabaseConfiguration {

    public final Context context;
    public final String name;
    public final RoomDatabase.MigrationContainer migrationContainer;
    public final RoomDatabase.JournalMode journalMode;
    public final Executor queryExecutor;
    public final Executor transactionExecutor;
    public final List<RoomDatabase.Callback> callbacks;
    public final OpenHelper.Factory sqliteOpenHelperFactory;
    public final boolean allowMainThreadQueries;
    public final File databaseFile;
    public final boolean multiInstanceInvalidation;
    public final boolean requireMigration;
    public final String journalFileName;
    public final boolean allowDestructiveMigrationOnDowngrade;
    /**
     * Start versions for which no migration is required; null means no version is exempt.
     */
    private final Set<Integer> migrationNotRequiredFrom;

    public DatabaseConfiguration(Context context, String name, OpenHelper.Factory sqliteOpenHelperFactory, RoomDatabase.MigrationContainer migrationContainer, List<RoomDatabase.Callback> callbacks, boolean allowMainThreadQueries, RoomDatabase.JournalMode journalMode, Executor queryExecutor, Executor transactionExecutor, boolean multiInstanceInvalidation, boolean requireMigration, boolean allowDestructiveMigrationOnDowngrade, Set<Integer> migrationNotRequiredFrom, String journalFileName, File databaseFile) {
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.context = context;
        this.name = name;
        this.migrationContainer = migrationContainer;
        this.callbacks = callbacks;
        this.allowMainThreadQueries = allowMainThreadQueries;
        this.journalMode = journalMode;
        this.queryExecutor = queryExecutor;
        this.transactionExecutor = transactionExecutor;
        this.multiInstanceInvalidation = multiInstanceInvalidation;
        this.requireMigration = requireMigration;
        this.allowDestructiveMigrationOnDowngrade = allowDestructiveMigrationOnDowngrade;
        this.migrationNotRequiredFrom = migrationNotRequiredFrom;
        this.journalFileName = journalFileName;
        this.databaseFile = databaseFile;
    }

    /**
     * Examples: going from 3 to 2 with allowDestructiveMigrationOnDowngrade true returns false.
     * Going from 1 to 2 with requireMigration true returns false if the set holds 1, and true if
     * the set is null or lacks 1.
     */
    public boolean isMigrationRequired(int fromVersion, int toVersion) {
        // Only a real downgrade skips the check here, so equal versions fall through to the rule
        // below.
        if ((fromVersion > toVersion) && this.allowDestructiveMigrationOnDowngrade) {
            return false;
        }
        // With requireMigration false this is false whatever the set holds. Otherwise it is false
        // only for a start version listed in the set.
        return this.requireMigration && (this.migrationNotRequiredFrom == null || !this.migrationNotRequiredFrom.contains(fromVersion));
    }
}
