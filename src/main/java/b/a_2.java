package b;

/**
 * 网页发来的消息 {"key":…,"value":…}
 */
public class a_2 {

    public String key;

    public String a() {
        return key;
    }
}
