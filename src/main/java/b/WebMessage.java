/*
 * Holds the key field of a message the web page sends.
 */
package b;

/**
 * 网页发来的消息 {"key":…,"value":…}
 */
public class WebMessage {

    public String key;

    public String getKey() {
        return key;
    }
}
