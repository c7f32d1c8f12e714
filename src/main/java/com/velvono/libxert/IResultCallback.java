/*
 * Callback that takes an error and a result of type T and returns a value of type U.
 */
package com.velvono.libxert;

public interface IResultCallback<T,U> {

    public U onResult (Exception error, T result);
}
