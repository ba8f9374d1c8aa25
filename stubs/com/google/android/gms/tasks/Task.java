// Stand-in for Google Play services' Task (host program not rebuilt here): a finished
// asynchronous result; listeners are called at once.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Exception getException();

    /** Calls the listener at once, since every task here is already finished. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
