package app.security

/** One check that can lock the shop, e.g. DateTimeTamperDetection. */
interface SecurityMechanism {
  fun checkStatus(): SecurityStatus
}
