package app.emoticon;

import android.util.SparseArray;
import android.view.View;

/**
 * findViewById with a per-row cache kept in the row's tag, so a recycled list row looks each id
 * up only once.
 */
public final class ViewFinder {

    @SuppressWarnings("unchecked")
    public static View findViewCached(View root, int id) {
        // The row's tag must belong to this cache. Any other tag type throws here.
        SparseArray<View> holder = (SparseArray<View>) root.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            root.setTag(holder);
        }
        View view = holder.get(id);
        if (view == null) {
            view = root.findViewById(id);
            // A missing view is stored as null, so it is looked up again on every call.
            holder.put(id, view);
        }
        return view;
    }
}
