/*
 * A MediatorLiveData that hands each value to observers at most once. setValue raises a pending
 * flag, and the wrapper added in observe clears it atomically before forwarding. A second
 * observer, or a re-subscription that replays the last value, therefore gets nothing until the
 * next setValue. call() emits null as a bare signal.
 */
package ru.telrira.drugs.utils.billing;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleMediatorLiveEvent<T> extends MediatorLiveData<T> {

    private static final String TAG = "SingleMediatorLiveEvent";

    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @MainThread
    public void call() {
        setValue(null);
    }

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered"
                    + " but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, t -> {
            // compareAndSet lets only the first wrapper that runs after a setValue pass the value
            // on; every other wrapper, and any replay after a lifecycle restart, finds the flag
            // false and is skipped.
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        // The flag must be set before super.setValue, because that call dispatches at once to
        // active observers and their wrappers check it.
        mPending.set(true);
        super.setValue(t);
    }
}
