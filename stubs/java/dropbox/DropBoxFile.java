// Stand-in for the Dropbox service's file entry (renamed dropbox.DropBoxFile): name, date and size.
package dropbox;

import java.util.Date;

public abstract class DropBoxFile implements cloud.DropBoxEntry {
    public abstract String getName();

    public abstract Date getDate();

    public abstract long getSize();
}
