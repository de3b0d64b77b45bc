/*
 * Initializes the JPush SDK with debug logging off whenever the application process is created.
 */
package com.lorrozo.chat;

import cn.jpush.android.api.JPushInterface;

public class Application extends android.app.Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }
}
