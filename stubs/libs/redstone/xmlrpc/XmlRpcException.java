// Replacement for the Redstone XML-RPC library's exception (not served by any registry): an
// unchecked failure to make or read an XML-RPC call.
package redstone.xmlrpc;

public class XmlRpcException extends RuntimeException {

    public XmlRpcException(String message) {
        super(message);
    }

    public XmlRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
