// Replacement of Fast Android Networking's Priority: only the members this app calls, written from its callers.
package com.androidnetworking.common

enum class Priority { MEDIUM, HIGH }
