/*
 * Runs SyncHTTPClient against a local WallServer over a temporary folder. Each image request makes
 * the server write the received query to a text file named after its fileUID and answer with the
 * image's address. writtenQuery parses that file back so tests can check how getImagePage encodes
 * each argument. Other tests seed or read files to check updates, uploads, an unknown mode and a
 * stopped server.
 */
package uk.co.fenmetor.GagaWall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wallserver.WallServer;

@RunWith(RobolectricTestRunner.class)
public class SyncHTTPClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WallServer server;
    private final SyncHTTPClient client = new SyncHTTPClient("dev42");

    @Before
    public void startServer() throws Exception {
        // A fresh server per test over its own folder, so one test never sees another's files.
        server = new WallServer(folder.getRoot().toPath());
    }

    @After
    public void stopServer() {
        // The server holds port 80, so leaving it running would make the next test's server fail
        // to bind.
        server.stop();
    }

    /** Checks that the answer names the client's android host and the script's folder, and reads the query written there. */
    private Map<String, String> writtenQuery(String answer, String imageFolder) throws Exception {
        String prefix = "http://" + client.getServerPrefix() + ".wallserver.example/" + imageFolder + "/";
        assertTrue(answer, answer.startsWith(prefix) && answer.endsWith(".png"));
        // An answer of prefix plus dev42_x.png gives fileUID dev42_x, which also names the query
        // file beside it.
        String fileUID = answer.substring(prefix.length(), answer.length() - ".png".length());
        Map<String, String> query = new HashMap<>();
        for (String line : Files.readAllLines(folder.getRoot().toPath().resolve(imageFolder).resolve(fileUID + ".txt"))) {
            String[] nameValue = line.split("=", 2);
            query.put(nameValue[0], nameValue[1]);
        }
        assertEquals(fileUID, query.get("fileUID"));
        // The fileUID starts with the id given to the constructor and an underscore.
        assertTrue(fileUID.startsWith("dev42_"));
        assertEquals("Gaga_1v0_DROID", query.get("version"));
        return query;
    }

    @Test
    public void makesStaticAndDynamicWalls() throws Exception {
        // Arguments run backdrop, effect, font, font colour, message, mode, width, height,
        // rotation, font size index, character wrap, centring flag, offset x and offset y; mode 1
        // gives a static wall.
        Map<String, String> q = writtenQuery(client.getImagePage(7, 3, 5, 12, "Hi there & bye", 1, 100, 200, 90, 2, 10, 1, 15, 25), "walls");
        assertEquals("static_backdrop007", q.get("backdrop"));
        assertEquals("fontcolour12", q.get("fontcolour"));
        assertEquals("font05", q.get("font"));
        assertEquals("classic_effect03", q.get("effect"));
        // The & survives only because the client encodes it, since the server splits the raw query
        // on &.
        assertEquals("Hi there & bye", q.get("message"));
        // Screen size does not follow width and height: 100 by 200 still gives 320 by 640.
        assertEquals("320", q.get("screenWidth"));
        assertEquals("640", q.get("screenHeight"));
        assertEquals("90", q.get("rotation"));
        assertEquals("10", q.get("characterwrap"));
        assertEquals("medium", q.get("fontsize"));
        assertEquals("15", q.get("offsetx"));
        assertEquals("25", q.get("offsety"));
        assertEquals("no", q.get("centered"));

        // Mode 2 makes the backdrop dynamic. Backdrops are padded to three digits and the rest to
        // two, so 1 becomes fontcolour01.
        q = writtenQuery(client.getImagePage(42, 11, 20, 1, "Wall", 2, 100, 200, 0, 0, 5, 0, 15, 25), "walls");
        assertEquals("dynamic_backdrop042", q.get("backdrop"));
        assertEquals("fontcolour01", q.get("fontcolour"));
        assertEquals("font20", q.get("font"));
        assertEquals("classic_effect11", q.get("effect"));
        assertEquals("extrasmall", q.get("fontsize"));
        // With flag 0 the wall is centred and offsets 15 and 25 go out as 0; flag 1 above kept
        // them and sent centered=no.
        assertEquals("0", q.get("offsetx"));
        assertEquals("0", q.get("offsety"));
        assertEquals("yes", q.get("centered"));
    }

    @Test
    public void makesLogo() throws Exception {
        // Mode 3 sends a logo: the first argument becomes the background colour and the effect
        // takes the logo_ prefix.
        Map<String, String> q = writtenQuery(client.getImagePage(7, 4, 2, 9, "Logo text", 3, 100, 200, 0, 4, 8, 0, 0, 0), "logos");
        assertEquals("backgroundcolour07", q.get("backgroundcolour"));
        assertEquals("logo_effect04", q.get("effect"));
        assertEquals("Logo text", q.get("message"));
        assertEquals("320", q.get("screenWidth"));
        assertEquals("extralarge", q.get("fontsize"));
    }

    @Test
    public void makesPicture() throws Exception {
        // Mode 4 sends width and height as given, with a screen size of 640 by 960.
        Map<String, String> q = writtenQuery(client.getImagePage(1, 1, 1, 1, "Pic", 4, 480, 800, 180, 3, 8, 0, 0, 0), "pictures");
        assertEquals("480", q.get("width"));
        assertEquals("800", q.get("height"));
        assertEquals("640", q.get("screenWidth"));
        assertEquals("960", q.get("screenHeight"));
        assertEquals("large", q.get("fontsize"));
        assertEquals("classic_effect01", q.get("effect"));
    }

    @Test
    public void readsLastAndNextUpdate() throws Exception {
        // The update getters read plain files at this versioned path through the server's ordinary
        // GET handling.
        Path picker = folder.getRoot().toPath().resolve("dynamic/android/dynamicPicker/" + SyncHTTPClient.WEB_SERVICE_VERSION);
        Files.createDirectories(picker);
        Files.writeString(picker.resolve("update_last"), "2026-12-01 10:00");
        Files.writeString(picker.resolve("update_next"), "2026-12-20 10:00");

        assertEquals("2026-12-01 10:00", client.getLastUpdate());
        assertEquals("2026-12-20 10:00", client.getNextUpdate());
    }

    @Test
    public void uploadsFile() throws Exception {
        byte[] bytes = new byte[3000];
        // Seeded random bytes include CR, LF and values over 127, so the check fails unless the
        // multipart body carries them unchanged.
        new Random(1).nextBytes(bytes);
        File file = folder.newFile("wall.png");
        Files.write(file.toPath(), bytes);

        assertTrue(client.uploadFile(new FileInputStream(file), "wall.png"));
        assertArrayEquals(bytes, Files.readAllBytes(folder.getRoot().toPath().resolve("uploads/wall.png")));
    }

    @Test
    public void unknownModeSendsNothing() {
        // The image scripts always create their folder, so no folder means no request was sent.
        assertEquals("", client.getImagePage(1, 1, 1, 1, "x", 5, 0, 0, 0, 1, 0, 0, 0, 0));
        for (String imageFolder : new String[] {"walls", "logos", "pictures"})
            assertFalse(Files.exists(folder.getRoot().toPath().resolve(imageFolder)));
    }

    @Test
    public void fontSizeOutsideRangeIsEmpty() throws Exception {
        assertEquals("", writtenQuery(client.getImagePage(1, 1, 1, 1, "x", 1, 0, 0, 0, 5, 0, 0, 0, 0), "walls").get("fontsize"));
    }

    @Test
    public void serverGoneAnswersEmptyAndFalse() throws Exception {
        server.stop();
        File file = folder.newFile("wall.png");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // Against a stopped server both calls return their failure values rather than throwing.
        assertEquals("", client.getRequest("http://" + client.getServerPrefix() + ".wallserver.example/help.html"));
        assertFalse(client.uploadFile(new FileInputStream(file), "wall.png"));
    }
}
