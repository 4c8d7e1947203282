/*
 * When a() is invoked, passes the package-name pair to a.a, then records an app_launch event whose
 * map carries the same package name.
 */
package com.mivorio.dev137436.app264701;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
    AppLaunchListener() {
    }

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev137436.app264701");
        Map parameters = new HashMap();
        parameters.put("package_name", "com.mivorio.dev137436.app264701");
        a.a("app_launch", parameters);
    }
}
