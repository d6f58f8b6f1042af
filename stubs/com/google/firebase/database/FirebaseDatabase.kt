// Stand-in for Firebase Realtime Database: one in-memory tree shared by the process, no server.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    /**
     * A new object per call, unlike the real singleton; all share one Tree.
     */
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()

        /** For tests: an empty tree with no listeners, as a new process starts with. */
        fun clearForTests() = Tree.clear()
    }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    /**
     * Does nothing; with no server there is nothing to sync.
     */
    fun keepSynced(keepSynced: Boolean) {}

    /** A Map is stored as nested nodes, an Int as a Long; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        Tree.write(path, value)
        return Tasks.forResult(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.add(Registration(path, listener, false))
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Tree.add(Registration(path, listener, true))

    fun removeEventListener(listener: ValueEventListener) = Tree.remove(path, listener)
}

/** [value]: null if empty, the leaf, or a HashMap of the children. */
class DataSnapshot internal constructor(val value: Any?) {
    val childrenCount: Long get() = (value as? Map<*, *>)?.size?.toLong() ?: 0L
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError internal constructor()

private class Registration(val path: List<String>, val listener: ValueEventListener, val once: Boolean)

/** Nodes are HashMaps, never changed once built: a write copies its path. */
private object Tree {
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    @Synchronized
    fun write(path: List<String>, value: Any?) {
        val old = root
        root = put(old, path, normalize(value))
        for (reg in registrations) if (!reg.once && read(old, reg.path) != read(root, reg.path)) emit(reg)
    }

    @Synchronized
    fun clear() {
        root = null
        registrations.clear()
    }

    @Synchronized
    fun add(reg: Registration) {
        registrations += reg
        emit(reg)
    }

    @Synchronized
    fun remove(path: List<String>, listener: ValueEventListener) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    /** Like the real client: later, on the main thread. */
    private fun emit(reg: Registration) {
        val snapshot = DataSnapshot(copy(read(root, reg.path)))
        Handler(Looper.getMainLooper()).post {
            val live = synchronized(this) { if (reg.once) registrations.remove(reg) else reg in registrations }
            if (live) reg.listener.onDataChange(snapshot)
        }
    }

    private fun read(node: Any?, path: List<String>) = path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = HashMap(node as? Map<*, *> ?: emptyMap<Any?, Any?>())
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun copy(node: Any?): Any? = if (node is Map<*, *>) node.mapValuesTo(HashMap()) { copy(it.value) } else node

    /**
     * Lists and plain objects throw here; the real client also stores them.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Map<*, *> -> HashMap<Any?, Any?>().apply { value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } } }.ifEmpty { null }
        else -> throw IllegalArgumentException("Unsupported: ${value.javaClass}")
    }
}
