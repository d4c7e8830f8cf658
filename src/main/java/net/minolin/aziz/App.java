package net.minolin.aziz;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps the application context for code that has no activity at hand, such as
 * RefManager.isFileValid.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
