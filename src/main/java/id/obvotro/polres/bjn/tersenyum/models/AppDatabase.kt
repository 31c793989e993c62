/*
 * Declares a class with no members, so it holds no state or behavior.
 */
package id.obvotro.polres.bjn.tersenyum.models

class AppDatabase {
}
