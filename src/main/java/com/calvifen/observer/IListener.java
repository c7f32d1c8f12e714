/*
 * Subscriber contract: register, unregister, and handle one event of type T.
 */
package com.calvifen.observer;

public interface IListener<T> {

    void register();

    void unregister();

    void onEvent(T event);

}
