// Stand-in for the Alibaba network SDK's session center (not served by any registry): there is
// no network channel here to keep alive, so a heartbeat ping does nothing.
package anet.channel;

public class f {
    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    public void onPing() {
    }
}
