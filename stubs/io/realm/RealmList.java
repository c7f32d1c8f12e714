// Stands in for Realm (in-memory): list field of a model object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
