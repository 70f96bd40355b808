package common.app.base;

import android.app.Application;

/**
 * The app's Application base; it adds no members of its own.
 */
public class BaseApplication extends Application {
}
