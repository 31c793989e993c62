/*
 * Declares an interface with no members, so an implementing class owes no methods.
 */
package id.obvotro.polres.bjn.tersenyum.models

interface DBDaoAccess
