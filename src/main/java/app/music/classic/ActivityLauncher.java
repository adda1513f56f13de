/*
 * Starts screens of the app either from a prepared Intent or from a class name built from the
 * app's package name. Activity targets go through ActivityTracker.prepare and then
 * ActivityTracker.launch with a LaunchRequest. Other classes are instantiated and their runIntent
 * methods are called with the activity.
 */
package app.music.classic;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launch(Activity activity, Intent intent) {
        ActivityTracker.prepare();
        ActivityTracker.launch(activity, new LaunchRequest(activity, intent));
    }

    public static void launchByName(Activity activity, String packagePrefix, String displayName) {
        // The name is joined, not resolved: if getPackageName() returns a.b and packagePrefix is
        // ui.Home, Class.forName looks up a.b.ui.Home.
        String className = activity.getPackageName() + "." + packagePrefix;
        try {
            Class clazz = Class.forName(className);
            if (Activity.class.isAssignableFrom(clazz)) {
                Intent intent = new Intent(activity, clazz);
                // An existing instance of the target is brought to the top instead of stacking a
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityTracker.prepare();
                ActivityTracker.launch(activity, new LaunchRequest(activity, intent));
            } else {
                // A non-Activity target needs an accessible no-argument constructor, or the
                // resulting exception becomes one of the IllegalArgumentExceptions below.
                Object instance = clazz.newInstance();
                Method[] methods = clazz.getDeclaredMethods();
                int len = methods.length;
                for (int i = 0; i < len; i++) {
                    Method method = methods[i];
                    // Each declared method named runIntent is invoked with the activity. An
                    // exception thrown inside one is dropped and the loop goes on, while an
                    // inaccessible runIntent ends the call as an access failure.
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class, like instantiation or access failures, launches nothing and
            // is reported to the caller as an IllegalArgumentException.
            String message = "Unknown class '" + className + "' for '" + displayName + "' activity.";
            throw new IllegalArgumentException(message, e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot instantiate class '" + className + "' for '" + displayName + "' activity.", e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot access class '" + className + "' for '" + displayName + "' activity.", e);
        }
    }
}
