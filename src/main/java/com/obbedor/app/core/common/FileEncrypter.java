package com.obbedor.app.core.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypter of the offline-mode Lua script (LuaUtil). The offline mode is not rebuilt here: no key
 * is made from the key strings and nothing is decrypted, so loading the script fails and LuaUtil
 * reports it as it reports any load failure.
 */
public class FileEncrypter {

    /** No key is derived from the three key strings; always null. */
    public static String getKey(String keyOne, String keyTwo, String keyThree) {
        return null;
    }

    /** Always fails: the offline script cannot be decrypted here. */
    public InputStream decryptAsStream(InputStream in, String key) throws IOException {
        throw new IOException("offline mode is not available: the script cannot be decrypted");
    }
}
