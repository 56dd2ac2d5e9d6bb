// Stand-in for the platform's listener list (com.garnolor.dqc.commons.event.ListenerCollection).
package com.garnolor.dqc.commons.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one interface. {@link #getProxy()} gives an object of that interface whose every
 * call is passed on to all registered listeners, in registration order.
 */
public class ListenerCollection<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T proxy;

	public ListenerCollection(Class<T> listenerInterface) {
		this.proxy = listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(),
				new Class<?>[] { listenerInterface }, (p, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						// equals, hashCode and toString answer for the collection itself
						return method.invoke(this, args);
					}
					for (T listener : listeners) {
						try {
							method.invoke(listener, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
					return null;
				}));
	}

	public void addListener(T listener) {
		listeners.add(listener);
	}

	public void removeListener(T listener) {
		listeners.remove(listener);
	}

	public T getProxy() {
		return proxy;
	}
}
