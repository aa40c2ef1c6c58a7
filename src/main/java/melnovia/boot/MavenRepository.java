/*
 * Resolves Maven artifacts and their transitive runtime dependencies from a list of remote
 * repositories, storing them under a local directory laid out like a Maven repository. resolve
 * walks the dependency graph breadth-first. For each artifact, loadEffectivePom builds the
 * effective POM from its parent chain, properties and dependency management; version ranges are
 * pinned through repository metadata, and relocations are followed. Once the graph is complete,
 * every non-POM artifact is downloaded in parallel on a shared daemon pool through fetch and
 * fetchPath. These check SHA-1 sidecar files and serialize writers per file with a monitor and an
 * OS file lock. Instance caches keyed by path, coordinates or group:name stop repeated lookups
 * from reaching the network again.
 */
package melnovia.boot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The per-instance caches are concurrent collections because fetch tasks running on the static
 * pool fill them while resolve is still running.
 */
public final class MavenRepository {
   private static final String LOCKS_NAMESPACE = "locks";
   /**
    * Captures the property name inside ${...} up to the first closing brace; for example
    * "${project.version}" captures "project.version".
    */
   private static final Pattern PROP = Pattern.compile("\\$\\{([^}]+)}");
   /**
    * A SHA-1 digest is 20 bytes, so its hex form is exactly 40 characters. Remote .sha1 files and
    * local sidecars must both match this.
    */
   private static final Pattern SHA1_HEX = Pattern.compile("[0-9a-fA-F]{40}");
   /**
    * Dependency types whose file uses the .jar extension. parseDep maps these and test-jar to ext
    * "jar"; any other type becomes the extension itself.
    */
   private static final Set<String> JAR_TYPES = new HashSet<>(Arrays.asList("jar", "bundle", "maven-plugin", "eclipse-plugin", "orbit", "hk2-jar"));
   /**
    * Sentinel cached when an optional POM is missing. loadEffectivePom compares it by identity, so
    * a later mandatory load of the same coordinates still fails.
    */
   private static final MavenRepository.Pom EMPTY_POM = new MavenRepository.Pom("jar", Collections.emptyMap(), Collections.emptyList(), null);
   private static final ThreadPoolExecutor POOL = createPool();
   private final File localDir;
   private final List<String> repos;
   private final int timeoutMs;
   /**
    * Relative paths whose file and sidecar this instance has already confirmed, letting fetchPath
    * skip rehashing. Entries are never removed, so the fast path also checks that the file still
    * exists.
    */
   private final Set<String> verified = ConcurrentHashMap.newKeySet();
   /**
    * Raw POM bytes keyed by group:name:version; every load parses a fresh DOM from them.
    */
   private final Map<String, byte[]> rawPoms = new ConcurrentHashMap<>();
   /**
    * Effective POMs keyed by group:name:version, including EMPTY_POM for optional misses.
    */
   private final Map<String, MavenRepository.Pom> poms = new ConcurrentHashMap<>();
   /**
    * Version lists read from group-level maven-metadata.xml, keyed by group:name.
    */
   private final Map<String, List<String>> versionLists = new ConcurrentHashMap<>();

   public MavenRepository(File localDir, List<String> repositories) {
      // 10000 ms, used as both the connect and the read timeout of every request.
      this(localDir, repositories, 10000);
   }

   public MavenRepository(File localDir, List<String> repositories, int timeoutMs) {
      this.localDir = Objects.requireNonNull(localDir, "localDir");
      List<String> cleaned = new ArrayList<>();

      for (String repo : Objects.requireNonNull(repositories, "repositories")) {
         // Trailing slashes are stripped so URLs can be built as repository + '/' + path; a value
         // ending in "//" loses both slashes.
         String repository = repo.trim().replaceAll("/+$", "");
         if (!repository.isEmpty()) {
            cleaned.add(repository);
         }
      }

      // At least one non-blank repository is required, which also guarantees fetchPath always has
      // a base to try.
      if (cleaned.isEmpty()) {
         throw new IllegalArgumentException("Repository required");
      } else {
         this.repos = Collections.unmodifiableList(cleaned);
         this.timeoutMs = timeoutMs;
      }
   }

   public File fetch(MavenRepository.Artifact artifact) throws IOException {
      // Fetches the artifact's own file, using its ext, and downloads and verifies it only if the
      // local copy is not already valid.
      return this.fetch(artifact, artifact.ext);
   }

   public Map<MavenRepository.Artifact, File> resolve(Collection<MavenRepository.Artifact> roots) throws IOException {
      return this.resolve(roots, Collections.emptySet());
   }

