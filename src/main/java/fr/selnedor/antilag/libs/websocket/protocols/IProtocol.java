/*
 * Contract to test a requested protocol header value, report the protocol this instance offers,
 * and produce a copy of itself.
 */
package fr.selnedor.antilag.libs.websocket.protocols;

public interface IProtocol {
   boolean acceptProvidedProtocol(String inputProtocolHeader);

   String getProvidedProtocol();

   IProtocol copyInstance();

   String toString();
}
