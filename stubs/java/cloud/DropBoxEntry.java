// Stand-in for the Dropbox service's listing entry (renamed cloud.DropBoxEntry).
package cloud;

public interface DropBoxEntry {
}
