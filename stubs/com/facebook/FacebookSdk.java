// Stand-in for the Facebook SDK's FacebookSdk (its app-event classes are stood in for here): the
// app's context, as the app's framework keeps it, and the app id of the manifest's
// com.facebook.sdk.ApplicationId meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import y3.AppConfig;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Nothing checks that the SDK was initialized, unlike the SDK, which throws when sdkInitialize
     * has not run.
     */
    public static Context getApplicationContext() {
        return AppConfig.getInstance().getApplicationContext();
    }

    public static String getApplicationId() {
        Context context = getApplicationContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
