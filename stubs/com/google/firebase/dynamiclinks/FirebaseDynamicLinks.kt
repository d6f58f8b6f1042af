// Stand-in for Firebase Dynamic Links: builds long links locally and shortens them in an in-memory
// table, as the link server would; the served library can't reach that server under Robolectric.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    private val shortCodes = LinkedHashMap<Uri, String>()

    fun createDynamicLink() = DynamicLink.Builder(this)

    /** The same long link always gets the same short code. */
    @Synchronized
    internal fun shorten(longLink: Uri): Uri {
        val code = shortCodes.getOrPut(longLink) { Integer.toString(shortCodes.size + 1, 36) }
        return Uri.parse(longLink.toString().substringBefore('?').trimEnd('/') + "/" + code)
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri)

class DynamicLink internal constructor(val uri: Uri) {
    class Builder internal constructor(private val links: FirebaseDynamicLinks) {
        private var link: Uri? = null
        /**
         * An unset prefix stays empty, so the long link comes out as "/?link=…"; the real builder
         * refuses to build without a domain prefix.
         */
        private var prefix = ""
        private var longLink: Uri? = null
        private val parameters = LinkedHashMap<String, String>()

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String) = apply { this.prefix = prefix }

        fun setLongLink(longLink: Uri) = apply { this.longLink = longLink }

        fun setAndroidParameters(parameters: AndroidParameters) = apply { this.parameters += parameters.values }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters) = apply { this.parameters += parameters.values }

        /** The long form: prefix/?link=…&apn=…&amv=…&st=…&sd=…&si=… */
        fun buildDynamicLink(): DynamicLink {
            val builder = Uri.parse("${prefix.trimEnd('/')}/").buildUpon()
                .appendQueryParameter("link", checkNotNull(link) { "A dynamic link needs a link." }.toString())
            parameters.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            return DynamicLink(builder.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val long = longLink ?: buildDynamicLink().uri
            // Finishes at once with no server call, so shortening never fails here as a real
            // request can.
            return Tasks.forResult(ShortDynamicLink(links.shorten(long)))
        }
    }

    class AndroidParameters internal constructor(internal val values: Map<String, String>) {
        class Builder(packageName: String) {
            private val values = linkedMapOf("apn" to packageName)

            fun setMinimumVersion(version: Int) = apply { values["amv"] = version.toString() }

            fun build() = AndroidParameters(values)
        }
    }

    class SocialMetaTagParameters internal constructor(internal val values: Map<String, String>) {
        class Builder {
            private val values = LinkedHashMap<String, String>()

            fun setTitle(title: String) = apply { values["st"] = title }

            fun setDescription(description: String) = apply { values["sd"] = description }

            fun setImageUrl(imageUrl: Uri) = apply { values["si"] = imageUrl.toString() }

            fun build() = SocialMetaTagParameters(values)
        }
    }
}
