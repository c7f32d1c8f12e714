/*
 * Callback that receives an exception and a result of type T in one call.
 */
package com.velvono.libxert;

public interface ICallback<T> {

    public void onResult(Exception e, T result);
}
