package app.storage

import ticketing.data.LoginParameters

/** Keeps the login of the signed-in user on the device. */
interface LocalDataSource {
    fun clear()
    fun save(loginParameters: LoginParameters)
    fun load(): LoginParameters?
}
