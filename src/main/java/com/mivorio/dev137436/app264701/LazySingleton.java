/*
 * Its single instance is created on first access to Holder, through class initialization.
 */
package com.mivorio.dev137436.app264701;

public final class LazySingleton {
    private LazySingleton() {
    }

    static final class Holder {
        public static final LazySingleton INSTANCE = new LazySingleton();
    }
}
