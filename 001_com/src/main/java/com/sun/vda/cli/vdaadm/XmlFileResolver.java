package com.sun.vda.cli.vdaadm;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves XML entities to class path resources, relative to a package
 * directory when the system id has no path separator.
 */

public class XmlFileResolver implements EntityResolver {
    private String mPackageDir;

    public XmlFileResolver(final String packageDir) {
        mPackageDir = packageDir;
    }

    public InputSource resolveEntity(final String pubid,
                                     final String sysid) {
        // Resolve file requests to resource requests:
        InputStream input;

        // A bare name is resolved against the package directory, so "vdaadm.xml" becomes
        // "/com/sun/vda/cli/vdaadm/vdaadm.xml".
        if (sysid.indexOf(File.separatorChar) == -1) {
            // XXX: Need to think about "/" vs. File.separatorChar
            input = this.getClass().getResourceAsStream(mPackageDir + sysid);
        } else {
            input = this.getClass().getResourceAsStream(sysid);
        }

        // A resource that is not found gives an InputSource wrapping a null stream.
        return new InputSource(input);
    }

}
