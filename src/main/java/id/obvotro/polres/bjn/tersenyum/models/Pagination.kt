package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

/**
 * The "meta.pagination" object of a list answer.
 */
data class Pagination(
    @SerializedName("total")
    var total: Int,
    @SerializedName("count")
    var count: Int,
    @SerializedName("per_page")
    var perPage: Int,
    @SerializedName("current_page")
    var currentPage: Int,
    @SerializedName("total_pages")
    var totalPages: Int
)
