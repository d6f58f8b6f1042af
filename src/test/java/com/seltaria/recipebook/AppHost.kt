package com.seltaria.recipebook

import com.google.android.gms.ads.AdNetwork
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * and gives the app its data folder before the app runs. Also clears what the stand-ins and the
 * app's data folder keep from an earlier test in the same process.
 */
object AppHost {
    val dataFolder = File("data/data/com.seltaria.recipebook")

    fun start() {
        // Initialises Firebase as the manifest's provider would, before any FirebaseAuth or
        // FirebaseDatabase call.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.seltaria.recipebook.firebaseinitprovider")
        // Deleted and recreated, so files such as shoplist.json from an earlier test never carry
        // over.
        dataFolder.deleteRecursively()
        dataFolder.mkdirs()
        FirebaseAuth.clearForTests()
        FirebaseDatabase.clearForTests()
        // Tests start with no ad fill; those needing ads set it true after setUp.
        AdNetwork.fill = false
    }

    /** The value the database holds at [path], read as the app reads it. */
    fun dbValue(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                value = dataSnapshot.value
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        // The listener is called on the main looper, so idling delivers it before returning. The
        // value stays null if the read is cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }
}
