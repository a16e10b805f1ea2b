package com.ralnotor.troposphere.utils;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * App-wide messages by name. Observers are methods taking no argument or one AppMessage; they
 * are called on the main thread: at once when the message is posted there, else through the
 * main looper.
 */
public final class NotificationCenter {
    private static final String TAG = "notifications";

    private static final HashMap<String, ArrayList<Observer>> observers = new HashMap<>();

    private NotificationCenter() {
    }

    /**
     * A posted message: its name and its extra values.
     */
    public static class AppMessage {
        public final String name;
        public final JSONObject extra;

        public AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra;
        }
    }

    private static class Observer {
        final Object target;
        final Method method;

        Observer(Object target, Method method) {
            this.target = target;
            this.method = method;
            // Public methods of a class that is not public need this to be called.
            method.setAccessible(true);
        }

        void notify(AppMessage message) {
            try {
                if (method.getParameterTypes().length == 0) {
                    method.invoke(target);
                } else {
                    method.invoke(target, message);
                }
            } catch (InvocationTargetException e) {
                TropoLogger.e(TAG, e.getCause(), "%s failed on %s", method.getName(), message.name);
            } catch (IllegalAccessException e) {
                TropoLogger.e(TAG, e, "%s is not accessible", method.getName());
            }
        }
    }

    /**
     * Posts a message whose extra is made of alternating keys and values.
     */
    public static void postNotification(String name, Object... keyValuePairs) {
        postNotification(name, new JSONObject(keyValuePairs));
    }

    public static void postNotification(String name, JSONObject extra) {
        final AppMessage message = new AppMessage(name, extra == null ? new JSONObject() : extra);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(message);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> deliver(message));
        }
    }

    private static void deliver(AppMessage message) {
        ArrayList<Observer> list;
        synchronized (observers) {
            ArrayList<Observer> registered = observers.get(message.name);
            if (registered == null) {
                return;
            }
            // A copy, so observers may add observers while being told.
            list = new ArrayList<>(registered);
        }
        for (Observer observer : list) {
            observer.notify(message);
        }
    }

    /**
     * Registers every public method of the observer annotated with @NotificationMethod for each
     * name in its messages and value.
     */
    public static void bind(Object observer) {
        for (Method method : observer.getClass().getMethods()) {
            NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
            if (annotation == null || !acceptsMessage(method)) {
                continue;
            }
            for (String[] names : new String[][] {annotation.messages(), annotation.value()}) {
                for (String name : names) {
                    add(name, observer, method);
                }
            }
        }
    }

    public static void addObserver(Object observer, String name, String methodName) {
        for (Method method : observer.getClass().getMethods()) {
            if (method.getName().equals(methodName) && acceptsMessage(method)) {
                add(name, observer, method);
                return;
            }
        }
        throw new IllegalArgumentException(Utils.format("%s has no observer method %s",
                observer.getClass().getName(), methodName));
    }

    /**
     * Releases every observer method of the target.
     */
    public static void unbind(Object target) {
        synchronized (observers) {
            for (ArrayList<Observer> list : observers.values()) {
                list.removeIf(observer -> observer.target == target);
            }
        }
    }

    private static void add(String name, Object target, Method method) {
        synchronized (observers) {
            ArrayList<Observer> list = observers.get(name);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(name, list);
            }
            for (Observer observer : list) {
                if (observer.target == target && observer.method.equals(method)) {
                    return;
                }
            }
            list.add(new Observer(target, method));
        }
    }

    private static boolean acceptsMessage(Method method) {
        Class<?>[] types = method.getParameterTypes();
        return types.length == 0 || (types.length == 1 && types[0] == AppMessage.class);
    }
}
