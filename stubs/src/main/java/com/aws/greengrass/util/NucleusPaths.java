// Stand-in for the host kernel: the host's folders.
package com.aws.greengrass.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class NucleusPaths {
    private final Path root;

    public NucleusPaths(Path root) {
        this.root = root;
    }

    public Path workPath(String serviceName) throws IOException {
        return Files.createDirectories(root.resolve("work").resolve(serviceName));
    }
}
