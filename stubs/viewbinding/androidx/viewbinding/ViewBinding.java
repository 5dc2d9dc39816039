// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: only the member
// that ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: it gives the root view of the layout that it was bound to. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
