// Stand-in for the host kernel: POSIX permission bits.
package com.aws.greengrass.util;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class FileSystemPermission {
    boolean ownerRead;
    boolean ownerWrite;
    boolean ownerExecute;
    boolean groupRead;
    boolean groupWrite;
    boolean groupExecute;
    boolean otherRead;
    boolean otherWrite;
    boolean otherExecute;
}
