/*
 * Exposes the location permission helpers as static calls and derives a permission level and an
 * accuracy from them.
 */
package net.belteria.common.util

import app.device.Environment

class LocationPermissions {
    enum class PermissionLevel{
        DENIED, WHEN_IN_USE, ALWAYS
    }

    enum class Accuracy{
        COARSE, FINE
    }

    companion object{
        suspend fun requestPermission(context: Environment, permission:PermissionLevel): Boolean {
            return requestLocationPermission(context, permission)
        }

        fun hasPermission(context: Environment, permission:PermissionLevel): Boolean {
            return hasLocationPermission(context, permission)
        }


        fun isApproximateOnly(context: Environment): Boolean {
             return lacksLocationPermission(context)
        }

        fun isLocationServiceEnabled(context: Environment): Boolean {
            return isGpsEnabled(context)
        }

        fun getAccuracy(context: Environment): Accuracy {
            // Uses the same check as isApproximateOnly, so the two always agree.
            return if(lacksLocationPermission(context))
                Accuracy.COARSE
            else
                Accuracy.FINE
        }

        /**
         * Checks levels from strongest to weakest, and the first level that passes is returned, so
         * ALWAYS wins over WHEN_IN_USE.
         */
        fun getPermissionLevel(context: Environment):PermissionLevel{
            if(hasPermission(context, PermissionLevel.ALWAYS))
                return PermissionLevel.ALWAYS

            if(hasPermission(context, PermissionLevel.WHEN_IN_USE))
                return PermissionLevel.WHEN_IN_USE

            return PermissionLevel.DENIED
        }
    }
}
