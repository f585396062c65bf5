/* Stand-in for the host platform's temp-file cache: files under a temp folder, the URL is the file's path. */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TempFileCache {

    /** Saves the stream as a file named {@code name} and returns its path. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String base = System.getProperty("host.tempdir",
                System.getProperty("java.io.tmpdir") + File.separator + "frm-tempfiles");
        try {
            Path dir = Files.createDirectories(Paths.get(base));
            Path file = Files.createTempDirectory(dir, "f").resolve(new File(name).getName());
            Files.copy(in, file);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
