package unnamed;

import androidx.compose.runtime.Recomposer;
import androidx.compose.runtime.State;
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper;
import androidx.compose.runtime.snapshots.SnapshotStateObserver;
import androidx.compose.ui.text.platform.style.ShaderBrushSpan;
import androidx.lifecycle.CoroutineLiveData;
import androidx.lifecycle.SavedStateHandlesProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Shared thunk: `kind` selects which action invoke() runs on the captured value.
public final class SwitchThunk implements gi0 {

    public final int kind;
    public final Object captured;

    public SwitchThunk(Object o, int kind) {
        this.kind = kind;
        captured = o;
    }

    @Override
    public final Object invoke() {
        // The cast applied to captured depends on kind, so a mismatched pair throws
        // ClassCastException. Any kind outside 0 to 11 falls through to the default branch.
        switch (kind) {
            case 0:
                return CoroutineLiveData.a((CoroutineLiveData) captured);

            case 8:
                ((ix1) captured).getLifecycle().addObserver(new yq1((ix1) captured));
                return cg2.a;

            case 4:
                iz1 d = sy2.i("kotlinx.serialization.Polymorphic", dk1.k, new gz1[0], new SerialTask((fk1) captured, 8));
                return new yu(d, ((fk1) captured).a);

            case 6:
                return SaveableStateRegistryWrapper.a((SaveableStateRegistryWrapper) captured);

            case 11:
                return ShaderBrushSpan.a((ShaderBrushSpan) captured);

            case 9:
                return q61.B((iz1) captured, ((iz1) captured).k);

            case 5:
                return Recomposer.d((Recomposer) captured);

            case 10:
                // Only the first element is used; an empty list throws IndexOutOfBoundsException.
                return ((my0) ((ArrayList) captured).get(0)).j();

            case 7:
                return SavedStateHandlesProvider.a((ViewModelStoreOwner) captured);

            case 1:
                ((gi0) captured).invoke();
                return cg2.a;

            case 2:
                return ((qb1) captured).v.b();

            case 3:
                // keep only the entries whose p.o is "composable"
                Iterable it = (List) ((State) captured).getValue();
                // The result is a new list, so the list held by the state is never modified.
                ArrayList ds = new ArrayList<>();
                for (Object element : it) {
                    // Objects.equals lets a null p.o simply not match instead of throwing.
                    if (Objects.equals(((qb1) element).p.o, "composable")) {
                        ds.add(element);
                    }
                }
                return ds;

            default:
                return SnapshotStateObserver.b((SnapshotStateObserver) captured);
        }
    }

}