   /**
    * Exclusions are "group:name" strings with * allowed on either side. The result has one file
    * per group:name:ext:classifier key, in discovery order, and leaves out POM-only artifacts.
    * When several versions of one key are reached, the first one discovered is kept; because the
    * walk is breadth-first, roots and shallower dependencies win.
    */
   public Map<MavenRepository.Artifact, File> resolve(Collection<MavenRepository.Artifact> roots, Set<String> excludes) throws IOException {
      // found maps each key to its chosen artifact, seen holds the exclusion sets under which each
      // key was already queued, and poms collects keys with no file of their own.
      Map<String, MavenRepository.Artifact> found = new LinkedHashMap<>();
      Map<String, List<Set<String>>> seen = new HashMap<>();
      Set<String> poms = new HashSet<>();
      Queue<Map.Entry<MavenRepository.Artifact, Set<String>>> queue = new ArrayDeque<>();

      for (MavenRepository.Artifact root : roots) {
         if (!excluded(root.group, root.name, excludes)) {
            // Roots pass through resolveVersionSpec, so a range such as "[1.0,2.0)" is pinned
            // before it becomes the version for its key.
            enqueue(this.resolveVersionSpec(root), excludes, found, seen, queue);
         }
      }

      while (!queue.isEmpty()) {
         Map.Entry<MavenRepository.Artifact, Set<String>> entry = queue.poll();
         MavenRepository.Artifact current = entry.getKey();
         Set<String> currentExcludes = entry.getValue();
         // A missing POM is tolerated for non-POM artifacts, which are then treated as having no
         // dependencies, but it is an error for a pom-type artifact.
         MavenRepository.Pom metadata = this.loadEffectivePom(current, new HashSet<>(), !"pom".equals(current.ext));
         if (metadata.relocation != null) {
            MavenRepository.Artifact target = this.followRelocation(current, metadata.relocation, 0);
            // Dropping the key from found keeps the relocated coordinates out of the download set.
            // Clearing seen as well means a later path to the same key is processed afresh. The
            // target inherits the current exclusions.
            found.remove(current.key());
            seen.remove(current.key());
            if (!excluded(target.group, target.name, currentExcludes)) {
               enqueue(target, currentExcludes, found, seen, queue);
            }
         } else {
            // && binds tighter than ||. A key is POM-only if its ext is pom, or if its POM
            // declares pom packaging and it has no classifier.
            if ("pom".equals(current.ext) || "pom".equals(metadata.packaging) && current.classifier == null) {
               poms.add(current.key());
            }

            for (MavenRepository.Dep dep : metadata.deps) {
               // Only non-optional dependencies with compile or runtime scope are followed, and an
               // empty scope counts as compile. Any other scope is skipped, as is a dependency
               // covered by the exclusions inherited along this path.
               if (!dep.optional && (dep.scope.isEmpty() || "compile".equals(dep.scope) || "runtime".equals(dep.scope)) && !excluded(dep.group, dep.name, currentExcludes)) {
                  String key = MavenRepository.Artifact.key(dep.group, dep.name, dep.ext, dep.classifier);
                  // Exclusions accumulate down the path. The dependency's own exclusions are added
                  // to those inherited, and the inherited set is reused unchanged when it has
                  // none.
                  Set<String> nextExcludes = dep.excludes.isEmpty() ? currentExcludes : union(currentExcludes, dep.excludes);
                  MavenRepository.Artifact existing = found.get(key);
                  // The key carries no version, so a key that is already known keeps its first
                  // version. It is re-queued only so that a less restrictive exclusion set can
                  // reach more of its subtree.
                  if (existing != null) {
                     enqueue(existing, nextExcludes, found, seen, queue);
                  } else {
                     // After property expansion and dependency management the version must be
                     // concrete. An empty version, or one still holding a placeholder, cannot be
                     // fetched.
                     if (dep.version == null || dep.version.isEmpty() || dep.version.contains("${")) {
                        throw new IOException("Unresolved version: " + key + " in " + current);
                     }

                     MavenRepository.Artifact candidate = new MavenRepository.Artifact(dep.group, dep.name, dep.version, dep.classifier, dep.ext);
                     enqueue(this.resolveVersionSpec(candidate), nextExcludes, found, seen, queue);
                  }
               }
            }
         }
      }

      // Downloads start only after the whole graph is known. Each future runs fetch on the shared
      // pool, and the result keeps the discovery order of found.
      Map<MavenRepository.Artifact, Future<File>> futures = new LinkedHashMap<>();

      for (Map.Entry<String, MavenRepository.Artifact> item : found.entrySet()) {
         if (!poms.contains(item.getKey())) {
            MavenRepository.Artifact artifact = item.getValue();
            futures.put(artifact, POOL.submit(() -> this.fetch(artifact)));
         }
      }

      Map<MavenRepository.Artifact, File> result = new LinkedHashMap<>(futures.size());

      for (Map.Entry<MavenRepository.Artifact, Future<File>> item : futures.entrySet()) {
         try {
            // Futures are awaited in order, so the first failure in that order decides the
            // exception. The remaining tasks are not cancelled.
            result.put(item.getKey(), item.getValue().get());
         } catch (Exception e) {
            // ExecutionException wraps the task's failure. Unwrapping it lets an IOException from
            // fetch reach the caller as itself; anything else is wrapped with the artifact named.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof IOException) {
               throw (IOException)cause;
            } else {
               throw new IOException("Fetch failed: " + item.getKey(), cause);
            }
         }
      }

