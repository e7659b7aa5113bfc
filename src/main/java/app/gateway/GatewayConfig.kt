package app.gateway

/** The API address and the account that the gateway signs in with. */
data class GatewayConfig(val url: String, val email: String, val password: String)
