/*
 * Keeps a static map from message name to target-method pairs. bind fills it from annotated
 * methods and addObserver from a method name; both end in addObserver(Object, Method, String).
 * postNotification copies a name's list under the map's lock and invokes the copy outside it, so
 * observers can add or remove observers during a delivery without changing it. A failing observer
 * is logged and the others still run.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsonmap.JSONObject;

/**
 * App-wide messages by name. Observers are methods taking no arguments or one AppMessage; they
 * run on the main thread (directly when posted from it, else through the main Looper).
 */
public final class NotificationCenter {

	private static final String TAG = "notifications";

	/** Parameter types of a no-argument observer method, for getDeclaredMethod. */
	public static final Class<?>[] EMPTY_PARAM = new Class<?>[0];

	/** What an observer taking one argument receives. */
	public static class AppMessage {
		public String name;
		public JSONObject extra;

		public AppMessage(String name, JSONObject extra) {
			this.name = name;
			this.extra = extra;
		}
	}

	private static final class Observer {
		final Object target;
		final Method method;

		Observer(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
	}

	/**
	 * Each list keeps registration order, which is the order observers are called in, and all
	 * access is synchronized on this map.
	 */
	private static final Map<String, List<Observer>> observers = new HashMap<>();

	private NotificationCenter() {
	}

	public static void postNotification(String name) {
		postNotification(name, new JSONObject());
	}

	/** extra built from alternating keys and values. */
	public static void postNotification(String name, Object... keyValues) {
		postNotification(name, Utils.json(keyValues));
	}

	public static void postNotification(String name, JSONObject extra) {
		final List<Observer> list;
		synchronized (observers) {
			List<Observer> l = observers.get(name);
			if (l == null || l.isEmpty()) return;
			// This is a snapshot: an observer removed after this point still gets this message,
			// and one added later does not.
			list = new ArrayList<>(l);
		}
		// A null extra becomes {}, so one-argument observers can read extra without a null check.
		final AppMessage message = new AppMessage(name, extra == null ? new JSONObject() : extra);
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				for (Observer o : list) call(o, message);
			}
		};
		if (Utils.isUiThread()) {
			deliver.run();
		} else {
			// The delivery is queued, so postNotification returns before any observer runs; on the
			// main thread they run before it returns.
			TroposphereActivity.handler.post(deliver);
		}
	}

	private static void call(Observer o, AppMessage message) {
		try {
			if (o.method.getParameterTypes().length == 0) {
				o.method.invoke(o.target);
			} else {
				o.method.invoke(o.target, message);
			}
		} catch (InvocationTargetException e) {
			// The observer's own exception is the cause, and after logging, the loop goes on with
			// the next observer.
			TropoLogger.e(TAG, e.getCause(), "observer %s of %s failed", o.method.getName(), message.name);
		} catch (IllegalAccessException e) {
			TropoLogger.e(TAG, e, "observer %s of %s not callable", o.method.getName(), message.name);
		}
	}

	/** Registers every @NotificationMethod of target (declared in its class or any superclass). */
	public static void bind(Object target) {
		Set<String> seen = new HashSet<>();
		// getDeclaredMethods returns private methods but not inherited ones, hence the walk up the
		// chain, most derived class first.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				NotificationMethod a = m.getAnnotation(NotificationMethod.class);
				// An overridden method is registered once, through the subclass.
				if (a == null || !isObserverMethod(m) || !seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) continue;
				for (String message : a.value()) addObserver(target, m, message);
				// Names from value and from messages are both registered; a name given in both is
				// added once, through the duplicate check in addObserver.
				for (String message : a.messages()) addObserver(target, m, message);
			}
		}
	}

	/**
	 * Registers target's method methodName (no arguments or one AppMessage, in its class or any
	 * superclass) for message.
	 */
	public static void addObserver(Object target, String message, String methodName) throws NoSuchMethodException {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// A method of that name with other parameters is passed over. The first suitable
				// one, most derived class first, is the only one registered.
				if (m.getName().equals(methodName) && isObserverMethod(m)) {
					addObserver(target, m, message);
					return;
				}
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
	}

	public static void addObserver(Object target, Method method, String message) {
		method.setAccessible(true);
		synchronized (observers) {
			List<Observer> list = observers.get(message);
			if (list == null) {
				list = new ArrayList<>();
				observers.put(message, list);
			}
			for (Observer o : list) {
				// A second registration of the same target (by identity) with the same method does
				// nothing, so no observer is called twice per message.
				if (o.target == target && o.method.equals(method)) return;
			}
			list.add(new Observer(target, method));
		}
	}

	public static void removeObserver(Object target, String message) {
		synchronized (observers) {
			List<Observer> list = observers.get(message);
			if (list != null) removeTarget(list, target);
		}
	}

	/** Removes target from every message. */
	public static void removeObserver(Object target) {
		synchronized (observers) {
			// Emptied lists stay in the map; postNotification treats an empty list like a missing
			// one.
			for (List<Observer> list : observers.values()) removeTarget(list, target);
		}
	}

	private static void removeTarget(List<Observer> list, Object target) {
		for (Iterator<Observer> it = list.iterator(); it.hasNext(); ) {
			// Targets are compared by identity, as in addObserver, so an equal but distinct object
			// is left registered.
			if (it.next().target == target) it.remove();
		}
	}

	private static boolean isObserverMethod(Method m) {
		Class<?>[] p = m.getParameterTypes();
		return p.length == 0 || (p.length == 1 && p[0] == AppMessage.class);
	}
}
