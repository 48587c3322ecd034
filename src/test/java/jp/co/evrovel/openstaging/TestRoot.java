package jp.co.evrovel.openstaging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import jp.co.evrovel.openstaging.common.Constants;

/** The tests' root folder (target/test-root, named by the test settings): a copy of the shipped root. */
public final class TestRoot {

    private static boolean copied;

    private TestRoot() {
    }

    /** Copies src/main/webapp to the test root once per JVM and returns the root's WEB-INF/conf. */
    public static synchronized Path conf() throws IOException {
        Path root = Paths.get(Constants.ROOT_PATH);
        if (!copied) {
            Path src = Paths.get("src/main/webapp");
            try (Stream<Path> walk = Files.walk(src)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path dest = root.resolve(src.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            copied = true;
        }
        return Paths.get(Constants.CONF_PATH);
    }

    /** Writes a file under the test root's conf folder. */
    public static Path write(String confRelativePath, String text) throws IOException {
        Path file = conf().resolve(confRelativePath);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
