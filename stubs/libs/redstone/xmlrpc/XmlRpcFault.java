// Replacement for the Redstone XML-RPC library's fault (not served by any registry): the fault
// a server answers with, carrying its error code.
package redstone.xmlrpc;

public class XmlRpcFault extends Exception {
    private final int errorCode;

    public XmlRpcFault(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
