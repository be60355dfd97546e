/*
 * Checks CntxUtils on Robolectric's external storage. The tests cover the static folder set-up,
 * the path builders, ListDir, copyFile, downloadFile against an in-process JDK HttpServer, the
 * delete helpers and clearDownloadStorage. Each test writes the files it asserts on under
 * CNTX_BASE_DIR. Some tests first delete the video folder to see what recreates it or how a
 * missing folder is handled.
 */
package com.example.btchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// CntxUtils's static block runs once per JVM, in the first test that uses the class, and
// Robolectric keeps that class across tests; so the set-up test is named to run first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CntxUtilsTest {

	/**
	 * These are the four folders that the static block must create and that clearDownloadStorage
	 * must leave in place.
	 */
	private static final String[] FOLDERS = {CntxUtils.CNTX_VIDEO_DIR, CntxUtils.CNTX_IMAGE_DIR,
			CntxUtils.CNTX_IMAGE_DIR_UP, CntxUtils.CNTX_TEXT_DIR};

	@Test
	public void atFirstUseMediaStorageIsSetUp() {
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), CntxUtils.CNTX_BASE_DIR);
		for (String folder : FOLDERS) {
			assertTrue(folder, new File(CntxUtils.CNTX_BASE_DIR + folder).isDirectory());
		}
	}

	@Test
	public void buildFullFilePathsJoinBaseFolderAndName() {
		String base = CntxUtils.CNTX_BASE_DIR;
		// The path is plain concatenation of base, folder and name, so the space stays unescaped.
		assertEquals(base + "/UWdownload/video/a b.mp4", CntxUtils.buildFullVideoFilePath("a b.mp4"));
		assertEquals(base + "/UWdownload/picture/a.png", CntxUtils.buildFullImageFilePath("a.png"));
		assertEquals(base + "/UWupload/picture/a.png", CntxUtils.buildFullImageUpFilePath("a.png"));
		assertEquals(base + "/UWdownload/text/a.txt", CntxUtils.buildFullTextFilePath("a.txt"));
	}

	@Test
	public void listDirGivesFullPathsOfEachFolder() throws IOException {
		write(CntxUtils.buildFullTextFilePath("t.txt"), "t");
		write(CntxUtils.buildFullImageFilePath("p.png"), "p");
		write(CntxUtils.buildFullImageUpFilePath("u.png"), "u");
		write(CntxUtils.buildFullVideoFilePath("v.mp4"), "v");
		assertTrue(CntxUtils.ListDir("text").contains(CntxUtils.buildFullTextFilePath("t.txt")));
		assertTrue(CntxUtils.ListDir("picture").contains(CntxUtils.buildFullImageFilePath("p.png")));
		assertTrue(CntxUtils.ListDir("pictureup").contains(CntxUtils.buildFullImageUpFilePath("u.png")));
		assertTrue(CntxUtils.ListDir("video").contains(CntxUtils.buildFullVideoFilePath("v.mp4")));
		assertEquals(0, CntxUtils.ListDir("audio").size()); // an unknown type
		// The folder is emptied first because File.delete fails on a folder that still has files.
		CntxUtils.deleteFiles(CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR);
		new File(CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR).delete();
		assertEquals(0, CntxUtils.ListDir("video").size()); // a missing folder
	}

	@Test
	public void copyFileReplacesDestinationAndSkipsMissingSource() throws IOException {
		String src = CntxUtils.buildFullImageFilePath("src.png");
		String dst = CntxUtils.buildFullImageFilePath("dst.png");
		byte[] bytes = new byte[3000];
		// A fixed seed gives the same 3000 bytes each run. The 5000-byte destination makes the
		// exact-array check fail if the copy leaves an old tail behind.
		new Random(1).nextBytes(bytes);
		Files.write(new File(src).toPath(), bytes);
		Files.write(new File(dst).toPath(), new byte[5000]); // an older, longer destination
		CntxUtils.copyFile(src, dst);
		assertArrayEquals(bytes, Files.readAllBytes(new File(dst).toPath()));

		String missingDst = CntxUtils.buildFullImageFilePath("never.png");
		// With no source, the copy must create no destination and throw nothing.
		CntxUtils.copyFile(CntxUtils.buildFullImageFilePath("missing.png"), missingDst);
		assertFalse(new File(missingDst).exists());
	}

	@Test
	public void downloadFileSavesBodyAndHonoursOverride() throws IOException {
		// The handler runs on the server's threads, so the list must be thread-safe for the
		// asserts here.
		List<String> requests = new CopyOnWriteArrayList<String>(); // filled on the server's thread
		// Port 0 lets the OS pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw path shows how the name went over the wire, while the body echoes the
			// decoded path.
			requests.add(exchange.getRequestURI().getRawPath());
			byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			// A length of 0 starts a chunked reply, and throwing after one chunk ends it
			// unfinished, so the client gets a cut-off body.
			if (exchange.getRequestURI().getPath().contains("broken")) { // breaks off after one chunk
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body);
				exchange.getResponseBody().flush();
				throw new IOException("broken off");
			}
			int status = exchange.getRequestURI().getPath().contains("missing") ? 404 : 200;
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/text/";
			// This folder does not exist yet, so downloadFile has to create it before saving.
			String dir = CntxUtils.CNTX_BASE_DIR + "/dl/new";
			File saved = new File(dir, "note one.txt");

			CntxUtils.downloadFile(url + "note one.txt", dir, "note one.txt", false);
			assertEquals("served /text/note one.txt", read(saved));
			// The space in the name must be sent as %20.
			assertEquals(Arrays.asList("/text/note%20one.txt"), requests);

			write(saved.getPath(), "kept");
			// The file exists and override is false, so the content is kept and no second request
			// is made.
			CntxUtils.downloadFile(url + "note one.txt", dir, "note one.txt", false);
			assertEquals("kept", read(saved));
			assertEquals(1, requests.size());

			CntxUtils.downloadFile(url + "note one.txt", dir, "note one.txt", true);
			assertEquals("served /text/note one.txt", read(saved));
			assertEquals(2, requests.size());

			// A 404 prints a message containing the URL and leaves no file.
			String out = printed(() -> CntxUtils.downloadFile(url + "missing.txt", dir, "missing.txt", false));
			assertTrue(out, out.contains(url + "missing.txt"));
			assertFalse(new File(dir, "missing.txt").exists());
			// A cut-off reply must not leave a partial file behind.
			CntxUtils.downloadFile(url + "broken.txt", dir, "broken.txt", false);
			assertFalse(new File(dir, "broken.txt").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void deleteCallsRemoveOnlyTheirFiles() throws IOException {
		String dir = CntxUtils.CNTX_BASE_DIR + "/del";
		new File(dir).mkdirs();
		write(dir + "/one.txt", "1");
		write(dir + "/two.txt", "2");
		write(dir + "/one-more.txt", "3");

		CntxUtils.deleteSpecificFile(dir + "/two.txt");
		assertFalse(new File(dir + "/two.txt").exists());
		// Deleting an absent file prints exactly this one line and throws nothing.
		String out = printed(() -> CntxUtils.deleteSpecificFile(dir + "/two.txt"));
		assertEquals("Failed to delete " + dir + "/two.txt", out.trim());

		write(dir + "/two.txt", "2");
		// A prefix removes both one.txt and one-more.txt.
		CntxUtils.deleteSpecificFiles(dir, "one");
		assertArrayEquals(new String[] {"two.txt"}, new File(dir).list());

		// deleteFiles empties the folder but keeps it, and on a missing folder it creates nothing.
		CntxUtils.deleteFiles(dir);
		assertEquals(0, new File(dir).list().length);
		CntxUtils.deleteFiles(dir + "/missing");
		assertFalse(new File(dir + "/missing").exists());
	}

	@Test
	public void clearDownloadStorageEmptiesDownloadsAndKeepsUploads() throws IOException {
		write(CntxUtils.buildFullTextFilePath("t.txt"), "t");
		write(CntxUtils.buildFullImageFilePath("p.png"), "p");
		write(CntxUtils.buildFullImageUpFilePath("keep.png"), "u");
		// Removing the video folder checks that clearDownloadStorage recreates it.
		CntxUtils.deleteFiles(CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR);
		new File(CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR).delete();

		CntxUtils.clearDownloadStorage();
		for (String folder : FOLDERS) {
			assertTrue(folder, new File(CntxUtils.CNTX_BASE_DIR + folder).isDirectory());
		}
		assertEquals(0, CntxUtils.ListDir("text").size());
		assertEquals(0, CntxUtils.ListDir("picture").size());
		assertEquals(0, CntxUtils.ListDir("video").size());
		assertEquals(Arrays.asList(CntxUtils.buildFullImageUpFilePath("keep.png")), CntxUtils.ListDir("pictureup"));
	}

	private static void write(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The call's System.out output is captured with autoflush, and the old stream is restored even
	 * if the call throws.
	 */
	private static String printed(Runnable call) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			call.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}
}