      return result;
   }

   /**
    * Queues an artifact under an exclusion set unless an earlier visit already covered at least as
    * much of its subtree. The list kept in seen holds only exclusion sets that do not cover one
    * another.
    */
   private static void enqueue(MavenRepository.Artifact artifact, Set<String> excludes, Map<String, MavenRepository.Artifact> found, Map<String, List<Set<String>>> seen, Queue<Map.Entry<MavenRepository.Artifact, Set<String>>> queue) {
      String key = artifact.key();
      // putIfAbsent keeps the first version seen for the key. The queued entry below uses that
      // stored artifact, which may not be the one passed in.
      found.putIfAbsent(key, artifact);
      List<Set<String>> variants = seen.computeIfAbsent(key, k -> new ArrayList<>());

      // If an earlier set excludes no more than the new one, everything the new visit could reach
      // was already reached. Example: seen {a:b}, new {a:b, c:d} gives true, so the method
      // returns.
      for (Set<String> variant : variants) {
         if (isAtLeastAsPermissive(variant, excludes)) {
            return;
         }
      }

      // Sets that the new one now covers are dropped. Example: seen {a:b} and new {} removes {a:b}
      // before {} is added.
      variants.removeIf(variant -> isAtLeastAsPermissive(excludes, variant));
      variants.add(excludes);
      queue.add(new AbstractMap.SimpleImmutableEntry<>(found.get(key), excludes));
   }

   /**
    * A non-snapshot version maps to a single path, tried in each repository in order. A snapshot
    * first tries each repository's metadata for a timestamped name, fetched only from that same
    * repository, with failures ignored. It then tries the literal -SNAPSHOT path everywhere, and
    * finally the newest valid local copy.
    */
   private File fetch(MavenRepository.Artifact artifact, String ext) throws IOException {
      if (!artifact.isSnapshot()) {
         return this.fetchPath(artifact.path(artifact.version, ext), this.repos);
      } else {
         for (String repository : this.repos) {
            try {
               String version = this.resolveSnapshot(repository, artifact, ext);
               if (version != null) {
                  return this.fetchPath(artifact.path(version, ext), Collections.singletonList(repository));
               }
            } catch (IOException ignored) {
            }
         }

         try {
            return this.fetchPath(artifact.path(artifact.version, ext), this.repos);
         } catch (IOException e) {
            File latest = this.latestLocalSnapshot(artifact, ext);
            if (latest != null) {
               return latest;
            } else {
               throw e;
            }
         }
      }
   }

   /**
    * path is relative both to localDir and to each base URL. The local file is returned once it is
    * non-empty and matches its .sha1 sidecar; bases are tried in order and the first success wins.
    */
   private File fetchPath(String path, List<String> bases) throws IOException {
      File target = new File(this.localDir, path);
      if (this.verified.contains(path) && target.isFile()) {
         return target;
      } else {
         try {
            // This unlocked check lets an already valid file skip locking. Read errors here simply
            // fall through to the locked path.
            if (this.isValid(target)) {
               this.verified.add(path);
               return target;
            }
         } catch (IOException ignored) {
         }

         String lockKey;
         try {
            // The canonical path makes different spellings of one file share a lock; the absolute
            // path is the fallback when canonicalisation fails.
            lockKey = target.getCanonicalPath();
         } catch (IOException e) {
            lockKey = target.getAbsolutePath();
         }

         // computeIfAbsent yields one monitor per path in the map obtained for the "locks"
         // namespace, serializing threads that use that map. The file is checked again because
         // another thread may have finished the download while this one waited.
         synchronized (ClassLoaderBridge.sharedMap(LOCKS_NAMESPACE).computeIfAbsent(lockKey, key -> new Object())) {
            if (this.isValid(target)) {
               this.verified.add(path);
               return target;
            } else {
               File parent = target.getParentFile();
               MavenRepository.Artifact.mkdirs(parent);

               // The OS lock on a sibling ".lock" file extends the exclusion to other processes
               // sharing localDir. It is released when the channel closes.
               try (
                  FileChannel channel = FileChannel.open(new File(parent, target.getName() + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                  FileLock lock = channel.lock();
               ) {
                  // Checked again after the file lock, in case another process completed the
                  // download.
                  if (this.isValid(target)) {
                     this.verified.add(path);
                     return target;
                  }

                  // A non-empty local file without a valid sidecar is hashed, so that a matching
                  // remote .sha1 can adopt it without a new download.
                  String expectedSha1 = target.isFile() && target.length() > 0L ? MavenRepository.Artifact.sha1(target) : null;
                  IOException lastFailure = null;
                  // stays true while every repository only reported "not found"
                  boolean allNotFound = true;

                  // Each attempt writes to its own temporary name built from the thread id and
                  // nanoTime. The target is replaced only by a move after the hash check, so a
                  // partial download never sits at the final path.
                  for (String repository : bases) {
                     File tmp = new File(
                        parent,
                        target.getName() + ".part." + Thread.currentThread().getId() + "." + System.nanoTime()
                     );
                     String url = repository + '/' + path;

                     try {
                        String expectedByUrlSha1 = null;
                        if (expectedSha1 != null) {
                           expectedByUrlSha1 = this.fetchOptionalSha1(url + ".sha1");
                           // The remote hash matches the existing file, so only the sidecar is
                           // written and no bytes are downloaded.
                           if (expectedByUrlSha1 != null && expectedByUrlSha1.equals(expectedSha1)) {
                              Files.write(new File(target.getPath() + ".sha1").toPath(), expectedSha1.getBytes(StandardCharsets.UTF_8));
                              this.verified.add(path);
                              return target;
                           }
                        }

                        this.download(url, tmp);
                        String downloadedSha1 = MavenRepository.Artifact.sha1(tmp);
                        // When a local file existed, the remote hash fetched above is reused, even
                        // if null. Otherwise it is fetched now, and a missing remote .sha1 means
                        // the download is accepted without a comparison.
                        String expected = expectedByUrlSha1;
                        if (expectedSha1 == null) {
                           expected = this.fetchOptionalSha1(url + ".sha1");
                        }

                        // A mismatch fails this repository as a real error rather than a
                        // not-found, and the loop moves on to the next base.
                        if (expected != null && !expected.equals(downloadedSha1)) {
                           throw new IOException("SHA-1 mismatch: " + url);
                        }

                        // A download identical to the existing local file leaves that file in
                        // place; otherwise the temporary file replaces it.
                        if (expectedSha1 == null || !expectedSha1.equals(downloadedSha1)) {
                           MavenRepository.Artifact.atomicMove(tmp, target);
                        }

                        // The sidecar is written last, so isValid can only succeed once the file
                        // itself is in place.
                        Files.write(new File(target.getPath() + ".sha1").toPath(), downloadedSha1.getBytes(StandardCharsets.UTF_8));
                        this.verified.add(path);
                        return target;
                     } catch (FileNotFoundException e) {
                        // FileNotFoundException means this repository lacks the file, and it
                        // leaves allNotFound unchanged.
                        lastFailure = e;
                     } catch (IOException e) {
                        allNotFound = false;
                        lastFailure = e;
                     } finally {
                        // This runs on every path. After a successful move the temporary name no
                        // longer exists, and delete just returns false.
                        tmp.delete();
                     }
                  }

                  // If every repository reported not found, the last FileNotFoundException is
                  // rethrown as is, so callers such as collectParentChain can tell a missing file
                  // from other failures.
                  if (allNotFound && lastFailure != null) {
                     throw lastFailure;
                  }

                  throw new IOException("Fetch failed: " + path, lastFailure);
               }
            }
         }
      }
   }

   private void download(String url, File target) throws IOException {
      // open is called with missingOptional false, so it never returns null. It either yields a
      // 2xx or non-HTTP connection or throws.
      URLConnection connection = this.open(url, false);

      try (
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(target);
      ) {
         MavenRepository.Artifact.copy(in, out);
      } catch (NoSuchFileException e) {
         // A NoSuchFileException from the stream is rethrown as FileNotFoundException, the type
         // that fetchPath counts as not found.
         throw new FileNotFoundException(url);
      } finally {
         disconnect(connection);
      }
   }

   /**
    * Reads the whole body as UTF-8. With allowMissing, a missing resource gives null: an HTTP 404,
    * 403 or 410, or a not-found error while the stream opens. Without it, a missing resource
    * surfaces as FileNotFoundException.
    */
   private String httpText(String url, boolean allowMissing) throws IOException {
      URLConnection connection = this.open(url, allowMissing);
      if (connection == null) {
         return null;
      } else {
         try {
            try (InputStream in = connection.getInputStream()) {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               MavenRepository.Artifact.copy(in, out);
               return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
         } catch (FileNotFoundException | NoSuchFileException e) {
            if (allowMissing) {
               return null;
            }

            throw new FileNotFoundException(url);
         } finally {
            disconnect(connection);
         }
      }
   }

   /**
    * Only HTTP connections expose disconnect; other connection types are left as they are.
    */
   private static void disconnect(URLConnection connection) {
      if (connection instanceof HttpURLConnection) {
         ((HttpURLConnection)connection).disconnect();
      }
   }

   /**
    * Returns null when the .sha1 file is absent or blank. Only the first whitespace-separated
    * token is kept, lower-cased, so content like "hash  filename" works. Any token that is not 40
    * hex characters throws.
    */
   private String fetchOptionalSha1(String url) throws IOException {
      String text = this.httpText(url, true);
      if (text != null && !text.trim().isEmpty()) {
         String hash = text.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
         if (!SHA1_HEX.matcher(hash).matches()) {
            throw new IOException("Invalid SHA-1: " + url);
         } else {
            return hash;
         }
      } else {
         return null;
      }
   }

   /**
    * True only when target is a non-empty file and its sidecar's first token is 40 hex characters
    * equal, ignoring case, to the file's actual digest. Without a sidecar the result is always
    * false.
    */
   private boolean isValid(File target) throws IOException {
      File hashFile = new File(target.getPath() + ".sha1");
      if (target.isFile() && target.length() != 0L && hashFile.isFile()) {
         String expected = new String(Files.readAllBytes(hashFile.toPath()), StandardCharsets.UTF_8).trim().split("\\s+")[0];
         return SHA1_HEX.matcher(expected).matches() && expected.equalsIgnoreCase(MavenRepository.Artifact.sha1(target));
      } else {
         return false;
      }
   }

   /**
    * Reads maven-metadata.xml from one repository's version directory and returns the version
    * string for the file name, or null when that repository has no metadata.
    */
   private String resolveSnapshot(String repository, MavenRepository.Artifact artifact, String ext) throws IOException {
      String xml = this.httpText(repository + '/' + artifact.versionDir() + "/maven-metadata.xml", true);
      if (xml == null) {
         return null;
      } else {
         Document metadata = parseXml(xml.getBytes(StandardCharsets.UTF_8));
         NodeList versions = metadata.getElementsByTagName("snapshotVersion");

         // A snapshotVersion entry must match the extension and the classifier, and both absent
         // counts as a match. The first matching entry wins.
         for (int i = 0; i < versions.getLength(); i++) {
            Element node = (Element)versions.item(i);
            String value = text(node, "value");
            if (value != null
               && ext.equals(text(node, "extension"))
               && Objects.equals(artifact.classifier, text(node, "classifier"))) {
               return value;
            }
         }

         NodeList snapshots = metadata.getElementsByTagName("snapshot");
         if (snapshots.getLength() > 0) {
            Element snapshot = (Element)snapshots.item(0);
            String timestamp = text(snapshot, "timestamp");
            String buildNumber = text(snapshot, "buildNumber");
            if (timestamp != null && buildNumber != null) {
               // Fallback from the snapshot element. For "1.0-SNAPSHOT" with build number 3 this
               // gives "1.0-" + timestamp + "-3".
               return snapshotBase(artifact.version) + timestamp + "-" + buildNumber;
            }
         }

         return null;
      }
   }

   /**
    * Used only after every repository failed. Scans the local version directory, where files keep
    * the -SNAPSHOT directory name while their own names may carry timestamps.
    */
   private File latestLocalSnapshot(MavenRepository.Artifact artifact, String ext) throws IOException {
      File[] files = new File(this.localDir, artifact.versionDir()).listFiles();
      if (files == null) {
         return null;
      } else {
         String classifier = artifact.classifier != null && !"pom".equals(ext) ? "-" + artifact.classifier : "";
         // The accepted pattern is the name, the version without "SNAPSHOT", then either
         // "SNAPSHOT" or 8 digits, a dot, 6 digits, a dash and a build number, then the classifier
         // and extension.
         Pattern accepted = Pattern.compile(
            Pattern.quote(artifact.name + "-" + snapshotBase(artifact.version))
               + "(?:SNAPSHOT|\\d{8}\\.\\d{6}-\\d+)"
               + Pattern.quote(classifier + "." + ext)
         );
         File best = null;

         for (File file : files) {
            // The best file is chosen by String.compareTo on the name and must pass isValid. Since
            // 'S' sorts after every digit, a valid plain -SNAPSHOT file outranks timestamped ones.
            if (accepted.matcher(file.getName()).matches() && this.isValid(file) && (best == null || file.getName().compareTo(best.getName()) > 0)) {
               best = file;
            }
         }

         return best;
      }
   }

   private static String snapshotBase(String version) {
      // Drops the last 8 characters, the length of "SNAPSHOT", and keeps the dash: "1.0-SNAPSHOT"
      // becomes "1.0-". Both callers reach it only for versions ending in "-SNAPSHOT".
      return version.substring(0, version.length() - 8);
   }

   /**
    * Plain versions come back unchanged. "[1.2]" pins 1.2 without any lookup. "[1.0,2.0)" picks
    * the highest listed version v with 1.0 ≤ v < 2.0. An empty bound is open, as in "[1.0,)". Only
    * the first comma splits the range.
    */
   private MavenRepository.Artifact resolveVersionSpec(MavenRepository.Artifact artifact) throws IOException {
      String spec = artifact.version;
      if (spec.length() < 2) {
         return artifact;
      } else {
         char lo = spec.charAt(0);
         char hi = spec.charAt(spec.length() - 1);
         if (lo != '[' && lo != '(' || hi != ']' && hi != ')') {
            return artifact;
         } else {
            String range = spec.substring(1, spec.length() - 1).trim();
            int comma = range.indexOf(',');
            if (comma < 0) {
               return artifact.withVersion(range);
            } else {
               String from = range.substring(0, comma).trim();
               String to = range.substring(comma + 1).trim();
               // Snapshot versions become candidates only when one of the bounds is itself a
               // snapshot.
               boolean snapshots = from.endsWith("-SNAPSHOT") || to.endsWith("-SNAPSHOT");
               String best = null;

               for (String candidate : this.fetchVersions(artifact.group, artifact.name)) {
                  if (snapshots || !candidate.endsWith("-SNAPSHOT")) {
                     // An empty bound counts as already satisfied: 1 means above the lower bound
                     // and -1 means below the upper bound.
                     int a = from.isEmpty() ? 1 : MavenRepository.Artifact.compareVersion(candidate, from);
                     int b = to.isEmpty() ? -1 : MavenRepository.Artifact.compareVersion(candidate, to);
                     boolean ok = (lo == '[' ? a >= 0 : a > 0) && (hi == ']' ? b <= 0 : b < 0);
                     if (ok && (best == null || MavenRepository.Artifact.compareVersion(candidate, best) > 0)) {
                        best = candidate;
                     }
                  }
               }

               if (best == null) {
                  throw new IOException("No version matching " + spec + " for " + artifact.group + ":" + artifact.name);
               } else {
                  return artifact.withVersion(best);
               }
            }
         }
      }
   }

   /**
    * The first repository whose metadata exists supplies the whole list; lists are not merged
    * across repositories. The result is cached for the life of the instance. Missing metadata
    * moves on to the next repository, and an error is remembered before doing the same.
    */
   private List<String> fetchVersions(String group, String name) throws IOException {
      String key = group + ':' + name;
      List<String> cached = this.versionLists.get(key);
      if (cached != null) {
         return cached;
      } else {
         String path = group.replace('.', '/') + '/' + name + "/maven-metadata.xml";
         IOException lastFailure = null;

         for (String repository : this.repos) {
            try {
               String xml = this.httpText(repository + '/' + path, true);
               if (xml == null) {
                  continue;
               }

               // Every version element in the document is collected in document order, with
               // duplicates kept.
               NodeList nodes = parseXml(xml.getBytes(StandardCharsets.UTF_8)).getElementsByTagName("version");
               List<String> versions = new ArrayList<>(nodes.getLength());

               for (int i = 0; i < nodes.getLength(); i++) {
                  String version = nodes.item(i).getTextContent().trim();
                  if (!version.isEmpty()) {
                     versions.add(version);
                  }
               }

               this.versionLists.put(key, versions);
               return versions;
            } catch (IOException e) {
               lastFailure = e;
            }
         }

         // The cause is null when every repository simply lacked metadata; otherwise it is the
         // last failure.
         throw new IOException("No version metadata: " + key, lastFailure);
      }
   }

   /**
    * A missing relocation field keeps the current value, while the classifier and extension always
    * carry over. Chained relocations are followed; hops starts at 0, so a ninth relocation is
    * reported as a cycle. Each target's POM must exist.
    */
   private MavenRepository.Artifact followRelocation(MavenRepository.Artifact current, String[] relocation, int hops) throws IOException {
      if (hops >= 8) {
         throw new IOException("Cyclic relocation: " + current);
      } else {
         MavenRepository.Artifact target = new MavenRepository.Artifact(
            relocation[0] != null ? relocation[0] : current.group,
            relocation[1] != null ? relocation[1] : current.name,
            relocation[2] != null ? relocation[2] : current.version,
            current.classifier,
            current.ext
         );
         MavenRepository.Pom metadata = this.loadEffectivePom(target, new HashSet<>(), false);
         return metadata.relocation != null ? this.followRelocation(target, metadata.relocation, hops + 1) : target;
      }
   }

   /**
    * Combines the parent chain, merged properties, managed dependencies including imported BOMs,
    * dependencies with managed defaults applied, relocation, and packaging (default "jar"). The
    * cache key has no classifier or ext, so all files of one version share the result. inProgress
    * holds the coordinates being built on the current call path, so reentering one through an
    * import is reported as a cycle.
    */
   private MavenRepository.Pom loadEffectivePom(MavenRepository.Artifact artifact, Set<String> inProgress, boolean optionalMissing) throws IOException {
      String key = artifact.gav();
      MavenRepository.Pom cached = this.poms.get(key);
      if (cached != null) {
         // An optional miss cached earlier does not satisfy a mandatory load.
         if (cached == EMPTY_POM && !optionalMissing) {
            throw new IOException("Missing POM: " + key);
         } else {
            return cached;
         }
      } else if (!inProgress.add(key)) {
         throw new IOException("Cyclic POM: " + key);
      } else {
         try {
            List<Element> chain = this.collectParentChain(artifact, optionalMissing);
            // The chain is null only when the first POM was optional and could not be loaded.
            if (chain != null) {
               Element project = chain.get(chain.size() - 1);
               Map<String, String> properties = mergeProperties(chain, artifact, project);
               Map<String, MavenRepository.Dep> managed = this.mergeDependencyManagement(chain, properties, inProgress);
               List<MavenRepository.Dep> dependencies = mergeDependencies(chain, properties, managed);
               // Relocation parts are expanded with the same properties, and any of them may be
               // null.
               Element relocationNode = child(child(project, "distributionManagement"), "relocation");
               String[] relocation = relocationNode == null
                  ? null
                  : new String[]{
                     exp(text(relocationNode, "groupId"), properties),
                     exp(text(relocationNode, "artifactId"), properties),
                     exp(text(relocationNode, "version"), properties)
                  };
               String packaging = text(project, "packaging");
               MavenRepository.Pom pom = new MavenRepository.Pom(packaging != null ? packaging : "jar", managed, dependencies, relocation);
               this.poms.put(key, pom);
               return pom;
            }

            this.poms.put(key, EMPTY_POM);
            return EMPTY_POM;
         } finally {
            // Removed on every exit, success or failure, so only the current recursion path
            // counts.
            inProgress.remove(key);
         }
      }
   }

   /**
    * Follows parent references upward from the artifact's POM, reading at most 16 POMs, and
    * returns them ordered from the root ancestor to the artifact's own POM. A parent lacking
    * groupId, artifactId or version ends the chain. Only the first POM may be missing, and only
    * when firstOptional is set; a missing parent is always an error.
    */
   private List<Element> collectParentChain(MavenRepository.Artifact artifact, boolean firstOptional) throws IOException {
      List<Element> chain = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      MavenRepository.Artifact current = artifact;

      for (int i = 0; i < 16; i++) {
         String key = current.gav();
         if (!seen.add(key)) {
            throw new IOException("Cyclic parent POM: " + key);
         }

         Element project;
         try {
            project = this.loadRawPom(current);
         } catch (FileNotFoundException e) {
            if (i == 0 && firstOptional) {
               return null;
            }

            throw new IOException("Missing POM: " + key, e);
         } catch (IOException e) {
            // On the first pass current is the artifact itself. Other errors are forgiven only
            // when its own file already exists locally, so a present artifact still resolves
            // without its POM.
            if (i == 0 && firstOptional && new File(this.localDir, current.path()).isFile()) {
               return null;
            }

            throw e;
         }

         chain.add(project);
         Element parent = child(project, "parent");
         String group = text(parent, "groupId");
         String name = text(parent, "artifactId");
         String version = text(parent, "version");
         if (group == null || name == null || version == null) {
            break;
         }

         // Parent coordinates are used as written, without property expansion.
         current = new MavenRepository.Artifact(group, name, version, null, "pom");
      }

      Collections.reverse(chain);
      return chain;
   }

   /**
    * Later POMs in the chain overwrite earlier ones, so a child's property beats its parent's. The
    * project.* and pom.* keys are then set from the artifact coordinates, overriding any property
    * of those names. The project.parent.* keys come from the artifact's own parent element.
    */
   private static Map<String, String> mergeProperties(List<Element> chain, MavenRepository.Artifact artifact, Element project) {
      Map<String, String> properties = new HashMap<>();

      for (Element pom : chain) {
         for (Element property : children(child(pom, "properties"), null)) {
            properties.put(property.getTagName(), property.getTextContent().trim());
         }
      }

      String[] values = new String[]{artifact.group, artifact.name, artifact.version};
      String[] names = new String[]{"groupId", "artifactId", "version"};
      Element parent = child(project, "parent");

      for (int i = 0; i < names.length; i++) {
         properties.put("project." + names[i], values[i]);
         properties.put("pom." + names[i], values[i]);
         String parentValue = text(parent, names[i]);
         if (parentValue != null) {
            properties.put("project.parent." + names[i], parentValue);
         }
      }

      return properties;
   }

   /**
    * For each POM, its own managed entries come first and imported BOM entries only fill keys
    * still free. That POM's entries then override its ancestors' through putAll. An import needs
    * scope import, a type mapping to ext pom, and a version; it is loaded mandatorily,
    * recursively, with the same inProgress set.
    */
   private Map<String, MavenRepository.Dep> mergeDependencyManagement(List<Element> chain, Map<String, String> properties, Set<String> inProgress) throws IOException {
      Map<String, MavenRepository.Dep> merged = new LinkedHashMap<>();

      for (Element pom : chain) {
         Map<String, MavenRepository.Dep> members = new LinkedHashMap<>();
         List<MavenRepository.Artifact> imports = new ArrayList<>();

         for (Element managedNode : children(child(child(pom, "dependencyManagement"), "dependencies"), "dependency")) {
            MavenRepository.Dep dependency = parseDep(managedNode, properties);
            if (dependency != null) {
               if ("import".equals(dependency.scope) && "pom".equals(dependency.ext) && dependency.version != null) {
                  imports.add(new MavenRepository.Artifact(dependency.group, dependency.name, dependency.version, null, "pom"));
               } else {
                  members.put(MavenRepository.Artifact.key(dependency.group, dependency.name, dependency.ext, dependency.classifier), dependency);
               }
            }
         }

         for (MavenRepository.Artifact imported : imports) {
            this.loadEffectivePom(imported, inProgress, false).managed.forEach(members::putIfAbsent);
         }

         merged.putAll(members);
      }

      return merged;
   }

   /**
    * Dependencies are keyed by group:name:ext:classifier, and a child's declaration replaces an
    * ancestor's while keeping the first insertion position. Managed defaults fill a missing
    * version or scope and add their exclusions. optional holds if either side sets it.
    */
   private static List<MavenRepository.Dep> mergeDependencies(List<Element> chain, Map<String, String> properties, Map<String, MavenRepository.Dep> managed) {
      Map<String, MavenRepository.Dep> result = new LinkedHashMap<>();

      for (Element pom : chain) {
         for (Element dependencyNode : children(child(pom, "dependencies"), "dependency")) {
            MavenRepository.Dep dependency = parseDep(dependencyNode, properties);
            if (dependency != null) {
               String key = MavenRepository.Artifact.key(dependency.group, dependency.name, dependency.ext, dependency.classifier);
               MavenRepository.Dep defaults = managed.get(key);
               if (defaults != null) {
                  String version = dependency.version != null ? dependency.version : defaults.version;
                  String scope = !dependency.scope.isEmpty() ? dependency.scope : defaults.scope;
                  Set<String> excludes = defaults.excludes.isEmpty() ? dependency.excludes : union(defaults.excludes, dependency.excludes);
                  dependency = new MavenRepository.Dep(
                     dependency.group, dependency.name, version, scope, dependency.classifier, dependency.ext, dependency.optional || defaults.optional, excludes
                  );
               }

               result.put(key, dependency);
            }
         }
      }

      return new ArrayList<>(result.values());
   }

   /**
    * Goes through fetch, so a snapshot POM uses the snapshot lookup. putIfAbsent keeps the first
    * copy if two threads race. The root element must be project, and each call parses a new DOM.
    */
   private Element loadRawPom(MavenRepository.Artifact artifact) throws IOException {
      String key = artifact.gav();
      byte[] bytes = this.rawPoms.get(key);
      if (bytes == null) {
         File file = this.fetch(artifact.withExt("pom"), "pom");
         bytes = Files.readAllBytes(file.toPath());
         this.rawPoms.putIfAbsent(key, bytes);
      }

      Element project = parseXml(bytes).getDocumentElement();
      if (project != null && "project".equals(project.getNodeName())) {
         return project;
      } else {
         throw new IOException("Invalid POM: " + key);
      }
   }

   /**
    * Returns null when groupId or artifactId is missing after expansion, so the entry is skipped.
    * An absent type or "bundle" gives ext jar. "test-jar" gives jar with classifier "tests" unless
    * one is given, and "pom" or "war" become the extension. A missing scope becomes "", and
    * optional holds only for "true" in any case.
    */
   private static MavenRepository.Dep parseDep(Element node, Map<String, String> properties) {
      String group = exp(text(node, "groupId"), properties);
      String name = exp(text(node, "artifactId"), properties);
      if (group != null && name != null) {
         String type = exp(text(node, "type"), properties);
         String classifier = exp(text(node, "classifier"), properties);
         String ext = type != null && !JAR_TYPES.contains(type) && !"test-jar".equals(type) ? type : "jar";
         if ("test-jar".equals(type) && classifier == null) {
            classifier = "tests";
         }

         Set<String> excludes = new HashSet<>();

         for (Element exclusion : children(child(node, "exclusions"), "exclusion")) {
            String excludeGroup = exp(text(exclusion, "groupId"), properties);
            String excludeName = exp(text(exclusion, "artifactId"), properties);
            if (excludeGroup != null && excludeName != null) {
               excludes.add(excludeGroup + ":" + excludeName);
            }
         }

         String version = exp(text(node, "version"), properties);
         String scope = Objects.toString(exp(text(node, "scope"), properties), "");
         boolean optional = "true".equalsIgnoreCase(exp(text(node, "optional"), properties));
         return new MavenRepository.Dep(group, name, version, scope, classifier, ext, optional, excludes);
      } else {
         return null;
      }
   }

   /**
    * Redirects are followed by hand, with at most 6 requests, so up to 5 hops; a relative Location
    * is resolved against the current URL. A non-HTTP connection is returned without a status
    * check. With missingOptional set, 404, 403 or 410 give null. A 2xx with an HTML content type
    * is refused, a 404 throws FileNotFoundException, and any other code throws IOException.
    */
   private URLConnection open(String address, boolean missingOptional) throws IOException {
      String current = address;

      for (int i = 0; i < 6; i++) {
         URL url = URI.create(current).toURL();
         URLConnection raw = url.openConnection();
         raw.setConnectTimeout(this.timeoutMs);
         raw.setReadTimeout(this.timeoutMs);
         if (!(raw instanceof HttpURLConnection)) {
            return raw;
         }

         HttpURLConnection connection = (HttpURLConnection)raw;
         // Automatic redirects are turned off so that every hop is counted and its Location
         // resolved in this loop.
         connection.setInstanceFollowRedirects(false);
         connection.setRequestProperty("User-Agent", "MavenRepository/1.0");
         int code = connection.getResponseCode();
         if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
            String type = connection.getContentType();
            if (code >= 200 && code < 300 && (type == null || !type.toLowerCase(Locale.ROOT).contains("text/html"))) {
               return connection;
            }

            connection.disconnect();
            if (missingOptional && (code == 404 || code == 403 || code == 410)) {
               return null;
            }

            if (code == 404) {
               throw new FileNotFoundException(current);
            }

            throw new IOException((code >= 200 && code < 300 ? "HTML response: " : "HTTP " + code + ": ") + current);
         }

         String location = connection.getHeaderField("Location");
         connection.disconnect();
         if (location == null || location.isEmpty()) {
            throw new IOException("Empty Location: " + current);
         }

         try {
            current = url.toURI().resolve(location).toString();
         } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Invalid Location: " + location, e);
         }
      }

      throw new IOException("Too many redirects: " + address);
   }

   /**
    * The size is the CPU count clamped to 4..8: 2 cores give 4, 6 give 6, and 16 give 8. Threads
    * are daemons and core threads time out after 30 s idle, so an idle pool holds no threads and
    * never keeps the JVM alive. Excess tasks wait in an unbounded queue.
    */
   private static ThreadPoolExecutor createPool() {
      int size = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
      ThreadPoolExecutor executor = new ThreadPoolExecutor(
         size,
         size,
         30L,
         TimeUnit.SECONDS,
         new LinkedBlockingQueue<>(),
         runnable -> {
            Thread thread = new Thread(runnable, "melnovia-maven-fetch");
            thread.setDaemon(true);
            return thread;
         }
      );
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   /**
    * A new factory is made per call. DOCTYPE declarations are rejected and entity references are
    * not expanded, so documents are parsed without any DTD. Any parser error, including an
    * unsupported feature, becomes IOException "Invalid XML".
    */
   private static Document parseXml(byte[] bytes) throws IOException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         factory.setExpandEntityReferences(false);
         return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
      } catch (Exception e) {
         throw new IOException("Invalid XML", e);
      }
   }

   /**
    * Makes up to 8 passes, each replacing every ${name} that has a known value and leaving unknown
    * placeholders as written. It stops early when a pass changes nothing. Example: "${a}" with
    * a="${b}" and b="2.0" becomes "${b}", then "2.0". A null input returns null.
    */
   private static String exp(String value, Map<String, String> properties) {
      String current = value;

      for (int i = 0; i < 8 && current != null && current.contains("${"); i++) {
         Matcher matcher = PROP.matcher(current);
         StringBuffer builder = new StringBuffer();
         boolean changed = false;

         while (matcher.find()) {
            String replacement = properties.get(matcher.group(1));
            if (replacement != null) {
               matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
               changed = true;
            }
         }

         current = matcher.appendTail(builder).toString();
         if (!changed) {
            break;
         }
      }

      return current;
   }

   /**
    * Returns a new set and leaves both inputs unchanged.
    */
   private static Set<String> union(Set<String> left, Set<String> right) {
      Set<String> result = new HashSet<>(left);
      result.addAll(right);
      return result;
   }

   /**
    * True when every exclusion in broad is also covered by specific, meaning broad excludes no
    * more than specific does; an empty broad is always true. Entries with a colon go through
    * excluded, so "g:*" or "*:*" in specific covers "g:a". Entries without one need an exact match
    * or "*:*".
    */
   private static boolean isAtLeastAsPermissive(Set<String> broad, Set<String> specific) {
      for (String exclusion : broad) {
         int colon = exclusion.indexOf(':');
         if (colon <= 0) {
            if (!specific.contains(exclusion) && !specific.contains("*:*")) {
               return false;
            }
         } else if (!excluded(exclusion.substring(0, colon), exclusion.substring(colon + 1), specific)) {
            return false;
         }
      }

      return true;
   }

   private static boolean excluded(String group, String name, Set<String> exclusions) {
      // Checks the exact pair, a group wildcard, a name wildcard, and the catch-all. Example:
      // {"g:*"} excludes g:a and g:b but not h:a.
      return exclusions.contains(group + ":" + name) || exclusions.contains(group + ":*") || exclusions.contains("*:" + name) || exclusions.contains("*:*");
   }

   /**
    * Returns only the first direct child element with that name, not a deeper descendant. It is
    * null for a null parent or when no such child exists.
    */
   private static Element child(Element parent, String name) {
      List<Element> children = children(parent, name);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * A null name selects every child element; text and comment nodes are always skipped.
    */
   private static List<Element> children(Element parent, String name) {
      if (parent == null) {
         return Collections.emptyList();
      } else {
         List<Element> result = new ArrayList<>();

         for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
               result.add((Element)node);
            }
         }

         return result;
      }
   }

   /**
    * Returns the trimmed text of the first such child, or null when it is absent or blank, so
    * callers need only one null check.
    */
   private static String text(Element parent, String name) {
      Element node = child(parent, name);
      String text = node != null ? node.getTextContent().trim() : "";
      return text.isEmpty() ? null : text;
   }

   /**
    * Immutable coordinates. A blank group, name or version is rejected, values are trimmed, an
    * empty classifier becomes null, and an empty ext becomes "jar".
    */
   public static final class Artifact {
      /**
       * Splits on '.', '_' or '-' and at every boundary between a digit and a letter: "1.0-rc1"
       * gives [1, 0, rc, 1] and "2.0beta" gives [2, 0, beta].
       */
      private static final Pattern VERSION_SPLIT = Pattern.compile("[._-]|(?<=\\d)(?=[^\\d._-])|(?<=[^\\d._-])(?=\\d)");
      public final String group;
      public final String name;
      public final String version;
      public final String classifier;
      public final String ext;

      public Artifact(String group, String name, String version, String classifier, String ext) {
         this.group = require(group, "group");
         this.name = require(name, "name");
         this.version = require(version, "version");
         this.classifier = classifier == null || classifier.isEmpty() ? null : classifier;
         this.ext = ext == null || ext.isEmpty() ? "jar" : ext;
      }

      public Artifact(String group, String name, String version) {
         this(group, name, version, null, "jar");
      }

      public static MavenRepository.Artifact parse(String coordinate) {
         String expression = require(coordinate, "notation");
         String extension = "jar";
         int at = expression.indexOf('@');
         if (at > 0) {
            extension = expression.substring(at + 1).trim();
            expression = expression.substring(0, at);
         }

         String[] parts = expression.split(":", -1);
         if (parts.length >= 3 && parts.length <= 4) {
            return new MavenRepository.Artifact(
               parts[0], parts[1], parts[2], parts.length == 4 ? parts[3] : null, extension
            );
         } else {
            throw new IllegalArgumentException("Invalid artifact: " + coordinate);
         }
      }

      /**
       * A leading '!' is dropped. Five parts read as g:a:ext:classifier:version. Four parts read
       * as g:a:ext:version when the third is a known extension or the fourth starts with a digit,
       * as in "g:a:zip:1.0". Otherwise, as in "g:a:1.0:sources", parse takes them as version plus
       * classifier.
       */
      public static MavenRepository.Artifact parseCompat(String notation) {
         String expression = require(notation, "notation");
         if (expression.startsWith("!")) {
            expression = expression.substring(1).trim();
         }

         if (expression.indexOf('@') > 0) {
            return parse(expression);
         } else {
            String[] parts = expression.split(":", -1);
            if (parts.length == 5) {
               return new MavenRepository.Artifact(parts[0], parts[1], parts[4], parts[3], parts[2]);
            } else if (parts.length == 4 && (isKnownExtension(parts[2]) || !parts[3].isEmpty() && Character.isDigit(parts[3].charAt(0)))) {
               return new MavenRepository.Artifact(parts[0], parts[1], parts[3], null, parts[2]);
            } else {
               return parse(expression);
            }
         }
      }

      private static boolean isKnownExtension(String extension) {
         return "jar".equals(extension)
            || "zip".equals(extension)
            || "pom".equals(extension)
            || "war".equals(extension)
            || "ear".equals(extension)
            || "aar".equals(extension)
            || "tar.gz".equals(extension);
      }

      /**
       * The key leaves out the version, so resolve keeps a single version per
       * group:name:ext:classifier.
       */
      public String key() {
         return key(this.group, this.name, this.ext, this.classifier);
      }

      static String key(String group, String name, String ext, String classifier) {
         String base = group + ':' + name + ':' + (ext == null || ext.isEmpty() ? "jar" : ext);
         return classifier == null || classifier.isEmpty() ? base : base + ':' + classifier;
      }

      /**
       * Keys the POM caches; classifier and ext are left out because they share one POM.
       */
      String gav() {
         return this.group + ':' + this.name + ':' + this.version;
      }

      public boolean isSnapshot() {
         return this.version.endsWith("-SNAPSHOT");
      }

      public MavenRepository.Artifact withVersion(String version) {
         return new MavenRepository.Artifact(this.group, this.name, version, this.classifier, this.ext);
      }

      public MavenRepository.Artifact withExt(String extension) {
         // A POM has no classifier, so switching to pom drops it; other extensions keep it.
         return new MavenRepository.Artifact(this.group, this.name, this.version, "pom".equals(extension) ? null : this.classifier, extension);
      }

      public String versionDir() {
         return this.group.replace('.', '/') + '/' + this.name + '/' + this.version;
      }

      public String path() {
         return this.path(this.version, this.ext);
      }

      /**
       * Group "org.example", name "lib", version "1.0", classifier "sources" and ext "jar" give
       * "org/example/lib/1.0/lib-1.0-sources.jar". The file version may differ from the directory
       * version, as with timestamped snapshots.
       */
      public String path(String version, String extension) {
         String suffix = this.classifier != null && !"pom".equals(extension) ? "-" + this.classifier : "";
         return this.versionDir() + '/' + this.name + '-' + version + suffix + '.' + extension;
      }

      /**
       * Tokens are compared pairwise, and a side that runs out reads as "". Tokens equal ignoring
       * case are skipped. Numbers compare numerically, and a number beats a word in the same
       * position. Words compare by qualifier rank. Extra trailing zeros change nothing. Equal
       * strings short-circuit to 0.
       */
      public static int compareVersion(String left, String right) {
         if (Objects.equals(left, right)) {
            return 0;
         } else {
            List<String> a = tokenize(left);
            List<String> b = tokenize(right);
            int length = Math.max(a.size(), b.size());

            for (int i = 0; i < length; i++) {
               String x = i < a.size() ? a.get(i) : "";
               String y = i < b.size() ? b.get(i) : "";
               if (!x.equalsIgnoreCase(y)) {
                  boolean xn = isDigits(x);
                  boolean yn = isDigits(y);
                  int result;
                  if (xn && yn) {
                     String xs = stripZeros(x);
                     String ys = stripZeros(y);
                     // Leading zeros are stripped, then length and then digits are compared, so
                     // any size works without overflow: "10" > "9" and "007" equals "7".
                     result = xs.length() != ys.length() ? Integer.compare(xs.length(), ys.length()) : xs.compareTo(ys);
                  } else if ((!xn || !y.isEmpty()) && (!yn || !x.isEmpty())) {
                     if (xn || yn) {
                        // "1.1" > "1.beta": at index 1 the number beats the word.
                        return xn ? 1 : -1;
                     }

                     // A short form "a", "b" or "m" counts as alpha, beta or milestone only before
                     // a numeric token. Example: "1.0-rc1" < "1.0" because rc ranks 4 and the
                     // missing token ranks 6, while "1.0-sp1" > "1.0".
                     int rankX = qualifierRank(x, i + 1 < a.size() && isDigits(a.get(i + 1)));
                     int rankY = qualifierRank(y, i + 1 < b.size() && isDigits(b.get(i + 1)));
                     result = rankX != rankY ? Integer.compare(rankX, rankY) : (rankX == 8 ? x.compareToIgnoreCase(y) : 0);
                  } else {
                     // One side ran out against a number. Zero changes nothing, so "1.0" equals
                     // "1", while any other number makes that side newer: "1.0.1" > "1.0".
                     String presentNumber = stripZeros(xn ? x : y);
                     if (!"0".equals(presentNumber)) {
                        return xn ? 1 : -1;
                     }

                     result = 0;
                  }

                  if (result != 0) {
                     return result;
                  }
               }
            }

            return 0;
         }
      }

      /**
       * Streams the file in 8 KB chunks so large artifacts are never held in memory.
       */
      public static String sha1(File file) throws IOException {
         MessageDigest digest = sha1Digest();

         try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];

            int read;
            while ((read = in.read(buffer)) != -1) {
               digest.update(buffer, 0, read);
            }
         }

         return hex(digest.digest());
      }

      public static String sha1(byte[] data) {
         return hex(sha1Digest().digest(data));
      }

      /**
       * Any failure of the atomic move, such as a filesystem without atomic moves, falls back to a
       * plain replacing move.
       */
      public static void atomicMove(File source, File target) throws IOException {
         mkdirs(target.getParentFile());

         try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         } catch (IOException e) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
      }

      static void mkdirs(File directory) throws IOException {
         // exists is checked again after mkdirs fails because another thread or process may have
         // created the directory in between.
         if (directory != null && !directory.exists() && !directory.mkdirs() && !directory.exists()) {
            throw new IOException("Cannot create dir: " + directory);
         }
      }

      static void copy(InputStream in, OutputStream out) throws IOException {
         byte[] buffer = new byte[8192];

         int read;
         while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
         }
      }

      private static List<String> tokenize(String version) {
         List<String> result = new ArrayList<>();

         for (String part : VERSION_SPLIT.split(version)) {
            if (!part.isEmpty()) {
               result.add(part);
            }
         }

         return result;
      }

      private static boolean isDigits(String value) {
         for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
               return false;
            }
         }

         return !value.isEmpty();
      }

      private static String stripZeros(String value) {
         int start = 0;

         // Always keeps at least one character: "000" gives "0" and "0012" gives "12".
         while (start < value.length() - 1 && value.charAt(start) == '0') {
            start++;
         }

         return value.substring(start);
      }

      private static int qualifierRank(String token, boolean followedByDigit) {
         // Order: alpha 1 < beta 2 < milestone 3 < rc/cr 4 < snapshot 5 < release/ga/final/empty 6
         // < sp 7 < any other word 8. Rank-8 words compare alphabetically ignoring case.
         switch (token.toLowerCase(Locale.ROOT)) {
            case "":
            case "ga":
            case "final":
            case "release":
               return 6;
            case "a":
               return followedByDigit ? 1 : 8;
            case "alpha":
               return 1;
            case "b":
               return followedByDigit ? 2 : 8;
            case "beta":
               return 2;
            case "m":
               return followedByDigit ? 3 : 8;
            case "milestone":
               return 3;
            case "rc":
            case "cr":
               return 4;
            case "snapshot":
               return 5;
            case "sp":
               return 7;
            default:
               return 8;
         }
      }

      private static MessageDigest sha1Digest() {
         try {
            return MessageDigest.getInstance("SHA-1");
         } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
         }
      }

      private static String hex(byte[] bytes) {
         // Formats the digest as an unsigned number zero-padded to two characters per byte, so
         // SHA-1 always gives 40 characters even when it has leading zero bytes.
         return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
      }

      private static String require(String value, String name) {
         if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
         }

         // The trimmed value is stored, so coordinates never carry surrounding spaces.
         return value.trim();
      }

      @Override
      public boolean equals(Object other) {
         // Compares all five fields including version, unlike key().
         if (this == other) {
            return true;
         } else if (!(other instanceof MavenRepository.Artifact)) {
            return false;
         } else {
            MavenRepository.Artifact artifact = (MavenRepository.Artifact)other;
            return this.group.equals(artifact.group)
               && this.name.equals(artifact.name)
               && this.version.equals(artifact.version)
               && Objects.equals(this.classifier, artifact.classifier)
               && this.ext.equals(artifact.ext);
         }
      }

      @Override
      public int hashCode() {
         return Objects.hash(this.group, this.name, this.version, this.classifier, this.ext);
      }

      @Override
      public String toString() {
         String gav = this.group + ':' + this.name + ':' + this.version + (this.classifier != null ? ":" + this.classifier : "");
         // Produces the form parse reads, "g:a:v[:classifier]", with "@ext" added only when the
         // extension is not jar.
         return "jar".equals(this.ext) ? gav : gav + '@' + this.ext;
      }
   }

   /**
    * One dependency entry after property expansion. version may be null until dependency
    * management fills it, scope is "" when absent, and excludes holds "group:name" strings.
    */
   private static final class Dep {
      final String group;
      final String name;
      final String version;
      final String scope;
      final String classifier;
      final String ext;
      final boolean optional;
      final Set<String> excludes;

      Dep(String group, String name, String version, String scope, String classifier, String ext, boolean optional, Set<String> excludes) {
         this.group = group;
         this.name = name;
         this.version = version;
         this.scope = scope;
         this.classifier = classifier;
         this.ext = ext;
         this.optional = optional;
         this.excludes = excludes;
      }
   }

   /**
    * The effective POM. managed is keyed by Artifact.key form, deps keep merged order, and
    * relocation is null or three parts, each of which may be null.
    */
   private static final class Pom {
      final String packaging;
      final Map<String, MavenRepository.Dep> managed;
      final List<MavenRepository.Dep> deps;
      final String[] relocation;

      Pom(String packaging, Map<String, MavenRepository.Dep> managed, List<MavenRepository.Dep> deps, String[] relocation) {
         this.packaging = packaging;
         this.managed = managed;
         this.deps = deps;
         this.relocation = relocation;
      }
   }
}
