/*
 * Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves: only what the generated bindings call.
 */
package androidx.databinding;

/** A boolean whose changes are reported to its callbacks. */
public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
