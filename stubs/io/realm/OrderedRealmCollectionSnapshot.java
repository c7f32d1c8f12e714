// Stands in for Realm (in-memory): a fixed copy of query results that later writes do not change.
package io.realm;

import java.util.List;

public class OrderedRealmCollectionSnapshot<E extends RealmObject> extends OrderedRealmCollectionImpl<E> {
    OrderedRealmCollectionSnapshot(List<E> rows) {
        super(rows);
    }
}
