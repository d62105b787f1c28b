/*
 * File stream whose available() reports a length given by the caller instead of asking the file.
 */
package com.google.appinventor.components.runtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

class SizedFileInputStream extends FileInputStream {
    final NanoHTTPD server;
    final long length;

    SizedFileInputStream(NanoHTTPD server, File file, long length)
            throws FileNotFoundException {
        super(file);
        this.server = server;
        this.length = length;
    }

    @Override
    public int available() {
        // A length past Integer.MAX_VALUE wraps in the int cast, so 2^31 becomes negative.
        return (int) length;
    }
}
