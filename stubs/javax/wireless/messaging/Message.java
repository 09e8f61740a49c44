/*
 * Stand-in for the phone's SMS API (JSR-120, javax.wireless.messaging), which no registry serves.
 * See README.md, "Stand-ins".
 */
package javax.wireless.messaging;

public interface Message {
}
