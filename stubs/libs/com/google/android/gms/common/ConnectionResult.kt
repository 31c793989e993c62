// Replacement of Google Play services' ConnectionResult: only what this app's callers name (a failed connection's code).
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
