// Stands in for Realm (in-memory): field attribute used by schema migrations.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
