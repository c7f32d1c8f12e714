// Stands in for Realm (in-memory): the result of RealmQuery.findAll, as found when the query ran.
package io.realm;

import java.util.List;

public class RealmResults<E extends RealmObject> extends OrderedRealmCollectionImpl<E> {
    RealmResults(List<E> rows) {
        super(rows);
    }
}
