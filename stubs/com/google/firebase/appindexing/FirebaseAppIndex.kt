// Stand-in for Firebase App Indexing: keeps the indexables it is given, by URL, in memory.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAppIndex private constructor() {
    private val byUrl = LinkedHashMap<String, Indexable>()

    val indexed: Map<String, Indexable> get() = byUrl

    fun update(vararg indexables: Indexable): Task<Void> {
        // Stores each indexable in memory, replacing any with the same URL, and returns an
        // already-finished task, whereas the real index updates the device index asynchronously.
        indexables.forEach { byUrl[it.url] = it }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAppIndex()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

class Indexable private constructor(val name: String?, val description: String?, val image: String?, val url: String) {
    class Builder {
        private var name: String? = null
        private var description: String? = null
        private var image: String? = null
        private var url: String? = null

        fun setName(name: String) = apply { this.name = name }

        fun setDescription(description: String) = apply { this.description = description }

        fun setImage(image: String) = apply { this.image = image }

        fun setUrl(url: String) = apply { this.url = url }

        fun build() = Indexable(name, description, image, checkNotNull(url) { "An Indexable needs a URL." })
    }
}
