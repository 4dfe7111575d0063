// Stand-in for an unidentified outside library's singleton, kept under the shortened name the app
// calls (com.b.a.a_2): a() gives the instance, a(Context) starts it. Nothing is known of its work
// beyond being started once with the application context, which it keeps.
package com.b.a;

import android.content.Context;

public class a_2 {
    private static final a_2 instance = new a_2();
    private Context context;

    public static a_2 a() {
        return instance;
    }

    public void a(Context context) {
        this.context = context.getApplicationContext();
    }
}
