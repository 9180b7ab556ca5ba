// Stand-in for androidx.viewbinding (no registry here serves it): the type the generated
// bindings in ru.lorrevex.scanner.databinding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
