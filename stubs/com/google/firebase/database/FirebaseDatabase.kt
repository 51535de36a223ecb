/*
 * Stand-in for Firebase's Realtime Database, which the registry doesn't serve and whose server
 * can't be had here: only the members this app calls, over one in-memory tree in this process.
 * Listeners are called at once, on the caller's thread.
 */
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, names(path))

    internal fun node(path: List<String>) = path.fold(root as Any?) { node, name -> (node as? Map<*, *>)?.get(name) }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        internal fun names(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String?,
    private val equalTo: Any?
) {
    fun equalTo(value: String?) = Query(database, path, orderBy, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        var value = database.node(path)
        if (orderBy != null) {
            value = (value as? Map<*, *>).orEmpty().filterValues { (it as? Map<*, *>)?.get(orderBy) == equalTo }
        }
        listener.onDataChange(DataSnapshot(DatabaseReference(database, path), value))
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, null, null) {

    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.names(pathString))

    fun orderByChild(path: String) = Query(database, this.path, path, null)

    /** Stores the value at this path, replacing what was there; null removes it. */
    fun setValue(value: Any?) {
        if (value == null) return removeValue()
        var node = database.root
        for (name in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[name] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[name] = it }
        }
        node[path.last()] = value
    }

    fun removeValue() {
        (database.node(path.dropLast(1)) as? HashMap<*, *>)?.remove(path.last())
    }
}

class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {
    val key: String? get() = ref.key

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().map { DataSnapshot(ref.child(it.key as String), it.value) }
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
