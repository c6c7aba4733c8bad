/*
 * Declares one accessor that returns the SSLEngine an implementing class holds.
 */
package fr.selnedor.antilag.libs.websocket.interfaces;

import javax.net.ssl.SSLEngine;

public interface ISSLChannel {
   SSLEngine getSSLEngine();
}
