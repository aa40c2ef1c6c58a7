/*
 * Tests MavenRepository's fetch and resolve against a local RepoServer, plus Artifact's coordinate
 * parsing and version ordering. Each test gets a fresh server over a remote folder and an empty
 * local folder, and repo builds a repository over them. pom and deps write minimal POM XML so
 * resolve can be checked on parents, properties, imported BOMs, scopes, optional dependencies,
 * exclusions, version ranges and relocations, while the fetch tests cover checksum sidecars, local
 * copies, several repositories, HTML and redirect answers, and snapshots.
 */
package melnovia.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import melnovia.boot.MavenRepository.Artifact;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenRepositoryTest {

    @TempDir
    Path dir;
    RepoServer server;
    File local;

    @BeforeEach
    void start() throws IOException {
        server = new RepoServer(dir.resolve("remote"));
        local = dir.resolve("local").toFile();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    MavenRepository repo(String... urls) {
        // With no URLs the server root is the only repository; given URLs are tried in the order
        // passed.
        return new MavenRepository(local, urls.length == 0 ? Collections.singletonList(server.url()) : Arrays.asList(urls));
    }

    void pom(String gav, String body) throws IOException {
        // The coordinates are split as group:artifact:version, and the POM is stored at the path
        // of the same coordinates with extension pom.
        String[] c = gav.split(":");
        server.put(Artifact.parse(gav + "@pom").path(), "<project><groupId>" + c[0] + "</groupId><artifactId>" + c[1]
            + "</artifactId><version>" + c[2] + "</version>" + body + "</project>");
    }

    static String deps(String... deps) {
        StringBuilder out = new StringBuilder("<dependencies>");
        for (String dep : deps) {
            // A limit of 4 keeps any colons inside the fourth part, which is raw XML appended to
            // the dependency; an empty third part omits the version element, as in
            // "g:lib::<exclusions>..." where the version must come from dependency management.
            String[] c = dep.split(":", 4);
            out.append("<dependency><groupId>").append(c[0]).append("</groupId><artifactId>").append(c[1]).append("</artifactId>")
                .append(c[2].isEmpty() ? "" : "<version>" + c[2] + "</version>").append(c.length > 3 ? c[3] : "").append("</dependency>");
        }
        return out.append("</dependencies>").toString();
    }

    @Test
    void fetchDownloadsOnceAndKeepsSidecar() throws Exception {
        server.put("g/a/1.0/a-1.0.jar", "jar bytes");
        // The jar is stored under the local folder at its repository path.
        File file = repo().fetch(new Artifact("g", "a", "1.0"));
        assertEquals(new File(local, "g/a/1.0/a-1.0.jar"), file);
        assertEquals("jar bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The sidecar holds the SHA-1 hex of the downloaded bytes.
        assertEquals(RepoServer.sha1("jar bytes".getBytes("UTF-8")), new String(Files.readAllBytes(new File(file + ".sha1").toPath()), "UTF-8"));
        int requests = server.requests.get();
        // A new repository instance still finds the local copy and its sidecar, so no request is
        // made.
        assertEquals(file, repo().fetch(new Artifact("g", "a", "1.0")));
        assertEquals(requests, server.requests.get(), "a valid local copy makes no request");
    }

    @Test
    void fetchAdoptsMatchingLocalCopyAndReplacesStaleOne() throws Exception {
        server.put("g/a/1.0/a-1.0.jar", "jar bytes");
        File file = new File(local, "g/a/1.0/a-1.0.jar");
        file.getParentFile().mkdirs();
        // A local copy written by hand with the right content is adopted after fetching only the
        // .sha1 file, which is then kept.
        Files.write(file.toPath(), "jar bytes".getBytes("UTF-8"));
        assertEquals(file, repo().fetch(new Artifact("g", "a", "1.0")));
        assertEquals(1, server.requests.get(), "only the .sha1 is asked for");
        assertTrue(new File(file + ".sha1").isFile());

        // With the content changed and no sidecar, fetch downloads the jar again and replaces the
        // stale bytes.
        Files.write(file.toPath(), "stale".getBytes("UTF-8"));
        new File(file + ".sha1").delete();
        repo().fetch(new Artifact("g", "a", "1.0"));
        assertEquals("jar bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    void fetchRefusesSha1MismatchWithoutPartialFile() throws Exception {
        server.put("g/a/1.0/a-1.0.jar", "jar bytes");
        // The sidecar holds a checksum of different bytes, so the download must fail verification.
        server.write("g/a/1.0/a-1.0.jar.sha1", RepoServer.sha1(new byte[1]).getBytes("UTF-8"));
        IOException e = assertThrows(IOException.class, () -> repo().fetch(new Artifact("g", "a", "1.0")));
        assertTrue(e.getCause().getMessage().startsWith("SHA-1 mismatch"), e.toString());
        String[] left = new File(local, "g/a/1.0").list();
        // Only the lock file remains, so neither the jar nor a partial file nor the sidecar was
        // kept.
        assertEquals(Collections.singletonList("a-1.0.jar.lock"), Arrays.asList(left));
    }

    @Test
    void fetchTriesEachRepositoryAndTellsMissingFromFailed() throws Exception {
        server.put("g/a/1.0/a-1.0.jar", "jar bytes");
        // The first repository lacks the artifact, so fetch falls through to the second; a
        // trailing slash on a URL makes no difference.
        assertTrue(repo(server.url() + "/empty/", server.url()).fetch(new Artifact("g", "a", "1.0")).isFile());
        // An artifact missing from every repository gives FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> repo(server.url() + "/empty", server.url()).fetch(new Artifact("g", "b", "1.0")));

        // A 200 answer with text/html counts as a failure rather than a missing file, so the error
        // is a plain IOException.
        server.answer("g/h/1.0/h-1.0.jar", 200, "Content-Type", "text/html");
        IOException html = assertThrows(IOException.class, () -> repo().fetch(new Artifact("g", "h", "1.0")));
        assertFalse(html instanceof FileNotFoundException);
        assertTrue(html.getCause().getMessage().startsWith("HTML response"), html.toString());

        // The 302 is followed to the real jar, and the 403 on the sidecar is treated as missing,
        // so fetch succeeds without it.
        server.answer("moved/g/r/1.0/r-1.0.jar", 302, "Location", "/g/a/1.0/a-1.0.jar");
        server.answer("moved/g/r/1.0/r-1.0.jar.sha1", 403, "Content-Type", "text/html");
        File moved = repo(server.url() + "/moved").fetch(new Artifact("g", "r", "1.0"));
        assertEquals("jar bytes", new String(Files.readAllBytes(moved.toPath()), "UTF-8"), "redirect followed, 403 sidecar is missing");
    }

    @Test
    void snapshotResolvesToTimestampedFileAndLocalCopyOffline() throws Exception {
        // The metadata maps 1.0-SNAPSHOT to a timestamped value for the jar extension, which names
        // the fetched file.
        server.put("g/s/1.0-SNAPSHOT/maven-metadata.xml", "<metadata><versioning><snapshotVersions><snapshotVersion>"
            + "<extension>jar</extension><value>1.0-20240101.120000-3</value></snapshotVersion></snapshotVersions></versioning></metadata>");
        server.put("g/s/1.0-SNAPSHOT/s-1.0-20240101.120000-3.jar", "snapshot");
        File fetched = repo().fetch(Artifact.parse("g:s:1.0-SNAPSHOT"));
        assertEquals("s-1.0-20240101.120000-3.jar", fetched.getName());
        // With the server closed, fetch falls back to the newest valid local copy.
        server.close();
        assertEquals(fetched, repo().fetch(Artifact.parse("g:s:1.0-SNAPSHOT")), "offline, the newest valid local copy");
    }

    @Test
    void resolveWalksRuntimeClosure() throws Exception {
        // The parent supplies lib's version through the lib.version property and imports bom,
        // whose management gives bommed 3.0.
        pom("g:parent:1", "<packaging>pom</packaging><properties><lib.version>1.1</lib.version></properties><dependencyManagement>"
            + deps("g:lib:${lib.version}", "g:bom:2:<type>pom</type><scope>import</scope>") + "</dependencyManagement>");
        pom("g:bom:2", "<dependencyManagement>" + deps("g:bommed:3.0") + "</dependencyManagement>");
        // Only lib, bommed, ranged and old should be kept: optional, test and provided
        // dependencies are dropped, lib and bommed take managed versions, the range picks 1.5 from
        // the metadata, and old relocates to new.
        pom("g:app:1.0", "<parent><groupId>g</groupId><artifactId>parent</artifactId><version>1</version></parent>" + deps(
            "g:lib::<exclusions><exclusion><groupId>g</groupId><artifactId>excluded</artifactId></exclusion></exclusions>",
            "g:bommed:", "g:opt:1.0:<optional>true</optional>", "g:testdep:1.0:<scope>test</scope>",
            "g:prov:1.0:<scope>provided</scope>", "g:ranged:[1.0,2.0)", "g:old:1.0"));
        // app's exclusion drops excluded, while the runtime-scope transitive dependency is kept.
        pom("g:lib:1.1", deps("g:excluded:1.0", "g:transitive:1.0:<scope>runtime</scope>"));
        pom("g:old:1.0", "<distributionManagement><relocation><artifactId>new</artifactId></relocation></distributionManagement>");
        pom("g:new:1.0", "");
        server.put("g/ranged/maven-metadata.xml", "<metadata><versioning><versions><version>0.9</version><version>1.0</version>"
            + "<version>1.5</version><version>2.0</version></versions></versioning></metadata>");
        // The list is compared in order, so the iteration order of resolve's result is checked as
        // well as its contents.
        List<String> expected = Arrays.asList("g:app:1.0", "g:lib:1.1", "g:bommed:3.0", "g:ranged:1.5", "g:transitive:1.0", "g:new:1.0");
        for (String gav : expected) {
            // Each jar's content is its own coordinate string, so every resolved file can be
            // fetched.
            server.put(Artifact.parse(gav).path(), gav);
        }
        List<String> resolved = new ArrayList<>();
        repo().resolve(Collections.singletonList(Artifact.parse("g:app:1.0"))).forEach((artifact, file) -> {
            assertTrue(file.isFile());
            resolved.add(artifact.toString());
        });
        assertEquals(expected, resolved);
    }

    @Test
    void resolveRefusesUnresolvedVersion() throws Exception {
        // ${missing} matches no property, so resolve must refuse rather than fetch a literal
        // version.
        pom("g:bad:1.0", deps("g:nover:${missing}"));
        IOException e = assertThrows(IOException.class, () -> repo().resolve(Collections.singletonList(Artifact.parse("g:bad:1.0"))));
        assertTrue(e.getMessage().startsWith("Unresolved version: g:nover:jar"), e.getMessage());
    }

    @Test
    void coordinatesParsePrintAndLocate() {
        // The classifier follows the fourth colon and the extension follows @.
        Artifact sources = Artifact.parse("org.example:lib:1.0:sources@zip");
        assertEquals("sources", sources.classifier);
        assertEquals("org.example:lib:1.0:sources@zip", sources.toString());
        assertEquals("org/example/lib/1.0/lib-1.0-sources.jar", new Artifact("org.example", "lib", "1.0", "sources", "jar").path());
        assertEquals("org/example/lib/1.0/lib-1.0.pom", sources.withExt("pom").path());
        // parseCompat reads a leading ! form as group:artifact:extension:version, a four-part form
        // as version then classifier, and a five-part form as type, classifier and version.
        assertEquals(new Artifact("g", "a", "1.0", null, "zip"), Artifact.parseCompat("!g:a:zip:1.0"));
        assertEquals(new Artifact("g", "a", "1.0", "sources", "jar"), Artifact.parseCompat("g:a:1.0:sources"));
        assertEquals(new Artifact("g", "a", "2", "tests", "jar"), Artifact.parseCompat("g:a:jar:tests:2"));
        // Fewer than three parts, or a blank part, is rejected.
        assertThrows(IllegalArgumentException.class, () -> Artifact.parse("g:a"));
        assertThrows(IllegalArgumentException.class, () -> Artifact.parse("g: :1.0"));
    }

    @Test
    void versionsCompareByNumberThenQualifier() {
        // Qualifiers order alpha, beta, milestone, rc, snapshot, the plain release and sp, with an
        // unknown qualifier after sp and a further number after every qualifier.
        List<String> ascending = Arrays.asList("1.0-alpha1", "1.0-b1", "1.0-m1", "1.0-rc1", "1.0-SNAPSHOT", "1.0",
            "1.0-sp1", "1.0-xyz", "1.0.1", "1.1", "9", "10");
        // Each neighbouring pair is checked in both directions, so the comparison is antisymmetric
        // on this list.
        for (int i = 1; i < ascending.size(); i++) {
            assertTrue(Artifact.compareVersion(ascending.get(i - 1), ascending.get(i)) < 0, ascending.get(i - 1));
            assertTrue(Artifact.compareVersion(ascending.get(i), ascending.get(i - 1)) > 0, ascending.get(i));
        }
        // Trailing zero parts and leading zeros are ignored.
        assertEquals(0, Artifact.compareVersion("1.0", "1"));
        assertEquals(0, Artifact.compareVersion("007", "7"));
        // At the same position a number sorts above a qualifier.
        assertTrue(Artifact.compareVersion("1.1", "1.beta") > 0);
    }
}
