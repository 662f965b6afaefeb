// Stand-in for the PayPal risk SDK (it talks to PayPal and can't run here): the app that asks for the
// pairing id, under the SDK's shipped name.
package k8

enum class b_2 {
    UNKNOWN,
}
