// Stands in for Realm (in-memory): opens the store named by a configuration (one per name, kept
// for the life of the process) and creates, copies, finds and deletes its objects.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.IdentityHashMap;

public class Realm extends BaseRealm {
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        super(store);
    }

    public static void init(Context context) {
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration.name));
    }

    /**
     * Drops the store and everything in it; true if it existed.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration.name);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return create(clazz, null, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = RealmStore.primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        return create(clazz, key, primaryKeyValue);
    }

    // The new object keeps what its constructor set; list fields left null start empty.
    private <E extends RealmObject> E create(Class<E> clazz, Field key, Object value) {
        if (key != null && store.find(clazz, key, value) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + value);
        }
        E object = RealmStore.newInstance(clazz);
        for (Field f : RealmStore.fields(clazz)) {
            if (f.getType() == RealmList.class && RealmStore.get(object, f) == null) {
                RealmStore.set(object, f, new RealmList<>());
            }
        }
        if (key != null) {
            RealmStore.set(object, key, value);
        }
        store.add(object);
        return object;
    }

    /**
     * Stores copies of the objects; the objects themselves stay unmanaged.
     */
    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            put(object, false);
        }
    }

    /**
     * Stores a copy of the object, or copies it over the stored object with the same primary key.
     */
    public void insertOrUpdate(RealmObject object) {
        put(object, true);
    }

    private void put(RealmObject object, boolean update) {
        Field key = RealmStore.primaryKey(object.getClass());
        RealmObject stored = key == null ? null : store.find(object.getClass(), key, RealmStore.get(object, key));
        if (stored == null) {
            RealmStore.copy(object, store, new IdentityHashMap<>());
        } else if (update) {
            RealmStore.fill(stored, object, store, new IdentityHashMap<>());
        } else {
            throw new IllegalArgumentException("Primary key value already exists: " + RealmStore.get(object, key));
        }
    }

    /**
     * A detached copy, with its links and lists, that stays readable after the Realm closes.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        @SuppressWarnings("unchecked")
        E copy = (E) RealmStore.copy(object, null, new IdentityHashMap<>());
        return copy;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.clear(clazz);
    }

    /**
     * Runs the transaction and commits it; if it throws, the write lock is given back and the
     * exception passed on.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            release();
            throw e;
        }
        commitTransaction();
    }
}
