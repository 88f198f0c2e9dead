// Stand-in for the LuaJava class org.keplerproject.luajava.LuaStateFactory (LuaJava and its native
// Lua are not served by any registry). There is no working Lua here.
package org.keplerproject.luajava;

/**
 * Makes Lua states.
 */
public final class LuaStateFactory {

    private LuaStateFactory() {
    }

    public static LuaState newLuaState() {
        return new LuaState();
    }
}
