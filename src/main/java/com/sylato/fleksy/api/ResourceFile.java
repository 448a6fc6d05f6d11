/*
 * Groups a file descriptor with an offset and a length, all held in public, mutable fields.
 */
package com.sylato.fleksy.api;

import java.io.FileDescriptor;

public final class ResourceFile {
    public FileDescriptor fileDescriptor = null;
    public long length = 0;
    public long offset = 0;

    /**
     * The parameter order is offset before length, the reverse of the field order.
     */
    public ResourceFile(FileDescriptor fileDescriptor, long offset, long length) {
        this.fileDescriptor = fileDescriptor;
        this.length = length;
        this.offset = offset;
    }
}
