package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/** The map or theme document stored under key by its picker, or null when none was chosen. */
fun getUri(sharedPrefs: SharedPreferences, context: Context, key: String): Uri? =
    sharedPrefs.getString(key, null)?.let { Uri.parse(it) }
