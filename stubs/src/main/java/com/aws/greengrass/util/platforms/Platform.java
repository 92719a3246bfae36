// Stand-in for the host kernel: what the host knows of the operating system.
package com.aws.greengrass.util.platforms;

import com.aws.greengrass.lifecyclemanager.RunWith;
import com.aws.greengrass.util.Coerce;
import com.aws.greengrass.util.FileSystemPermission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class Platform {
    private static final Platform INSTANCE = new Platform();

    /**
     * This is always the one POSIX-style platform. The host kernel picks a platform class for the
     * operating system it runs on.
     */
    public static Platform getInstance() {
        return INSTANCE;
    }

    public String getPrivilegedUser() {
        return "root";
    }

    public String getPrivilegedGroup() {
        return "root";
    }

    /**
     * Sets the POSIX permissions of the path.
     */
    public void setPermissions(FileSystemPermission p, Path path) throws IOException {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        add(set, p.isOwnerRead(), PosixFilePermission.OWNER_READ);
        add(set, p.isOwnerWrite(), PosixFilePermission.OWNER_WRITE);
        add(set, p.isOwnerExecute(), PosixFilePermission.OWNER_EXECUTE);
        add(set, p.isGroupRead(), PosixFilePermission.GROUP_READ);
        add(set, p.isGroupWrite(), PosixFilePermission.GROUP_WRITE);
        add(set, p.isGroupExecute(), PosixFilePermission.GROUP_EXECUTE);
        add(set, p.isOtherRead(), PosixFilePermission.OTHERS_READ);
        add(set, p.isOtherWrite(), PosixFilePermission.OTHERS_WRITE);
        add(set, p.isOtherExecute(), PosixFilePermission.OTHERS_EXECUTE);
        Files.setPosixFilePermissions(path, set);
    }

    private static void add(Set<PosixFilePermission> set, boolean on, PosixFilePermission bit) {
        if (on) {
            set.add(bit);
        }
    }

    /**
     * The service's configuration.runWith.posixUser "user:group", else the host's default, else
     * nothing.
     */
    public RunWithGenerator getRunWithGenerator() {
        return (device, service) -> {
            String posixUser = Coerce.toString(service.find("configuration", "runWith", "posixUser"));
            if (posixUser == null) {
                posixUser = device.getDefaultPosixUser();
            }
            if (posixUser == null || posixUser.isEmpty()) {
                return Optional.empty();
            }
            String[] parts = posixUser.split(":", 2);
            return Optional.of(RunWith.builder().user(parts[0]).group(parts.length > 1 ? parts[1] : parts[0])
                    .build());
        };
    }
}
