/* Stand-in for the Tapjoy offerwall SDK (an ad service, not served here): see Tapjoy. */
package com.tapjoy;

public class TJError {
}
