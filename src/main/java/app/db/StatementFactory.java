/*
 * Builds a FrameworkSQLiteOpenHelper from each support Configuration, copying its context,
 * database name, callback and no-backup flag, and keeps no state between calls.
 */
package app.db;

import m.SupportSQLiteOpenHelper;

public final class StatementFactory implements SupportSQLiteOpenHelper.OpenHelperFactory {

    public StatementFactory() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelper(
                configuration.context,
                configuration.name,
                configuration.callback,
                configuration.useNoBackup);
    }
}
