// Stand-in for Poolakey's purchase request (not served here).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String? = null)
