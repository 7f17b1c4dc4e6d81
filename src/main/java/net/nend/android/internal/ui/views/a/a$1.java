package net.nend.android.internal.ui.views.a;

import net.nend.android.internal.e.a_2;

public final class a$1 implements a_2.a {
    final a val$a;

    public a$1(a view) {
        this.val$a = view;
    }

    /**
     * The exception argument is ignored. A null result is passed on unchanged and reported as a
     * failure.
     */
    @Override
    public final void a(Object result, Exception exception) {
        String html = (String) result;
        a.access$000(this.val$a, html);
    }
}
