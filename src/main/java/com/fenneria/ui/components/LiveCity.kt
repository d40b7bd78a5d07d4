/*
 * Groups a City with a list of (District, integer) pairs.
 */
package com.fenneria.ui.components

import com.fenneria.data.City
import com.fenneria.data.District

data class LiveCity(val city: City, val districts: List<Pair<District, Int>>)
