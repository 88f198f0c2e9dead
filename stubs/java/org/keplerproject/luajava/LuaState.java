// Stand-in for the LuaJava class org.keplerproject.luajava.LuaState (LuaJava and its native Lua are
// not served by any registry). There is no Lua interpreter: nothing is loaded or run, the stack
// stays empty, and every protected call or chunk fails with a run-time error code, which is the
// failure the callers handle.
package org.keplerproject.luajava;

/**
 * A Lua state with no interpreter behind it.
 */
public class LuaState {

    /** Pseudo-index of the globals table. */
    public static final int LUA_GLOBALSINDEX = -10002;

    /** Result code of a run-time error. */
    private static final int LUA_ERRRUN = 2;
    /** Type code of nil. */
    private static final int LUA_TNIL = 0;

    LuaState() {
    }

    public void openLibs() {
    }

    public void openSqlite() {
    }

    public void pushJavaObject(Object obj) {
    }

    public void pushJavaFunction(JavaFunction function) {
    }

    public void pushString(String str) {
    }

    public void setGlobal(String name) {
    }

    public void getGlobal(String name) {
    }

    public void getField(int index, String key) {
    }

    public void setField(int index, String key) {
    }

    public void rawSetI(int index, int n) {
    }

    public void pop(int n) {
    }

    public void concat(int n) {
    }

    /** Index of the top of the stack; the stack is always empty. */
    public int getTop() {
        return 0;
    }

    public int objLen(int index) {
        return 0;
    }

    public int type(int index) {
        return LUA_TNIL;
    }

    public String typeName(int type) {
        return "nil";
    }

    public Object toJavaObject(int index) {
        return null;
    }

    public boolean toBoolean(int index) {
        return false;
    }

    public String toString(int index) {
        return null;
    }

    /** Loads a chunk; none can be loaded. */
    public int LloadBuffer(byte[] buff, String name) {
        return LUA_ERRRUN;
    }

    /** Runs a chunk; none can be run. */
    public int LdoString(String str) {
        return LUA_ERRRUN;
    }

    /** Unprotected call; there is nothing to call, so it does nothing. */
    public void call(int nArgs, int nResults) {
    }

    /** Protected call; fails with a run-time error. */
    public int pcall(int nArgs, int nResults, int errFunc) {
        return LUA_ERRRUN;
    }
}
