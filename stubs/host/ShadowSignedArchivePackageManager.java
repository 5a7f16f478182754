/*
 * Stand-in for a device's reading of an archive's signer, which Robolectric lacks: its
 * getPackageArchiveInfo gives nothing when signatures are asked for. This shadow parses the
 * archive without them and then reads the signer of its jar signature (v1), if every entry is
 * signed by it. Registered for the tests in robolectric.properties (shadows=).
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedArchivePackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNATURE_FLAGS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNATURE_FLAGS);
        if (info != null && (flags & SIGNATURE_FLAGS) != 0) {
            Certificate signer = readSigner(archiveFilePath);
            info.signatures = signer == null ? null : new Signature[] {new Signature(encoded(signer))};
        }
        return info;
    }

    /**
     * The first certificate that signs every entry outside META-INF, or null.
     */
    private static Certificate readSigner(String path) {
        Certificate signer = null;
        try (JarFile jar = new JarFile(path, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    // certificates are known once the entry was read to its end
                    in.readAllBytes();
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0
                        || (signer != null && !signer.equals(certificates[0]))) {
                    return null;
                }
                signer = certificates[0];
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return signer;
    }

    private static byte[] encoded(Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
