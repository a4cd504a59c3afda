package com.weltano.workouttracker.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local store, one table a record type. Deletions only set the deleted flag, and every change
 * sets dirty, so that both reach the server on the next sync.
 */
class WorkoutDatabase(context: Context) : SQLiteOpenHelper(context, "workouts.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        val flags = "updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL, dirty INTEGER NOT NULL"
        db.execSQL("CREATE TABLE machines (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, lastUsedAt INTEGER NOT NULL, $flags)")
        db.execSQL("CREATE TABLE workouts (id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL, startedAt INTEGER NOT NULL, endedAt INTEGER, notes TEXT NOT NULL, $flags)")
        db.execSQL("CREATE TABLE sets (id TEXT PRIMARY KEY NOT NULL, workoutId TEXT NOT NULL, machineId TEXT NOT NULL, reps INTEGER NOT NULL, weight REAL NOT NULL, notes TEXT NOT NULL, position INTEGER NOT NULL, $flags)")
        db.execSQL("CREATE INDEX index_sets_workoutId ON sets (workoutId)")
        db.execSQL("CREATE INDEX index_sets_machineId ON sets (machineId)")
        db.execSQL("CREATE INDEX index_sets_workoutId_position ON sets (workoutId, position)")
        db.execSQL("CREATE TABLE photos (id TEXT PRIMARY KEY NOT NULL, workoutId TEXT NOT NULL, localPath TEXT NOT NULL, mimeType TEXT NOT NULL, caption TEXT NOT NULL, $flags)")
        db.execSQL("CREATE INDEX index_photos_workoutId ON photos (workoutId)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Workouts that are not deleted, newest first. */
    fun getWorkouts(): List<Workout> = query("workouts", "deleted = 0", emptyArray(), "startedAt DESC", ::workout)

    fun getWorkout(id: String): Workout? = query("workouts", "id = ?", arrayOf(id), null, ::workout).firstOrNull()

    fun getDetail(id: String): WorkoutDetail? {
        val workout = getWorkout(id)?.takeUnless { it.deleted } ?: return null
        val photos = query("photos", "workoutId = ? AND deleted = 0", arrayOf(id), "rowid", ::photo)
        return WorkoutDetail(workout, getSets(id, includeDeleted = false), photos)
    }

    fun getMachines(includeDeleted: Boolean): List<Machine> =
        query("machines", if (includeDeleted) null else "deleted = 0", emptyArray(), "name COLLATE NOCASE", ::machine)

    fun getSets(workoutId: String, includeDeleted: Boolean): List<WorkoutSet> =
        query("sets", if (includeDeleted) "workoutId = ?" else "workoutId = ? AND deleted = 0", arrayOf(workoutId), "position", ::set)

    fun upsertMachine(value: Machine) = upsert("machines", value.id, value.updatedAt, value.deleted, value.dirty) {
        put("name", value.name)
        put("description", value.description)
        put("lastUsedAt", value.lastUsedAt)
    }

    fun upsertWorkout(value: Workout) = upsert("workouts", value.id, value.updatedAt, value.deleted, value.dirty) {
        put("title", value.title)
        put("startedAt", value.startedAt)
        put("endedAt", value.endedAt)
        put("notes", value.notes)
    }

    fun upsertSet(value: WorkoutSet) = upsert("sets", value.id, value.updatedAt, value.deleted, value.dirty) {
        put("workoutId", value.workoutId)
        put("machineId", value.machineId)
        put("reps", value.reps)
        put("weight", value.weight)
        put("notes", value.notes)
        put("position", value.position)
    }

    fun upsertPhoto(value: WorkoutPhoto) = upsert("photos", value.id, value.updatedAt, value.deleted, value.dirty) {
        put("workoutId", value.workoutId)
        put("localPath", value.localPath)
        put("mimeType", value.mimeType)
        put("caption", value.caption)
    }

    /** Returns the number of workouts marked, 0 when the id is unknown or already deleted. */
    fun markWorkoutDeleted(id: String, at: Long): Int = writableDatabase.update(
        "workouts",
        ContentValues().apply {
            put("deleted", true)
            put("dirty", true)
            put("updatedAt", at)
        },
        "id = ? AND deleted = 0",
        arrayOf(id),
    )

    /** Every dirty record, deleted ones included. */
    fun dirtyBundle() = SyncBundle(
        machines = query("machines", "dirty = 1", emptyArray(), null, ::machine),
        workouts = query("workouts", "dirty = 1", emptyArray(), null, ::workout),
        sets = query("sets", "dirty = 1", emptyArray(), null, ::set),
        photos = query("photos", "dirty = 1", emptyArray(), null, ::photo),
    )

    fun markClean(bundle: SyncBundle) = inTransaction {
        val clean = ContentValues().apply { put("dirty", false) }
        listOf(
            "machines" to bundle.machines.map { it.id },
            "workouts" to bundle.workouts.map { it.id },
            "sets" to bundle.sets.map { it.id },
            "photos" to bundle.photos.map { it.id },
        ).forEach { (table, ids) -> ids.forEach { id -> update(table, clean, "id = ?", arrayOf(id)) } }
    }

    /** Stores the server's records as they come; they arrive clean. */
    fun applyRemote(bundle: SyncBundle) = inTransaction {
        bundle.machines.forEach(::upsertMachine)
        bundle.workouts.forEach(::upsertWorkout)
        bundle.sets.forEach(::upsertSet)
        bundle.photos.forEach(::upsertPhoto)
    }

    /** Stats of every machine that is not deleted, from the sets that are left in live workouts. */
    fun getMachineStats(): Map<String, MachineStats> {
        val accumulators = getMachines(includeDeleted = false).associate { it.id to MachineStatsAccumulator(it.id) }
        // The accumulator takes the first set as the last one performed, so newest first.
        readableDatabase.rawQuery(
            "SELECT s.machineId, s.workoutId, s.reps, s.weight, s.updatedAt FROM sets s " +
                "JOIN workouts w ON w.id = s.workoutId WHERE s.deleted = 0 AND w.deleted = 0 " +
                "ORDER BY w.startedAt DESC, s.position DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                accumulators[cursor.getString(0)]
                    ?.add(cursor.getString(1), cursor.getInt(2), cursor.getDouble(3), cursor.getLong(4))
            }
        }
        return accumulators.mapValues { it.value.toStats() }
    }

    private fun upsert(table: String, id: String, updatedAt: Long, deleted: Boolean, dirty: Boolean, fields: ContentValues.() -> Unit) {
        val values = ContentValues().apply {
            put("id", id)
            put("updatedAt", updatedAt)
            put("deleted", deleted)
            put("dirty", dirty)
            fields()
        }
        // An update first keeps the row's place, so photos stay in the order they were added.
        if (writableDatabase.update(table, values, "id = ?", arrayOf(id)) == 0) {
            writableDatabase.insertOrThrow(table, null, values)
        }
    }

    private fun inTransaction(block: SQLiteDatabase.() -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun <T> query(table: String, where: String?, args: Array<String>, order: String?, read: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, where, args, null, null, order).use { cursor ->
            buildList { while (cursor.moveToNext()) add(read(cursor)) }
        }

    private fun Cursor.string(column: String) = getString(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.flag(column: String) = long(column) != 0L

    private fun machine(c: Cursor) = Machine(
        id = c.string("id"),
        name = c.string("name"),
        description = c.string("description"),
        lastUsedAt = c.long("lastUsedAt"),
        updatedAt = c.long("updatedAt"),
        deleted = c.flag("deleted"),
        dirty = c.flag("dirty"),
    )

    private fun workout(c: Cursor) = Workout(
        id = c.string("id"),
        title = c.string("title"),
        startedAt = c.long("startedAt"),
        endedAt = c.getColumnIndexOrThrow("endedAt").let { if (c.isNull(it)) null else c.getLong(it) },
        notes = c.string("notes"),
        updatedAt = c.long("updatedAt"),
        deleted = c.flag("deleted"),
        dirty = c.flag("dirty"),
    )

    private fun set(c: Cursor) = WorkoutSet(
        id = c.string("id"),
        workoutId = c.string("workoutId"),
        machineId = c.string("machineId"),
        reps = c.long("reps").toInt(),
        weight = c.getDouble(c.getColumnIndexOrThrow("weight")),
        notes = c.string("notes"),
        position = c.long("position").toInt(),
        updatedAt = c.long("updatedAt"),
        deleted = c.flag("deleted"),
        dirty = c.flag("dirty"),
    )

    private fun photo(c: Cursor) = WorkoutPhoto(
        id = c.string("id"),
        workoutId = c.string("workoutId"),
        localPath = c.string("localPath"),
        mimeType = c.string("mimeType"),
        caption = c.string("caption"),
        updatedAt = c.long("updatedAt"),
        deleted = c.flag("deleted"),
        dirty = c.flag("dirty"),
    )
}
