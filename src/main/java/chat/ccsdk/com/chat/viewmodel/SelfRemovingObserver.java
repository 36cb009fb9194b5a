package chat.ccsdk.com.chat.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

/**
 * Observes a LiveData until its first value: subclasses call super.onChanged to stop observing.
 * Without an owner it observes forever, so the value arrives even after the page has gone.
 */
public class SelfRemovingObserver<T> implements Observer<T> {
    private LiveData<T> liveData;

    /**
     * Must be built on the main thread, because LiveData's observe and observeForever assert it.
     */
    public SelfRemovingObserver(LiveData<T> liveData, @Nullable LifecycleOwner owner) {
        this.liveData = liveData;
        if (owner != null) {
            liveData.observe(owner, this);
        } else {
            liveData.observeForever(this);
        }
    }

    @Override
    public void onChanged(@Nullable T value) {
        // LiveData allows removal inside onChanged. Later values are not delivered to this
        // observer.
        liveData.removeObserver(this);
    }
}
