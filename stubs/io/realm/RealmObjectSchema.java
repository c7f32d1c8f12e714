// Stands in for Realm (in-memory): one class of a migrated schema. No instance is ever made (see
// DynamicRealm).
package io.realm;

public abstract class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    public abstract RealmObjectSchema addIndex(String fieldName);

    public abstract RealmObjectSchema addPrimaryKey(String fieldName);

    public abstract RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType);

    public abstract RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema);

    public abstract boolean hasIndex(String fieldName);

    public abstract RealmObjectSchema removeField(String fieldName);

    public abstract RealmObjectSchema transform(Function function);
}
