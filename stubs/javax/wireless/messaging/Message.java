// Stand-in for JSR 120 (Wireless Messaging API), which no registry serves: a message that a
// MessageConnection sends.
package javax.wireless.messaging;

/**
 * Declares nothing here; JSR 120's Message has getAddress, setAddress and getTimestamp.
 */
public interface Message
{
}
