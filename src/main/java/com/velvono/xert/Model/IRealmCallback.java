/*
 * Receives an open Realm together with an item fetched from it, possibly null.
 */
package com.velvono.xert.Model;

import io.realm.Realm;

public interface IRealmCallback<T> {
    void onResult(Realm realm, T item);
}
