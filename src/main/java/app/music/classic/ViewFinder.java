package app.music.classic;

import android.view.View;

final class ViewFinder {
    private ViewFinder() {
    }

    /** The child of container with the id, or null (also for a null container). */
    static View findView(View container, int id) {
        return container == null ? null : container.findViewById(id);
    }
}
