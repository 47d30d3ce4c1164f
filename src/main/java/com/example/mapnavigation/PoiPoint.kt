package com.example.mapnavigation

import android.location.Location

/** A named point of interest: a saved fix, or one typed in from EPSG coordinates. */
data class PoiPoint(val location: Location, val name: String)
