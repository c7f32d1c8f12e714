/*
 * Ties a listener's subscription to an observable that is derived from an object held only weakly.
 * Subscribing makes this listener the consumer, so each item reaches onEvent, and errors are
 * printed. register runs from the constructor, so getObservable is called before subclass fields
 * are assigned. If the weak target has been collected, or getObservable returns null, register
 * returns and leaves any earlier subscription in place.
 */
package com.velvono.xert.Receiver;

import com.calvifen.observer.IListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.lang.ref.WeakReference;

public abstract class RxCtxListener<T, U> implements IListener<T>, Consumer<T> {

    public abstract Observable<T> getObservable(U u);

    public WeakReference<U> ref;
    public Disposable disposable;
    public RxCtxListener(WeakReference<U> ref)
    {
        this.ref = ref;
        register();
    }


    @Override
    public void register() {
        U model = this.ref == null ? null : this.ref.get();
        if(model == null)
        {
            return;
        }

        Observable<T> observable = getObservable(model);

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
