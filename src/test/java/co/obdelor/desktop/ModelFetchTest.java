package co.obdelor.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 12: ModelFetch's resume rules, downloads against the local server, and tar.bz2 packs.
@RunWith(RobolectricTestRunner.class)
public class ModelFetchTest {
    private static final byte[] BODY = "0123456789".getBytes();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private File target;
    private File part;

    @Before
    public void setUp() throws IOException {
        server = TestServer.start();
        target = new File(tmp.getRoot(), "m/x.bin");
        part = new File(tmp.getRoot(), "m/x.bin.part");
        part.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void resolveResumeRules() {
        // Arguments are part length, status, Content-Length (-1 when unknown) and Content-Range; a
        // 200 means the range was ignored, so start fresh expecting the full 10.
        check(ModelFetch.resolveResume(4, 200, 10, null), "fresh", 10);
        // A 416 whose total equals the part length means already complete; any other total, or a
        // 0-byte part, restarts.
        check(ModelFetch.resolveResume(10, 416, -1, "bytes */10"), "done", 10);
        check(ModelFetch.resolveResume(4, 416, -1, "bytes */10"), "restart", -1);
        check(ModelFetch.resolveResume(0, 416, -1, "bytes */0"), "restart", -1);
        // A 206 must start at the part length: 4-9 after 4 bytes appends, expecting 4 + 6 = 10; an
        // unknown total still appends, with -1 only when the length is also unknown; a range from
        // 0, or none, restarts.
        check(ModelFetch.resolveResume(4, 206, 6, "bytes 4-9/10"), "append", 10);
        check(ModelFetch.resolveResume(4, 206, 6, "bytes 4-9/*"), "append", 10);
        check(ModelFetch.resolveResume(4, 206, -1, "bytes 4-9/*"), "append", -1);
        check(ModelFetch.resolveResume(4, 206, 10, "bytes 0-9/10"), "restart", -1);
        check(ModelFetch.resolveResume(4, 206, 6, null), "restart", -1);
        // Any other status fails.
        check(ModelFetch.resolveResume(4, 500, -1, null), "fail", -1);
    }

    @Test
    public void resumesWithRangeAndFinishesOn416() throws IOException {
        server.put("/f", BODY);
        // Four bytes already on disk, so the request should ask for bytes 4 onward.
        Files.write(part.toPath(), Arrays.copyOf(BODY, 4));
        List<Long> seen = new ArrayList<>();
        // The callback receives progress in bytes; the last value seen is the full length, 10.
        ModelFetch.downloadFile("https://host/f", target, "X", bytes -> {
            seen.add((Long) bytes);
            return null;
        });
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());
        assertEquals("GET /f bytes=4-", last());
        assertEquals(Long.valueOf(10), seen.get(seen.size() - 1));
        // A complete part file: 416 with its own length, nothing more is read.
        Files.write(part.toPath(), BODY);
        // The part already holds all 10 bytes; the server's 416 reporting 10 completes it without
        // reading more.
        target.delete();
        fetch("/f");
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // A part file longer than the file: 416 of another length restarts from byte 0.
        Files.write(part.toPath(), "0123456789ab".getBytes());
        // A 12-byte part against a 10-byte file: the 416 reports 10, so the part is dropped and
        // the last request carries no Range.
        fetch("/f");
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals("GET /f null", last());
    }

    @Test
    public void restartsOnceWhenTheRangeIsNotHonoured() throws IOException {
        // 200 ignores the range, so the "zzzz" part is replaced, not extended.
        reply("/whole", 200, null, BODY);
        Files.write(part.toPath(), "zzzz".getBytes());
        fetch("/whole");
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // 206 from another offset: the part file is dropped and the second answer appended from 0.
        reply("/elsewhere", 206, "bytes 0-9/10", BODY);
        Files.write(part.toPath(), "zzzz".getBytes());
        fetch("/elsewhere");
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // Entry 0 is the /whole request; entries 1 and 2 are the ranged try and the one retry
        // without Range.
        assertEquals(Arrays.asList("GET /elsewhere bytes=4-", "GET /elsewhere null"), server.requests.subList(1, 3));
        // A 416 reporting 99 against a 4-byte part restarts once, and the second 416 fails with
        // the status; that adds two requests, for five in all.
        reply("/gone", 416, "bytes */99", new byte[0]);
        Files.write(part.toPath(), "zzzz".getBytes());
        assertEquals("Não consegui baixar \"X\": HTTP 416. Toque em Tentar novamente.", fail("/gone"));
        assertEquals(5, server.requests.size());
    }

    @Test
    public void redirectsStayOnHttpsAndAreCounted() throws IOException {
        server.put("/f", BODY);
        // /a leads to the file, /loop to itself, /plain off https, and /nowhere is a 302 with no
        // Location.
        redirect("/a", "/f");
        redirect("/loop", "/loop");
        redirect("/plain", "http://127.0.0.1:9/f");
        reply("/nowhere", 302, null, new byte[0]);
        fetch("/a");
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals("Download redirecionou demais.", fail("/loop"));
        // /loop is requested five times before the download gives up.
        assertEquals(5, server.requests.stream().filter(r -> r.startsWith("GET /loop")).count());
        assertEquals("O download saiu do https.", fail("/plain"));
        assertEquals("Download sem destino.", fail("/nowhere"));
    }

