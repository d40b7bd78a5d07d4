package com.fenneria.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's preferences store (the session token and the device id). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
