package com.fenneria.data

object Api {

    suspend fun cities(): List<City> = getJson("/api/cities/", emptyMap())

    suspend fun products(
        cityId: Int? = null,
        districtId: Int? = null,
        q: String? = null,
    ): List<Product> {
        val p = mutableMapOf<String, String>("lang" to appLang)
        // Null ids add no parameter to the query.
        cityId?.let { p["city_id"] = it.toString() }
        districtId?.let { p["district_id"] = it.toString() }
        // Blank or whitespace-only queries are omitted, so they never filter products.
        q?.takeIf { it.isNotBlank() }?.let { p["q"] = it }
        return getJson("/api/products/", p)
    }

    suspend fun product(id: Int): Product = getJson("/api/products/$id", mapOf("lang" to appLang))

}
