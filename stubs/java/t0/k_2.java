// Stand-in for the Dropbox SDK's file metadata (renamed t0.k_2), read from a file of the local "cloud".
package t0;

import java.io.File;
import java.util.Date;

public class k_2 extends cloud.DropBoxFile {
    private final String name;
    private final long size;
    private final Date modified;

    public k_2(File file) {
        name = file.getName();
        size = file.length();
        modified = new Date(file.lastModified());
    }

    public long d() {
        return size;
    }

    public Date c() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public String toString() {
        return "/" + name + " (" + size + " bytes, " + modified + ")";
    }
}
