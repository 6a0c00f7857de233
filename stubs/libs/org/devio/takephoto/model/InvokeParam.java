// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A TakePhoto call held back until its permissions are granted. */
public class InvokeParam {
    private final Object target;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    /** Runs the held call on the real TakePhoto, without a new permission check. */
    public Object invoke() throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
