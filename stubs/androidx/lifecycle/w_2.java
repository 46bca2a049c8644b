// Shim for the minified name androidx.lifecycle.w_2 that the app's own LiveData fields use: it is
// the real MutableLiveData (lifecycle-livedata-core), with the letters f = getValue,
// m = postValue, o = setValue. The app creates these objects itself, so a subclass carries the
// letters without changing the call sites.
package androidx.lifecycle;

public class w_2<T> extends MutableLiveData<T> {
    public w_2() {
    }

    public w_2(T value) {
        super(value);
    }

    public T f() {
        return getValue();
    }

    public void m(T value) {
        postValue(value);
    }

    public void o(T value) {
        setValue(value);
    }
}
