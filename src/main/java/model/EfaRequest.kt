package model

/**
 * For path "/efa" and request name "trip", the resulting path is "/efa/trip".
 */
fun ce.d_2.a_2.buildRequest(efa: Efa, requestName: String) =
    ce.d_2(
        ce.f_2.c.a(
            efa.protocol
        ), efa.host, efa.port, efa.username, efa.password, efa.path + "/" + requestName
    )
