/* Stand-in for the host platform's temp-file cache: files under a temp folder, the URL is the file's path. */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    /** Saves the stream as a file named {@code name} and returns its path, valid for the timeout. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String base = System.getProperty("host.tempdir",
                System.getProperty("java.io.tmpdir") + File.separator + "frm-tempfiles");
        try {
            Path dir = Files.createDirectories(Paths.get(base));
            Path file = Files.createTempDirectory(dir, "f").resolve(new File(name).getName());
            Files.copy(in, file);
            String url = file.toAbsolutePath().toString();
            expiries.put(url, System.currentTimeMillis() + timeoutSeconds * 1000L);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens a saved file, or returns null when it is unknown or has expired (an expired file is deleted). */
    public InputStream getInputStream(String url) {
        Long expiry = expiries.get(url);
        try {
            if (expiry == null) {
                return null;
            }
            if (expiry < System.currentTimeMillis()) {
                expiries.remove(url);
                Files.deleteIfExists(Paths.get(url));
                return null;
            }
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
