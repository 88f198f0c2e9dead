// Stand-in for the LuaJava class org.keplerproject.luajava.JavaFunction (LuaJava is not served by
// any registry).
package org.keplerproject.luajava;

/**
 * A Java function callable from Lua. With no working Lua it is never called.
 */
public abstract class JavaFunction {

    /** The state the function belongs to. */
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    /** Runs the function; returns how many results it pushed. */
    public abstract int execute();

    /** Makes the function a Lua global of that name. */
    public void register(String name) {
        L.pushJavaFunction(this);
        L.setGlobal(name);
    }
}
