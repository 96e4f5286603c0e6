// Stand-in for the Dropbox SDK's files requests: the "cloud" is a local folder and list, upload and
// download really copy files. Remote paths are "/" + name. The folder is the system property
// "dropbox.stub.dir"; without it, "dropbox" in the files dir of the Context given at sign-in
// (d0.a_2.b); without that (a saved token skips sign-in), java.io.tmpdir/dropbox-stub.
package k0;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import t0.k_2;
import t0.q0_2;
import t0.y_2;

public class Files {
    private final File root;

    Files() {
        String dir = System.getProperty("dropbox.stub.dir");
        if (dir != null)
            root = new File(dir);
        else if (d0.a_2.context != null)
            root = new File(d0.a_2.context.getFilesDir(), "dropbox");
        else
            root = new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
    }

    // Metadata of a remote file, or null where there is none.
    public Object c(String path) {
        File file = new File(root, path);
        return file.isFile() ? new k_2(file) : null;
    }

    public Download b(String path) {
        return new Download(new File(root, path));
    }

    // Lists the files of a folder ("" is the root), all in one page.
    public y_2 e(String path) throws IOException {
        File[] files = new File(root, path).listFiles();
        if (files == null)
            throw new FileNotFoundException(path);
        Arrays.sort(files);
        List list = new ArrayList();
        for (File file : files)
            if (file.isFile())
                list.add(new k_2(file));
        return new y_2(list);
    }

    public y_2 g(String cursor) {
        return new y_2(new ArrayList());
    }

    public Upload j(String path) {
        return new Upload(new File(root, path));
    }

    public static class Download {
        private final File file;

        Download(File file) {
            this.file = file;
        }

        public Download b() {
            return this;
        }

        public k_2 b(OutputStream out) throws IOException {
            try (InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
            return new k_2(file);
        }
    }

    public static class Upload {
        private final File file;
        private Date modified;

        Upload(File file) {
            this.file = file;
        }

        // Every upload overwrites.
        public Upload e(q0_2 mode) {
            return this;
        }

        public Upload d(Date modified) {
            this.modified = modified;
            return this;
        }

        public k_2 b(InputStream in) throws IOException {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            if (modified != null)
                file.setLastModified(modified.getTime());
            return new k_2(file);
        }
    }
}
