// Stand-in for Poolakey's payment configuration types (not served here).
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck, val shouldSupportIabV2: Boolean = true)

sealed class SecurityCheck {
    object Disable : SecurityCheck()
}
