// Shim for the minified name androidx.appcompat.widget.e0_2, the base class of the app's
// OutlineTextView and ScaleView: it is the real AppCompatTextView (appcompat).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class e0_2 extends AppCompatTextView {
    public e0_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
