/*
 * Declares a single hook a source calls to notify its listeners.
 */
package com.calvifen.observer;

@Deprecated
public interface IObservable {
    void notifyListeners();
}
