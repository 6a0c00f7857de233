// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
