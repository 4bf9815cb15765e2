/*
 * A stand-in for the app's wall server, which can't be had here. It draws no images: the image
 * scripts write the query that they were sent to a text file and answer with the address of the
 * image that they stand for; the upload script stores the file that it was sent; any other GET
 * serves the file at that path under the folder. It listens on 127.0.0.1 port 80, since the
 * client's addresses name no port; stubs/hosts points the client's host names there.
 */
package wallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class WallServer {
    private static final Map<String, String> IMAGE_FOLDERS = Map.of(
            "/cgi-bin/image_createWalls.pl", "walls",
            "/cgi-bin/image_createLogos.pl", "logos",
            "/cgi-bin/image_createPictures.pl", "pictures");

    private final Path folder;
    private final HttpServer server;

    /** Starts serving over folder. */
    public WallServer(Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String imageFolder = IMAGE_FOLDERS.get(path);
        int status = 200;
        byte[] body;

        if (imageFolder != null) {
            StringBuilder lines = new StringBuilder();
            String fileUID = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
                String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                lines.append(name).append('=').append(value).append('\n');
                if (name.equals("fileUID"))
                    fileUID = value;
            }
            Files.createDirectories(folder.resolve(imageFolder));
            Files.writeString(folder.resolve(imageFolder).resolve(fileUID + ".txt"), lines);
            body = (address + imageFolder + "/" + fileUID + ".png").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/cgi-bin/image_upload.php") && exchange.getRequestMethod().equals("POST")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int field = request.indexOf("name=\"userfile\"");
            int nameStart = request.indexOf("filename=\"", field) + "filename=\"".length();
            String fileName = Paths.get(request.substring(nameStart, request.indexOf('"', nameStart))).getFileName().toString();
            int dataStart = request.indexOf("\r\n\r\n", field) + 4;
            int dataEnd = request.indexOf("\r\n--" + boundary, dataStart);
            Files.createDirectories(folder.resolve("uploads"));
            Files.write(folder.resolve("uploads").resolve(fileName),
                    request.substring(dataStart, dataEnd).getBytes(StandardCharsets.ISO_8859_1));
            body = (address + "uploads/" + fileName).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
