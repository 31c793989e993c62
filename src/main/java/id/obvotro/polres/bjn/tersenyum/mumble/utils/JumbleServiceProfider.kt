/*
 * Declares a single accessor through which implementers hand out an IMumbleService.
 */
package id.obvotro.polres.bjn.tersenyum.mumble.utils

import id.obvotro.polres.bjn.tersenyum.mumble.IMumbleService

interface JumbleServiceProfider { fun getService(): IMumbleService }
