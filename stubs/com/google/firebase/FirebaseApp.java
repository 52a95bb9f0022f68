// Stand-in for Firebase's FirebaseApp (the real one needs a Firebase project and Android's build
// tooling): the default app that the other Firebase stand-ins belong to.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
