package ticketing.http

import app.logging.h_2
import app.logging.j_2

object KtorLoggerSupplier : () -> h_2 {
  /**
   * Called once through lazy, creating the logger tagged "Ktor".
   */
  override fun invoke(): h_2 = j_2.b("Ktor")
}
