// Stand-in for the Dropbox service's file entry (renamed cloud.DropBoxFile), the type listings hold.
package cloud;

public abstract class DropBoxFile extends dropbox.DropBoxFile {
}
