/*
 * Holds one menu entry: a numeric id, a title and an icon stored as an Int.
 */
package id.obvotro.polres.bjn.tersenyum.models

data class MenuItem(
    var id: Int,
    var title: String,
    var icon: Int
)
