/*
 * Wraps an object, or a class for its static members, and walks reflection over it. on, of,
 * onClass, ofClass and forName start a chain. call, create and field resolve a member by name,
 * lift its access checks and run or read it. Each then wraps the result in a new accessor, so
 * steps chain until get() unwraps the last value. set writes a field and keeps the same accessor.
 * Every reflective failure, including an exception thrown by the invoked code itself, surfaces as
 * a ReflectException.
 */
package com.ixlalor.filemanager.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fluent reflection over one object or class: each call or field read answers a new accessor over
 * its result, {@link #get()} unwraps it.
 */
public class FieldAccessor {

    /**
     * The value get() returns. When on was given a Class, this is the Class itself, and instance
     * members are then invoked or read on it as their target.
     */
    private final Object object;

    /**
     * The class searched for members: the Class itself when on was given one, otherwise the
     * object's runtime class, or Object for null.
     */
    private final Class<?> type;

    private FieldAccessor(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static FieldAccessor on(Object object) {
        if (object instanceof Class) {
            // A Class serves as both the searched type and the held object, so
            // onClass(name).call(...) finds that class's static methods, not those of
            // java.lang.Class.
            return new FieldAccessor((Class<?>) object, object);
        }
        // A null object still gives a usable accessor, but only members of Object are searched.
        return new FieldAccessor(object == null ? Object.class : object.getClass(), object);
    }

    public static FieldAccessor of(Object object) {
        return on(object);
    }

    public static FieldAccessor onClass(String name) {
        try {
            return on(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    public static FieldAccessor ofClass(String name) {
        return onClass(name);
    }

    public static FieldAccessor forName(String name) {
        return onClass(name);
    }

    /**
     * The cast is unchecked here; a wrong T fails later with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    public <T> T invoke() {
        return get();
    }

    public FieldAccessor call(String name, Object... args) {
        // Argument types come from the runtime classes; a null argument leaves its slot null, and
        // accepts lets a null slot match any parameter type.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        // Searches from type up through each superclass, and the first declared method with a
        // matching name and compatible arguments wins, in getDeclaredMethods order.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), types)) {
                    try {
                        Object target = Modifier.isStatic(method.getModifiers()) ? null : object;
                        // A void method returns null, so the chain continues with an accessor over
                        // Object.
                        return on(accessible(method).invoke(target, args));
                    } catch (Exception e) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type.getName() + "." + name));
    }

    public FieldAccessor invoke(String name, Object... args) {
        return call(name, args);
    }

    public FieldAccessor create(Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        // Only type's own constructors are searched, since constructors are not inherited.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), types)) {
                try {
                    return on(accessible(constructor).newInstance(args));
                } catch (Exception e) {
                    throw new ReflectException(e);
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type.getName() + ".<init>"));
    }

    public FieldAccessor field(String name) {
        try {
            Field field = findField(name);
            // A static field is read with a null target; a primitive value comes back boxed.
            return on(field.get(Modifier.isStatic(field.getModifiers()) ? null : object));
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    public <T> T getFieldValue(String name) {
        return field(name).get();
    }

    public <T> T getStaticField(String name) {
        return field(name).get();
    }

    public FieldAccessor set(String name, Object value) {
        try {
            Field field = findField(name);
            field.set(Modifier.isStatic(field.getModifiers()) ? null : object, value);
            // Returning this lets several set calls chain on the same object.
            return this;
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    private Field findField(String name) {
        // The nearest declaration wins, so a subclass field hides a superclass field with the same
        // name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return accessible(c.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new ReflectException(new NoSuchFieldException(type.getName() + "." + name));
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    private static boolean accepts(Class<?>[] declared, Class<?>[] actual) {
        if (declared.length != actual.length) {
            return false;
        }
        for (int i = 0; i < declared.length; i++) {
            // Primitives are compared through their wrappers, so an Integer argument matches an
            // int parameter; there is no widening, so an Integer does not match a long parameter,
            // because Long is not assignable from Integer.
            if (actual[i] != null && !wrap(declared[i]).isAssignableFrom(wrap(actual[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }
}
