// Stand-in for the Firebase Realtime Database client's reference to one path (see FirebaseDatabase.kt).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference {
        if (pathString.any { it in ".#$[]" || it < ' ' || it == '\u007f' }) {
            throw DatabaseException("Invalid database path: $pathString (keys may not hold '.', '#', '$', '[', ']' or control characters)")
        }
        return DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })
    }

    fun push(): DatabaseReference = child(database.pushKey())

    fun setValue(value: Any?): Task<Void> = updateChildren(mapOf("" to value))

    fun removeValue(): Task<Void> = setValue(null)

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.write(update.map { (childPath, value) -> child(childPath).path to value })
        return Tasks.forResult(null)
    }

    /**
     * Here the task is already complete when returned, so its result can be read at once; the real
     * client completes get() later, after asking the server.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(database.snapshot(path))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = database.snapshot(path)
        FirebaseDatabase.post { listener.onDataChange(snapshot) }
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.addChildListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) = database.removeChildListener(path, listener)
}
