package com.garmenix.printer.agent

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.ui.CustomerDisplayManager
import com.garmenix.printer.agent.util.LogBuffer
import timber.log.Timber

/** Application: holds the stores, the Room database, the backend client and the customer display. */
class GarmeNixApp : Application() {

    val config by lazy { ConfigStore(this) }
    val identity by lazy { IdentityStore(this) }
    val db by lazy { Room.databaseBuilder(this, AppDatabase::class.java, "garmenix.db").build() }
    val laravelClient by lazy { LaravelClient(identity, config) }
    val customerDisplay by lazy { CustomerDisplayManager(this) }

    override fun onCreate() {
        super.onCreate()
        // One tree per process: LogBuffer is an object, and a second Application (as in tests) must not double its lines.
        if (LogBuffer !in Timber.forest()) Timber.plant(LogBuffer)
    }

    companion object {
        fun from(ctx: Context): GarmeNixApp = ctx.applicationContext as GarmeNixApp
    }
}
