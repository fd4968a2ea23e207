/*
 * Runs a parameterised SELECT of every column on one table and reads the whole cursor into a list
 * of maps from column name to string value. use closes the cursor even when reading it throws.
 */
package app.query

import android.database.sqlite.SQLiteDatabase

class QueryTarget(val database: SQLiteDatabase, val table: String)

// The selection takes its values from the arguments; none are spliced into the SQL.
class QueryOptions(val selection: String?, val arguments: Array<String>?)

// Runs queries on android's SQLite; each row comes back as its column names mapped to values.
class QueryService {
    suspend fun execute(target: QueryTarget, options: QueryOptions): List<Map<String, String?>> =
        target.database.query(target.table, null, options.selection, options.arguments, null, null, null).use { cursor ->
            List(cursor.count) {
                // List calls its builder for indices 0 upwards in order, so each call moves the
                // cursor one row on and element i is row i.
                cursor.moveToNext()
                // getString gives null for SQL NULL and the text form of a number, so an integer
                // id of 1 comes back as "1".
                cursor.columnNames.withIndex().associate { (i, name) -> name to cursor.getString(i) }
            }
        }
}
