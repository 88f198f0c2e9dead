package com.obbedor.wise.seller.shell;

import android.content.Intent;

import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

/** Set-up the shell tests share: a shop registered on the stand-in, its owner logged in from the launcher. */
final class ShellTesting extends ShopTesting {

    static final String PASSWORD = "secret1";

    private ShellTesting() {
    }

    /** Registers the phone's shop, logs in from the launcher and returns the home intent the login started. */
    static Intent registerAndLogIn(BackendRule backend, String phone) throws Exception {
        logInShop(backend.server(), phone, PASSWORD);
        return home;
    }
}
