package app.storage

import ticketing.data.LoginParameters

/** Where the session's login parameters are kept between starts. */
interface LocalDataSource {
    fun save(loginParameters: LoginParameters)
    fun load(): LoginParameters?
    fun clear()
}