    @Test
    public void shortBodyIsKeptAndOverLongDeleted() throws IOException {
        // The 206 promises 10 bytes but sends 4: treated as a dropped connection, the 4 bytes stay
        // in the part for a later resume.
        reply("/short", 206, "bytes 0-3/10", "0123".getBytes());
        assertEquals("A conexão caiu durante o download de \"X\". O trecho já baixado foi mantido.", fail("/short"));
        assertEquals(4, part.length());
        assertFalse(target.exists());
        // Resuming after the 4 kept bytes, the server sends six more against a declared total of
        // 6, so the part is deleted.
        reply("/long", 206, "bytes 4-5/6", "456789".getBytes());
        assertEquals("O download de \"X\" passou do tamanho que o servidor informou e foi apagado. Toque em Tentar novamente.", fail("/long"));
        assertFalse(part.exists());
    }

    @Test
    public void extractRefusesNamesOutsideTheFolder() throws IOException {
        File dest = tmp.newFolder("d");
        File outside = tmp.newFolder("out");
        // A link inside dest pointing outside it, so "link/x" would write outside the folder.
        Files.createSymbolicLink(new File(dest, "link").toPath(), outside.toPath());
        // Parent steps, an absolute path and a path through the link are all refused; "a..b" is
        // refused too, though it has no parent step.
        for (String name : new String[]{"../x", "a/../../x", "a..b", "/tmp/x", "link/x"}) {
            File pack = tmp.newFile();
            Files.write(pack.toPath(), TestServer.tarBz2(Map.of(name, BODY)));
            Exception refused = assertThrows(IllegalStateException.class, () -> ModelFetch.extractTarBz2(pack, dest));
            // The name is the assertion message, so a failure shows which entry got through.
            assertEquals(name, "Pacote inválido.", refused.getMessage());
        }
        // Nothing was written through the link.
        assertEquals(0, outside.list().length);
    }

    @Test
    public void installPackageAndReadiness() throws IOException {
        File root = tmp.newFolder("voice");
        File archive = new File(root, "pk.tar.bz2");
        Files.write(archive.toPath(), TestServer.tarBz2(Map.of("pk/a.txt", BODY, "pk/b/c.txt", BODY)));
        List<String> files = Arrays.asList("a.txt", "b/c.txt");
        // Not installed yet, so not ready even with an empty file list.
        assertFalse(ModelFetch.isPackageReady(root, "pk", List.of()));
        ModelFetch.installPackage(archive, root, "pk", "Voz");
        assertFalse(archive.exists());
        assertTrue(ModelFetch.isPackageReady(root, "pk", files));
        // A listed file that is missing makes the package not ready.
        assertFalse(ModelFetch.isPackageReady(root, "pk", Arrays.asList("a.txt", "d.txt")));
        // An emptied file also counts as not ready.
        Files.write(new File(root, "pk/a.txt").toPath(), new byte[0]);
        assertFalse(ModelFetch.isPackageReady(root, "pk", files));
        // A corrupt pack removes itself and what was there, so the next run downloads it again.
        Files.write(archive.toPath(), "BZh9-not-bzip2".getBytes());
        // The corrupt archive is deleted, and so is the pk folder from the earlier install.
        Exception corrupt = assertThrows(IllegalStateException.class, () -> ModelFetch.installPackage(archive, root, "pk", "Voz"));
        assertEquals("O pacote \"Voz\" chegou corrompido e foi apagado. Toque em Tentar novamente.", corrupt.getMessage());
        assertFalse(archive.exists());
        assertFalse(new File(root, "pk").exists());
    }

    /**
     * Compares both the resume decision and the length it expects.
     */
    private static void check(ModelFetch.Resume resume, String status, long expected) {
        assertEquals(status, resume.status);
        assertEquals(expected, resume.expectedLength);
    }

    /**
     * Progress is ignored; "X" is the label the error messages name.
     */
    private void fetch(String path) {
        ModelFetch.downloadFile("https://host" + path, target, "X", bytes -> null);
    }

    /**
     * Returns the IllegalStateException message; the test fails if the fetch succeeds or throws
     * anything else.
     */
    private String fail(String path) {
        return assertThrows(IllegalStateException.class, () -> fetch(path)).getMessage();
    }

    private String last() {
        return server.requests.get(server.requests.size() - 1);
    }

    // Answers the same status, Content-Range and body to every request.
    private void reply(String path, int code, String range, byte[] body) {
        // Every request to the path gets the same answer, so a retry sees exactly what the first
        // try saw.
        server.handle(path, exchange -> {
            if (range != null) exchange.getResponseHeaders().add("Content-Range", range);
            // An empty body is declared with -1 and nothing is written, as the 416 and 302 answers
            // use.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private void redirect(String path, String location) {
        server.handle(path, exchange -> {
            exchange.getResponseHeaders().add("Location", location);
            // A 302 with no body, carrying only the Location header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }
}
