// Stands in for Realm (in-memory): a row seen by a migration. No instance is ever made (see
// DynamicRealm).
package io.realm;

public abstract class DynamicRealmObject extends RealmObject {
    public abstract <E> E get(String fieldName);

    public abstract String[] getFieldNames();

    public abstract String getString(String fieldName);

    public abstract void set(String fieldName, Object value);

    public abstract <E> void setList(String fieldName, RealmList<E> list);

    public abstract void setString(String fieldName, String value);
}
