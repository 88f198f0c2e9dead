// Stand-in for the take-photo library class com.jph.takephoto.model.InvokeParam (the library is not
// served by any registry).
package com.jph.takephoto.model;

import java.lang.reflect.Method;

/**
 * One call made on a bound {@link com.jph.takephoto.app.TakePhoto}: the proxy, the method and its
 * arguments.
 */
public class InvokeParam {

    private final Object proxy;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object proxy, Method method, Object[] args) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }
}
