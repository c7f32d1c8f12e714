// Stands in for Realm (in-memory): filters and sorts the objects of one class, reading their
// fields by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Matching and sorting read fields by reflection once, at findAll, so the results never change
 * afterwards, unlike Realm's auto-updating results. Numbers of different boxed types match when
 * their double values are equal.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        fields.add(RealmStore.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        final Field f = RealmStore.field(clazz, fieldName);
        Comparator<E> ascending = (a, b) -> compare(RealmStore.get(a, f), RealmStore.get(b, f));
        order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject row : store.rows(clazz)) {
            if (matches(row)) {
                found.add(clazz.cast(row));
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.first();
    }

    public long count() {
        return findAll().size();
    }

    private boolean matches(RealmObject row) {
        for (int i = 0; i < fields.size(); i++) {
            Object a = RealmStore.get(row, fields.get(i)), b = values.get(i);
            boolean same = (a instanceof Number && b instanceof Number)
                    ? ((Number) a).doubleValue() == ((Number) b).doubleValue()
                    : Objects.deepEquals(a, b);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    // Nulls sort first, as Realm does.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
