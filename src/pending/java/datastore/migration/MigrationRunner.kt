/*
 * Builds a single suspend migration step from an ordered list of migrations, and runs it inside a
 * MigrationScope. Each migration checks and transforms the data passed on by the one before it.
 * Clean-up work for each migration that ran is saved and only executed after withMigrations
 * returns.
 */
package datastore.migration

abstract class MigrationRunner {
    companion object {
        fun createMigration(migrations: List<Migration>): suspend MigrationScope.() -> Unit =
            { runMigrations(migrations, this) }

        private suspend fun runMigrations(
            migrations: List<Migration>,
            scope: MigrationScope,
        ) {
            val migrationJobs = mutableListOf<suspend () -> Unit>()

            scope.withMigrations { startingData ->
                var data = startingData
                // Migrations run in list order. A migration whose check fails on the current data
                // is skipped and gets no clean-up job.
                for (migration in migrations) {
                    if (migration.isMigrationNeeded(data)) {
                        migrationJobs.add { migration.cleanUp() }
                        data = migration.migrate(data)
                    }
                }
                data
            }

            // run all the clean-up jobs, collecting every failure
            var exception: Throwable? = null
            // Clean-ups run in the same order as their migrations. If withMigrations throws,
            // control never reaches this loop, so no clean-up runs.
            migrationJobs.forEach {
                try {
                    it()
                } catch (e: Throwable) {
                    // The first failure becomes the exception that is thrown. Each later one is
                    // attached to it as suppressed, so the remaining clean-ups still run.
                    if (exception == null) {
                        exception = e
                    } else {
                        exception!!.addSuppressed(e)
                    }
                }
            }

            exception?.let { throw it }
        }
    }

}
