/*
 * Same pattern as RxCtxListener, but the observable itself is held weakly, not an object to derive
 * it from. Each item is passed to onEvent, errors are printed, and unregister disposes the
 * subscription. Calling register again replaces the current subscription. Once the observable has
 * been collected, register does nothing.
 */
package com.velvono.xert.Receiver;

import com.calvifen.observer.IListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.lang.ref.WeakReference;

public abstract class RxListener<T> implements IListener<T>, Consumer<T> {
    public WeakReference<Observable<T>> ref;
    public Disposable disposable;
    public RxListener(Observable<T> observable)
    {
        this.ref = new WeakReference<>(observable);
        register();
    }

    @Override
    public void register() {
        Observable<T> observable = this.ref.get();
        if(observable == null)
        {
            return;
        }

        if(disposable != null)
        {
            disposable.dispose();
        }
        disposable = observable.subscribe(this, Throwable::printStackTrace);
    }

    @Override
    public void unregister() {
        if(disposable != null)
        {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void accept(T t) throws Throwable {
        this.onEvent(t);
    }
}
