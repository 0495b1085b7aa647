/*
 * Stand-in for the shop's hot-update server, which can't be had here. It serves one folder on
 * 127.0.0.1: the update manifest at MANIFEST_PATH, computed from the folder when the server starts
 * (files under bundles/ as "bundles", every other file as "images", each with its upper-case md5
 * and size), and each file at root_path + file.
 *
 * Run: java stubs/com/prisalio/server/UpdateServer.java FOLDER [PORT]
 */
package com.prisalio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
    public static final String MANIFEST_PATH = "/SystemManage/api/1688/goods/appMsg";

    /**
     * Starts serving folder on 127.0.0.1 (port 0 picks a free one) and returns the manifest's
     * address, the value for RNConfig.update_url.
     */
    public static String start(Path folder, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] manifest = manifest(folder, base + "/").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1)).normalize();
            if (path.equals(MANIFEST_PATH)) {
                send(exchange, 200, manifest);
            } else if (file.startsWith(folder) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return base + MANIFEST_PATH + "?os=android";
    }

    private static String manifest(Path folder, String rootPath) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder bundles = new StringBuilder();
        StringBuilder images = new StringBuilder();
        for (Path file : files) {
            String name = folder.relativize(file).toString().replace('\\', '/');
            StringBuilder list = name.startsWith("bundles/") ? bundles : images;
            list.append(list.length() == 0 ? "" : ",").append("{\"file\":\"").append(name)
                    .append("\",\"md5\":\"").append(md5(Files.readAllBytes(file)))
                    .append("\",\"size\":").append(Files.size(file)).append('}');
        }
        return "{\"err_code\":0,\"data\":{\"root_path\":\"" + rootPath + "\",\"bundles\":[" + bundles
                + "],\"images\":[" + images + "]}}";
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        String url = start(Paths.get(args[0]).toAbsolutePath().normalize(), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("update manifest: " + url);
    }
}
