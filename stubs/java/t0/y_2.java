// Stand-in for the Dropbox SDK's folder listing page (renamed t0.y_2): one page, no more to follow.
package t0;

import java.util.List;

public class y_2 {
    private final List entries;

    public y_2(List entries) {
        this.entries = entries;
    }

    public String a() {
        return null;
    }

    public List b() {
        return entries;
    }

    public boolean c() {
        return false;
    }
}
