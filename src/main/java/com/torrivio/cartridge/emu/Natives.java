package com.torrivio.cartridge.emu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings a runnable {@code cartridge-host} and the cores to disk for this platform, under
 * {@code <gameDir>/cartridge_mod/}. The host comes from the jar, or, for a platform the jar
 * doesn't carry, is downloaded from the addresses in the jar's {@code host.properties} and
 * checked against the SHA-256 digest listed there.
 */
public final class Natives
{
    private Natives() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Cartridge");

    // Upper bound on a downloaded host.
    private static final long MAX_HOST_BYTES = 32L << 20;

    /**
     * Extracts or downloads the host and returns its path.
     *
     * @throws IOException if the jar does not carry a host for this platform and no address
     *         produced one whose digest matches
     */
    public static synchronized Path extractHost(Path gameDir, HostPlatform platform) throws IOException
    {
        // A host bundled in the jar always wins over downloading.
        String resource = "/natives/" + platform.id + "/" + platform.hostFileName;
        Path target = gameDir.resolve("cartridge_mod").resolve("natives")
                .resolve(platform.id).resolve(platform.hostFileName);

        if (Natives.class.getResource(resource) != null)
        {
            extract(Natives.class, resource, target);
        }
        else
        {
            // The jar's manifest names the digest and the addresses to try.
            Properties info = new Properties();
            try (InputStream in = open(Natives.class, "/natives/host.properties"))
            {
                info.load(in);
            }

            // Fails before any network access when the jar lists no digest for this platform.
            String sha256 = info.getProperty("sha256." + platform.id);
            if (sha256 == null)
            {
                throw new IOException("the mod jar names no cartridge-host for " + platform.id);
            }

            // An existing file is kept only if its digest matches. This hashes the whole file on
            // every call.
            if (!Files.exists(target) || !sha256.equalsIgnoreCase(sha256(target)))
            {
                List<URI> urls = new ArrayList<>();
                // Addresses are read as url.0, url.1 and so on; the first missing index ends the
                // list. A malformed address throws IllegalArgumentException here.
                for (int i = 0; info.getProperty("url." + i) != null; i++)
                {
                    urls.add(URI.create(info.getProperty("url." + i)
                            .replace("{platform}", platform.id)
                            .replace("{file}", platform.hostFileName)));
                }
                download(urls, sha256, target);
            }
        }

        // A copied file has no execute bit, so set it.
        if (platform == HostPlatform.LINUX_X86_64 || platform == HostPlatform.LINUX_ARM64)
        {
            Files.setPosixFilePermissions(target,
                    PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        return target;
    }

    /**
     * Extracts a core for this platform to {@code <gameDir>/cartridge_mod/cores/<platform>/}
     * and returns its path, removing any {@code .sha256} file left beside it.
     */
    public static Path extractCore(Path gameDir, HostPlatform platform, CoreSpec core) throws IOException
    {
        String fileName = core.fileName(platform);
        Path target = gameDir.resolve("cartridge_mod").resolve("cores")
                .resolve(platform.id).resolve(fileName);
        // Only the stale .sha256 file is removed; the core itself is replaced only when its bytes
        // differ.
        Files.deleteIfExists(target.resolveSibling(fileName + ".sha256"));
        return extract(core.jar(), "/cores/" + platform.id + "/" + fileName, target);
    }

    /**
     * Fetches the host into {@code target}, checking it against {@code sha256} before it is
     * moved into place. Addresses are tried in order and the first matching download wins.
     */
    static void download(List<URI> urls, String sha256, Path target) throws IOException
    {
        Path dir = target.getParent();
        Files.createDirectories(dir);
        deleteOldCopies(target);

        // This message is reported as-is when the list is empty.
        String failure = "no address to download it from";
        for (URI url : urls)
        {
            // A fresh temp file per attempt, in the target's own directory, so the atomic move
            // stays on one file system.
            Path temp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
            HttpURLConnection http = null;
            try
            {
                http = (HttpURLConnection) url.toURL().openConnection();
                http.setConnectTimeout(15_000);
                http.setReadTimeout(30_000);
                http.setRequestProperty("User-Agent", "Cartridge (Minecraft mod)");

                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    failure = "HTTP " + http.getResponseCode() + " from " + url;
                    // continue still runs the finally block, which disconnects and deletes the
                    // temp file.
                    continue;
                }

                String got;
                try (InputStream in = http.getInputStream())
                {
                    got = copyHashed(in, temp);
                }
                if (!got.equalsIgnoreCase(sha256))
                {
                    failure = url + " isn't the file this version of Cartridge needs";
                    continue;
                }
                // After the move the temp path is gone, so the delete in finally has nothing left
                // to remove.
                install(temp, target);
                LOGGER.info("Downloaded cartridge-host from {}", url);
            }
            catch (IOException | IllegalArgumentException e)
            {
                // A bad address ends up here too, and the next one may still be good.
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
                continue;
            }
            finally
            {
                if (http != null)
                {
                    http.disconnect();
                }
                Files.deleteIfExists(temp);
            }
            // Reached only after a verified download is installed; every failure continues to the
            // next address.
            return;
        }

        // The log is where a player without internet looks for how to fix it.
        LOGGER.warn("Couldn't download cartridge-host ({}). Without internet access, download it"
                + " from {} and put it at {} (SHA-256 {})",
                failure, urls.isEmpty() ? "?" : urls.get(0), target, sha256);
        throw new IOException("Couldn't download cartridge-host: " + failure);
    }

    private static String copyHashed(InputStream in, Path file) throws IOException
    {
        MessageDigest digest = sha256Digest();
        long total = 0;
        try (OutputStream out = Files.newOutputStream(file))
        {
            byte[] buffer = new byte[65536];
            int n;
            // read returns 0 only for an empty buffer, so this stops at end of stream (-1).
            while ((n = in.read(buffer)) > 0)
            {
                // Bounded as it reads, not after: a runaway response should never get to fill the disk.
                if ((total += n) > MAX_HOST_BYTES)
                {
                    throw new IOException("the download is far too big for cartridge-host");
                }
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        // Lowercase hex, compared case-insensitively with the listed digest.
        return HexFormat.of().formatHex(digest.digest());
    }

    static String sha256(Path file) throws IOException
    {
        MessageDigest digest = sha256Digest();
        try (InputStream in = Files.newInputStream(file))
        {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256Digest()
    {
        try
        {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Path extract(Class<?> jar, String resource, Path target) throws IOException
    {
        if (Files.exists(target) && same(jar, resource, target))
        {
            // Already up to date.
            return target;
        }

        Path dir = target.getParent();
        Files.createDirectories(dir);
        deleteOldCopies(target);

        // Extracted to a sibling temp file and moved into place, never streamed onto the final path.
        Path temp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
        try (InputStream in = open(jar, resource))
        {
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            Files.deleteIfExists(temp);
            throw e;
        }
        install(temp, target);
        return target;
    }

    private static void install(Path temp, Path target) throws IOException
    {
        try
        {
            // Moves the checked file into place in one step, so the target path always holds a
            // complete file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            // The target could not be replaced in place: move it aside under an ".old-" name
            // and try again.
            if (Files.exists(target))
            {
                // The moved-aside copy is removed by deleteOldCopies on a later extract or
                // download.
                Files.move(target, target.resolveSibling(target.getFileName() + ".old-" + System.nanoTime()));
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            }
            else
            {
                throw e;
            }
        }
    }

    private static InputStream open(Class<?> jar, String resource) throws IOException
    {
        InputStream in = jar.getResourceAsStream(resource);
        if (in == null)
        {
            throw new IOException("the mod jar has no " + resource);
        }
        return in;
    }

    private static boolean same(Class<?> jar, String resource, Path target) throws IOException
    {
        try (InputStream a = open(jar, resource);
             InputStream b = Files.newInputStream(target))
        {
            byte[] x = new byte[65536];
            byte[] y = new byte[65536];
            int n;
            do
            {
                // readNBytes fills the whole chunk unless the stream ends, so equal files give
                // equal chunks. The loop stops after the first short chunk. When both lengths are
                // an exact multiple of 65536, a final pair of empty reads ends it.
                n = a.readNBytes(x, 0, x.length);
                int m = b.readNBytes(y, 0, y.length);
                if (n != m || !Arrays.equals(x, 0, n, y, 0, m))
                {
                    return false;
                }
            }
            while (n >= x.length);
            return true;
        }
    }

    /** Deletes copies that {@link #install} moved aside earlier, ignoring any that can't go. */
    private static void deleteOldCopies(Path target)
    {
        String prefix = target.getFileName() + ".old-";
        // A directory that cannot be listed is skipped silently; old copies are only cleaned up on
        // a best-effort basis.
        try (Stream<Path> files = Files.list(target.getParent()))
        {
            files.filter(f -> f.getFileName().toString().startsWith(prefix))
                 .forEach(f ->
                 {
                     try
                     {
                         Files.deleteIfExists(f);
                     }
                     catch (IOException ignored)
                     {}
                 });
        }
        catch (IOException ignored)
        {}
    }
}
