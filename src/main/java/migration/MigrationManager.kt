/*
 * Holds only the persistence that migration tasks read and write.
 */
package migration

import local.SqlitePersistence

class MigrationManager(val persistence: SqlitePersistence)
