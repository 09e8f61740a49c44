/*
 * Stand-in for the phone's SMS API (JSR-120, javax.wireless.messaging). See README.md, "Stand-ins".
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
