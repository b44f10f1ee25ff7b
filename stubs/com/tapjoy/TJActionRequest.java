// Stand-in for the Tapjoy TJActionRequest (the app only names the type).
package com.tapjoy;

public interface TJActionRequest {
}
