// Stands in for Realm (in-memory): the objects kept under one configuration name, shared by every
// Realm opened on it, plus the reflection the store uses to read, copy and compare model fields.
// Fields that are static, transient or @Ignore are not part of a stored object.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps model objects in memory, one store per configuration name, shared by every Realm on that
 * name and kept until deleted; nothing is written to a file. Changes are checked and listeners
 * told only when committed is called.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    static synchronized RealmStore open(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    /**
     * Drops the store even while Realms are open on it, whereas Realm's deleteRealm throws
     * IllegalStateException for an open Realm.
     */
    static synchronized boolean delete(String name) {
        return STORES.remove(name) != null;
    }

    synchronized List<RealmObject> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    synchronized void add(RealmObject object) {
        table(object.getClass()).add(object);
        object.store = this;
    }

    synchronized void remove(RealmObject object) {
        table(object.getClass()).removeIf(row -> row == object);
        object.store = null;
    }

    synchronized void clear(Class<?> clazz) {
        for (RealmObject row : table(clazz)) {
            row.store = null;
        }
        table(clazz).clear();
    }

    synchronized RealmObject find(Class<?> clazz, Field field, Object value) {
        for (RealmObject row : table(clazz)) {
            if (Objects.equals(get(row, field), value)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Records every row with its values and list contents; the returned task puts them back and
     * detaches the rows added since.
     */
    synchronized Runnable undoPoint() {
        final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();
        final Map<Object, Object[]> values = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) {
            rows.put(t.getKey(), new ArrayList<>(t.getValue()));
            for (RealmObject row : t.getValue()) {
                Object[] v = new Object[fields(row.getClass()).size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = get(row, fields(row.getClass()).get(i));
                    if (v[i] instanceof RealmList) {
                        values.put(v[i], ((RealmList<?>) v[i]).toArray());
                    }
                }
                values.put(row, v);
            }
        }
        return () -> {
            synchronized (this) {
                for (List<RealmObject> t : tables.values()) {
                    for (RealmObject row : t) {
                        row.store = null;
                    }
                }
                tables.clear();
                for (Map.Entry<Class<?>, List<RealmObject>> t : rows.entrySet()) {
                    tables.put(t.getKey(), new ArrayList<>(t.getValue()));
                    for (RealmObject row : t.getValue()) {
                        row.store = this;
                        Object[] v = values.get(row);
                        for (int i = 0; i < v.length; i++) {
                            set(row, fields(row.getClass()).get(i), v[i]);
                        }
                    }
                }
                for (Map.Entry<Object, Object[]> e : values.entrySet()) {
                    if (e.getKey() instanceof RealmList) {
                        @SuppressWarnings("unchecked")
                        RealmList<Object> list = (RealmList<Object>) e.getKey();
                        list.clear();
                        list.addAll(Arrays.asList(e.getValue()));
                    }
                }
            }
        };
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    // A listener hears of a commit that changed its object, on the looper it was added on.
    private static final class Watch {
        final RealmObject object;
        final RealmChangeListener<RealmObject> listener;
        final Handler handler;
        Object[] seen;

        Watch(RealmObject object, RealmChangeListener<RealmObject> listener) {
            this.object = object;
            this.listener = listener;
            // Without a looper the listener is later called directly on the committing thread,
            // whereas Realm throws IllegalStateException when a listener is added on a thread
            // without a looper.
            this.handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
            this.seen = values(object);
        }
    }

    @SuppressWarnings("unchecked")
    void watch(RealmObject object, RealmChangeListener<?> listener) {
        watches.add(new Watch(object, (RealmChangeListener<RealmObject>) listener));
    }

    void unwatch(RealmObject object, RealmChangeListener<?> listener) {
        watches.removeIf(w -> w.object == object && w.listener == listener);
    }

    void committed() {
        for (final Watch w : watches) {
            Object[] now = values(w.object);
            // A deleted object keeps its field values, so its listener hears nothing of the
            // delete, whereas Realm notifies listeners when their object is deleted.
            if (!Arrays.deepEquals(now, w.seen)) {
                w.seen = now;
                Runnable call = () -> w.listener.onChange(w.object);
                if (w.handler == null) {
                    call.run();
                } else {
                    w.handler.post(call);
                }
            }
        }
    }

    private static Object[] values(RealmObject object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = get(object, fields.get(i));
            values[i] = v instanceof RealmList ? ((RealmList<?>) v).toArray() : v;
        }
        return values;
    }

    /**
     * Copies src with its links and lists. With into null the copy is detached; otherwise the
     * copies become objects of into, and objects already in into are linked as they are.
     */
    static RealmObject copy(RealmObject src, RealmStore into, Map<RealmObject, RealmObject> seen) {
        if (src == null || (into != null && src.store == into)) {
            return src;
        }
        RealmObject dst = seen.get(src);
        if (dst == null) {
            dst = newInstance(src.getClass());
            seen.put(src, dst);
            fill(dst, src, into, seen);
            if (into != null) {
                into.add(dst);
            }
        }
        return dst;
    }

    static void fill(RealmObject dst, RealmObject src, RealmStore into, Map<RealmObject, RealmObject> seen) {
        for (Field f : fields(src.getClass())) {
            set(dst, f, copyValue(get(src, f), into, seen));
        }
    }

    private static Object copyValue(Object v, RealmStore into, Map<RealmObject, RealmObject> seen) {
        if (v instanceof RealmObject) {
            return copy((RealmObject) v, into, seen);
        }
        if (v instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) v) {
                list.add(copyValue(e, into, seen));
            }
            return list;
        }
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> t = c; t != RealmObject.class; t = t.getSuperclass()) {
                for (Field f : t.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                            && !f.isAnnotationPresent(Ignore.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            // Setting the constructor accessible lets models with a non-public no-argument
            // constructor be created, whereas Realm requires a public one.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getName(), e);
        }
    }
}
