/*
 * Owns one process-wide Lua interpreter and bridges app code to Lua business scripts. initLua
 * builds the state: standard libraries, an activity global, a print that writes to the log, a
 * require loader that reads from assets, an extra search path, sqlite, a JSON library and the
 * decrypted main script. initLuaDB then calls the script's luaInitForAndroid with session data,
 * guarded by two shared-preference flags. Callers reach Lua through getLua, which builds the state
 * lazily, and excuteLuaMethod, which passes a JSON string in and parses a JSON string out; all of
 * them share the static L.
 */
package com.obbedor.app.core.common;

import android.content.res.AssetManager;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaUtil {

    /**
     * Shared by every method here; it stays null until initLua runs, and getLua uses that null to
     * decide whether to build the state.
     */
    private static LuaState L;

    /**
     * Any exception is only printed, so L can be left assigned but partly set up, with later steps
     * such as the main script skipped.
     */
    public static void initLua() {
        try {
            L = LuaStateFactory.newLuaState();
            L.openLibs();

            L.pushJavaObject(BaseActivity.thisObj);
            L.setGlobal("activity");

            JavaFunction print = new JavaFunction(L) {
                @Override
                public int execute() {
                    // In LuaJava's calling convention slot 1 holds the function object itself, so
                    // arguments are read from 2 upward; each becomes one log line, e.g. print("a",
                    // true) logs "a" and then "true".
                    for(int i=2;i<=L.getTop();i++)
                    {
                        int type = L.type(i);
                        String typeName=L.typeName(type);
                        String val=null;
                        if(typeName.equals("userdata"))
                        {
                            Object obj=L.toJavaObject(i);
                            if(obj!=null)
                                val=obj.toString();
                        }
                        else if(typeName.equals("boolean"))
                        {
                            boolean b=L.toBoolean(i);
                            val=b?"true":"false";
                        }
                        else
                            val=L.toString(i);
                        // Values with no string form, such as nil or a table, are logged by their
                        // type name.
                        if(val==null) val=typeName;
                        LogUtil.e("LuaLog", val);
                    }
                    return 0;
                }

            };
            print.register("print");

            JavaFunction loader = new JavaFunction(L){
                @Override
                public int execute() {
                    // require passes the module name as the only argument, so require("util")
                    // opens the asset util.lua.
                    String fileName = L.toString(-1);
                    AssetManager am = BaseActivity.baseContext.getAssets();
                    try{
                        InputStream in = am.open(fileName+".lua");
                        byte[] bytes;
                        try {
                            bytes = readAll(in);
                        } finally {
                            in.close();
                        }
                        // Leaves either the compiled chunk or Lua's error message on the stack, so
                        // exactly one value is returned either way.
                        L.LloadBuffer(bytes, fileName);
                    }catch(Exception e) {
                        ByteArrayOutputStream array = new ByteArrayOutputStream();
                        e.printStackTrace( new PrintStream(array) );
                        // A string result tells require that this loader could not supply the
                        // module, and require folds the text into its error message.
                        L.pushString("Cannot load module "+fileName+":\n"+array.toString() );
                    }
                    return 1;
                }
            };

            /* Register the asset loader at the end of package.loaders */
            L.getGlobal("package");

            L.getField(-1, "loaders");
            int len = L.objLen(-1);
            L.pushJavaFunction(loader);
            // Appends at objLen+1 so the asset loader runs after the built-in ones; with the four
            // standard loaders it lands in slot 5.
            L.rawSetI(-2,len+1);
            // Pops the loaders table, leaving package on top for the path edit below.
            L.pop(1);

            L.getField(-1, "path");  /* get field "path" from table at top of stack (-1) */
            // Appended after the existing entries, so require("foo") also tries <filesDir>/foo.lua
            // once the default locations fail.
            String defaultPath = BaseActivity.baseAct.getFilesDir()+"/?.lua";
            L.pushString(";" + defaultPath); /* push result */
            L.concat(2); /* concatenate LUA_PATH and current lua path*/
            L.setField(-2, "path"); /* package.path = new path */
            L.pop(1); /* get rid of package table from top of stack */

            L.openSqlite();

            // Read from the classpath instead of through AssetManager, and run before the main
            // script so whatever globals it defines already exist then.
            String jsonStr = readStream(BaseActivity.baseContext.getClass().getResourceAsStream("/assets/json.lua"));
            L.LdoString(jsonStr);

            // The decryption key is derived from three string resources; FileEncrypter decides how
            // they combine.
            String key = FileEncrypter.getKey(BaseActivity.baseContext.getResources().getString(R.string.key_one)
                    , BaseActivity.baseContext.getResources().getString(R.string.key_two)
                    , BaseActivity.baseContext.getResources().getString(R.string.key_three) );

            InputStream is = null;
            InputStream decryptIs = null;
            try {
                is = BaseActivity.baseContext.getResources().getAssets().open(APPConstants.LuaFileName);

                decryptIs = new FileEncrypter().decryptAsStream(is, key);

                String allS = readStream(decryptIs);
                L.LdoString(allS);

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Closes the decrypting wrapper first, then the raw asset stream beneath it.
                if(decryptIs != null)
                    decryptIs.close();
                if(is != null) is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls luaInitForAndroid only after alreadyLoadLua is set and until alreadyInitLua is; flags
     * false/false or true/true both skip the call.
     */
    public static void initLuaDB() {
        boolean alreadyLoadLua = (Boolean)BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, "alreadyLoadLua", false);
        boolean alreadyInitLua = (Boolean)BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, "alreadyInitLua", false);

        if(alreadyLoadLua && !alreadyInitLua)
        {
            if(L == null)
                initLua();

            // Pushes the global function; the JSON string below becomes its single argument, and
            // call(1,0) discards any results.
            L.getField(L.LUA_GLOBALSINDEX,"luaInitForAndroid");
            String DBPath = getDbFilePath();

            try {
                JSONObject json = new JSONObject();
                json.put("DBPath",DBPath);
                json.put("UserId",UserLoginInfo.getInstances().getUserId());
                json.put("ContactId",UserLoginInfo.getInstances().getContactId());
                json.put("SOBId",UserLoginInfo.getInstances().getSobId());
                json.put("UserName",UserLoginInfo.getInstances().getUserName());
                json.put("ClientType","3");//安卓客户端类型
                json.put("IP", APPConstants.ip);
                json.put("IPAddress", APPConstants.ipAddress);
                json.put("ClientVersion", AndroidUtil.getAppVersionName(BaseActivity.baseContext));
                json.put("ClientName", AndroidUtil.getPhoneMode());
                json.put("ProductType", BusiUtil.getProductType());
                json.put("UserBranchId", UserLoginInfo.getInstances().getBranchId());

                L.pushString(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            L.call(1,0);

            // The flag lives in shared preferences, so later calls skip this block even after the
            // app restarts.
            BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext, "alreadyInitLua", true);
        }
    }

    /**
     * Lazily builds the state; initLuaDB runs from here only on that first build, so an existing L
     * is returned without rechecking the flags.
     */
    public static LuaState getLua()
    {
        if(L != null)
        {
            return L;
        }
        else
        {
            initLua();
            initLuaDB();
        }
        return L;
    }

    private static String getDbFilePath()
    {
        return DBHelper.PATH + UserLoginInfo.getInstances().getAllDbName();
    }

    /**
     * Reads one byte at a time until -1 and decodes with the platform default charset; an
     * IOException yields an empty string, and the stream is left open for the caller.
     */
    public static String readStream(InputStream is) {
        try {
            final ByteArrayOutputStream data= new ByteArrayOutputStream();
            for(int i=is.read(); i != -1; i = is.read()) {
                data.write(i);
            }
            return data.toString();
        } catch(IOException e) {
            return "";
        }
    }

    /**
     * Copies in 4096-byte chunks until end of stream; the caller owns and closes input.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * synchronized serialises callers on the single shared Lua stack. Calls the global methodName
     * with json as one string argument and expects one string result holding JSON.
     */
    public static synchronized JSONObject excuteLuaMethod(JSONObject json ,String methodName,String outVariable ,String tipMsg1)
    {
        JSONObject result_json = new JSONObject();
        LuaState L = LuaUtil.getLua();

        try {
            L.getField(L.LUA_GLOBALSINDEX,methodName);
            L.pushString(json.toString());

            // Protected call with one argument, one result and no message handler; a nonzero r
            // means an error message sits on top instead.
            int r = L.pcall(1, 1, 0);

            LogUtil.e("LuaUtil", r + "");
            if(r == 0)
            {
                // setField pops the result into the global named outVariable and getGlobal pushes
                // it back, so the value stays readable from Lua afterwards.
                L.setField(L.LUA_GLOBALSINDEX,outVariable);
                L.getGlobal(outVariable);

                String lua_result = L.toString(-1);
                L.pop(1);
                // A result that is not valid JSON throws here and falls to the catch, so the
                // caller gets the empty object.
                result_json = new JSONObject(lua_result);
            }
            else
            {
                // Pops the error message so the stack returns to its starting depth.
                L.pop(1);
                result_json.put("IsSuccess", false);
                // An empty tipMsg1 falls back to the built-in failure text.
                if(StringUtil.isStringNotEmpty(tipMsg1))
                    result_json.put("Message", tipMsg1);
                else
                    result_json.put("Message", "操作失败");
                return result_json;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result_json;
    }

}
