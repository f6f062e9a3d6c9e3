/*
 * A registry holding one object per class key, where adding under a key replaces the earlier
 * object; add(Object) keys by runtime class, so get finds it only by that exact class, not a
 * superclass or interface.
 */
package org.welvavio.compatibility;

import java.util.HashMap;
import java.util.Map;

public class ComponentMap {
	private Map<Class, Object> components = new HashMap<Class, Object>();
	
	public <T> void add(Class<T> identifyingClass, T component) {
		components.put(identifyingClass, component);
	}
	
	public void add(Object component) {
		components.put(component.getClass(), component);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> identifyingClass) {
		return (T) components.get(identifyingClass);
	}
	
	@SuppressWarnings({ "rawtypes" })
	public boolean has(Class identifyingClass) {
		return components.containsKey(identifyingClass);
	}
}
