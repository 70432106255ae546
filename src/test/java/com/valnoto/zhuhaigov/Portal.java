/*
 * JUnit rule that, around each test, runs a PortalServer on a fresh copy of
 * PortalServer.DEFAULT_DATA in a temporary folder. A test can change the copy through put or
 * through the data field. The static waitFor advances the looper clock and real time together
 * until a condition holds, because work on other threads needs real time and posted work needs the
 * clock.
 */
package com.valnoto.zhuhaigov;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * The portal stand-in for a test, serving a copy of the shipped data folder that the test may
 * change, with the JVM's proxy pointed at it.
 */
public class Portal extends ExternalResource {

	public final TemporaryFolder folder = new TemporaryFolder();
	public File data;
	private PortalServer server;

	@Override
	protected void before() throws Throwable {
		// The folder must exist before newFolder, and the data must be copied before the server
		// starts serving it.
		folder.create();
		data = folder.newFolder("data");
		copy(PortalServer.DEFAULT_DATA, data);
		server = new PortalServer(data);
		server.start();
		server.useAsProxy();
	}

	@Override
	protected void after() {
		// The server is stopped before its data folder is deleted.
		server.stop();
		folder.delete();
	}

	/** Writes a file of the data folder, at a path such as "ZHAppWeb/getAppMenu.action". */
	public void put(String path, String text) throws Exception {
		File file = new File(data, path);
		// Missing folders on the path are created, so a new file can sit at any depth. The text is
		// written as UTF-8 and replaces any existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(File from, File to) throws Exception {
		// Copies the tree recursively, rebuilding each folder in the target before filling it.
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second limit is on the wall clock. Each round idles the paused main looper for
		// 20 ms of its clock, then sleeps 20 ms of real time so background threads can progress. A
		// condition still false after the limit fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
