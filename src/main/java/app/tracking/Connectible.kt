package app.tracking

import app.device.Environment
import app.logging.Logger
import app.logging.LoggerFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.util.BLEServiceConnector
import net.belteria.common.util.BeaconService

@Serializable
class Connectible(
  val uuid: String,
  val serviceUUID: String,
  @Transient private var connector: Environment? = null,
  val services: List<Service>,
) {

  companion object

  @Serializable
  class Service(val code: Int = -1, val name: String, val characteristic: String, val data: ByteArray) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Service
      if (name != other.name) return false
      if (characteristic != other.characteristic) return false
      return true
    }

    override fun hashCode(): Int {
      var result = name.hashCode()
      result = 31 * result + characteristic.hashCode()
      return result
    }
  }

  /**
   * Writes the characteristic of the service with the given `code` to the BLE
   * service [serviceUUID] of the device [uuid].
   *
   * @param code Code of the service to use. The code should be unique among a connectible object's services.
   * @param callback Receives the ordinal of the connection result, or `-1` if the service could not be requested.
   */
  fun connectByCode(code: Int, callback: ((Int) -> Unit)?) {

    // If codes repeat, the first matching service in list order is used.
    val service = services.find { it.code == code }
    if (service == null) {
      logger.log { "Could not find service with code $code" }

      callback?.invoke(-1) // TODO: Think about a better way to handle this case
      return
    }

    connect(service, callback)
  }

  fun connect(service: Service, callback: ((Int) -> Unit)?) {
    // The value is copied to a local so it can be smart-cast, because connector is a mutable
    // property. It is transient, so it is null after deserialization until set again.
    val connector1 = connector
    if (connector1 == null) {
      logger.log { "Can not request service without a context. $service" }

      callback?.invoke(-1) // TODO: Think about a better way to handle this case

      return
    }

    val c = BLEServiceConnector(connector1) { result, c ->
      connectors.remove(c)
      logger.logTagged("CheckConnectible") { "connectors after remove: $connectors" }
      callback?.invoke(result.ordinal)
    }
    // The set holds the connector before the write starts, so remove finds it even if the result
    // arrives at once.
    connectors.add(c)
    logger.logTagged("CheckConnectible") { "connectors:  $connectors" }
    c.writeValue(uuid, serviceUUID, service.characteristic, service.data)
  }
}

private val logger: Logger by lazy { LoggerFactory.get("Connectible") }

// Keeps running connectors referenced until their result arrives.
private val connectors = object {
  private val connectorSet = mutableSetOf<BLEServiceConnector>()
  private val mutex = Mutex()

  fun add(connector: BLEServiceConnector): Boolean =
    runBlocking { mutex.withLock { connectorSet.add(connector) } }

  fun remove(connector: BLEServiceConnector): Boolean =
    runBlocking { mutex.withLock { connectorSet.remove(connector) } }
}

/**
 * The services a vehicle offers, one bit each in [services]: 1 stop request, 2 service call,
 * 4 door signal. Each is written as its code to the vehicle's BLE service. Null when it offers none.
 */
fun Connectible.Companion.fromServices(services: Byte, device: BeaconService, context: Environment): Connectible? {
  val offered = listOf(1 to "RequestStop", 2 to "Service", 4 to "DoorSignal")
    .filter { (code, _) -> services.toInt() and code != 0 }
    .map { (code, name) -> Connectible.Service(code, name, VEHICLE_SERVICE_UUID, byteArrayOf(code.toByte())) }
  return if (offered.isEmpty()) null else Connectible(device.uuid, VEHICLE_SERVICE_UUID, context, offered)
}

const val VEHICLE_SERVICE_UUID = "00001F1F-0000-1000-8000-00805F9B34FB"
