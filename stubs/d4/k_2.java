// Stand-in for Google Play services Tasks: d4.k_2 is the minified spelling of
// com.google.android.gms.tasks.Tasks; a = Tasks.await.
package d4;

import java.util.concurrent.ExecutionException;

public final class k_2 {
    private k_2() {
    }

    public static Object a(h_2 task) throws ExecutionException, InterruptedException {
        return task.await();
    }
}
