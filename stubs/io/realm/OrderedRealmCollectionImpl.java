// Stands in for Realm (in-memory): the rows a query found, in query order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fixed list of rows, unlike Realm's live results, and deleteAllFromRealm here skips the
 * write-transaction check for which Realm throws IllegalStateException.
 */
public abstract class OrderedRealmCollectionImpl<E extends RealmObject> extends AbstractList<E>
        implements OrderedRealmCollection<E> {
    final List<E> rows;

    OrderedRealmCollectionImpl(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(new ArrayList<>(rows));
    }

    public boolean deleteAllFromRealm() {
        boolean found = !rows.isEmpty();
        for (E row : rows) {
            row.deleteFromRealm();
        }
        rows.clear();
        return found;
    }
}
