/*
 * Launches the daemon as a separate process in a fresh temporary client folder, through
 * stubs/daemon.sh or plain java, and judges it by the files it leaves and its combined output in
 * "out". Each test builds the folder with client(), starts the process with start() or run(), then
 * polls with await() or checks the exit with assertExits(). The field dir, set by client(), is
 * used by file(), read() and run(), so client() must be called first. Locks taken with hold() make
 * another daemon or the client look already running.
 */
package com.selmetix.ocean.filesync.daemon;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the daemon as the README's start does, in a new client folder; the JVM works in target/. */
public class DaemonStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced on every client() call, so later calls in one test work in a new folder.
	 */
	File dir;
	/**
	 * Only the most recently started process is killed after a test.
	 */
	Process daemon;

	@After
	public void stop() {
		// Null when a test fails before starting anything.
		if (daemon != null)
			daemon.destroyForcibly();
	}

	/** A client folder whose scripts record the arguments they get in SCRIPT.ran. */
	void client(boolean daemonFolder, String... scripts) throws IOException {
		dir = tmp.newFolder();
		if (daemonFolder)
			new File(dir, "daemon").mkdir();
		new File(dir, "lib").mkdir();
		Files.copy(new File("lib/log4j-1.2.17.jar").toPath(), new File(dir, "lib/log4j-1.2.17.jar").toPath());
		// Each script writes its arguments, space-joined and newline-ended, to SCRIPT.ran, so
		// "auto\n" means exactly the single argument auto.
		for (String s : scripts)
			Files.write(new File(dir, s).toPath(), ("echo \"$@\" > " + s + ".ran\n").getBytes());
	}

	void start(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList("sh", new File("../stubs/daemon.sh").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		run(cmd);
	}

	void run(List<String> cmd) throws IOException {
		// Merging stderr into "out" lets log checks see both streams.
		daemon = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(file("out")).start();
	}

	File file(String name) {
		return new File(dir, name);
	}

	String read(String name) throws IOException {
		// A missing file reads as "", so polling before the process writes anything does not
		// throw.
		return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8) : "";
	}

	FileChannel hold(String name) throws IOException {
		// Creates or truncates the file; the lock blocks until granted and lasts until the caller
		// closes the channel.
		FileChannel channel = new FileOutputStream(file(name)).getChannel();
		channel.lock();
		return channel;
	}

	static void await(Callable<Boolean> done, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked at least once; with 15 s and 200 ms sleeps that is about 75
		// polls before the assertion fails.
		while (!done.call()) {
			assertTrue("waited " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	void assertExits(int seconds, String logged) throws Exception {
		// A timeout makes waitFor return false and fails here; the failure message on the log
		// check is the whole output.
		assertTrue(daemon.waitFor(seconds, TimeUnit.SECONDS));
		assertEquals(0, daemon.exitValue());
		assertTrue(read("out"), read("out").contains(logged));
	}

	@Test
	public void startsClientWithAutoAndExitsOnExitFlag() throws Exception {
		client(true, "start.sh");
		start();
		await(() -> read("start.sh.ran").equals("auto\n"), 15);
		assertTrue(file("daemon/exit").createNewFile());
		assertExits(15, "客户端已手动退出，守护进程即将退出！");
		// A script that prints much before the client runs, and a runtime that cannot add lib/ to its loader.
		client(true);
		Files.write(file("start.sh").toPath(), "seq 30000\necho \"$@\" > start.sh.ran\n".getBytes());
		// No custom system class loader is set, so the runtime's default one is used.
		String cp = new File("classes").getAbsolutePath() + File.pathSeparator + new File("lib/log4j-1.2.17.jar").getAbsolutePath();
		run(Arrays.asList("java", "-cp", cp, DaemonStart.class.getName()));
		await(() -> read("start.sh.ran").equals("auto\n"), 15);
	}

	@Test
	public void argumentSStartsStartsScript() throws Exception {
		client(true, "start.sh", "starts.sh");
		start("s");
		await(() -> read("starts.sh.ran").equals("auto\n"), 15);
		assertFalse(file("start.sh.ran").exists());
	}

	@Test
	public void keepsSingleCopy() throws Exception {
		client(true);
		// Holding lockDaemon makes the daemon find another instance; without a daemon folder (117)
		// it cannot get the lock at all.
		try (FileChannel held = hold("daemon/lockDaemon")) {
			start();
			assertExits(15, "Daemon监控程序正在运行,程序退出！");
		}
		client(false);
		start();
		assertExits(15, "获取Daemon程序文件锁失败，不启动守护进程");
	}

	@Test
	public void exitFlagAtStartEndsDaemonAndUpdateIsCleared() throws Exception {
		client(true, "start.sh");
		assertTrue(file("daemon/exit").createNewFile() && file("daemon/Update").createNewFile());
		start();
		assertExits(15, "删除程序更新标识文件Update成功！");
		assertFalse(file("daemon/Update").exists() || file("start.sh.ran").exists());
	}

	@Test
	public void updateExitsAfterClientRanHundredSecondsAndStaleUpdateIsDeleted() throws Exception {
		client(true, "start.sh");
		// Holding "lock" makes the client look running, so start.sh is never launched.
		try (FileChannel held = hold("lock")) {
			start();
			await(() -> read("out").contains("启动守护程序！"), 15);
			File update = file("daemon/Update");
			// An Update dated 25 hours back must be deleted while the daemon keeps running.
			assertTrue(update.createNewFile() && update.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
			await(() -> !update.exists(), 130);
			assertTrue(daemon.isAlive());
			assertTrue(update.createNewFile());
			// The fresh Update must keep the daemon alive for 80 s, then end it within another 40
			// s.
			assertFalse(daemon.waitFor(80, TimeUnit.SECONDS));
			assertExits(40, "升级后客户端已稳定运行100秒，重启监控程序！");
		}
		assertFalse(file("start.sh.ran").exists());
	}

	@Test
	public void missingStartScriptStartsNothing() throws Exception {
		client(true, "starts.sh");
		start();
		await(() -> read("out").contains("start.sh不存在，不启动客户端！"), 15);
		assertFalse(file("starts.sh.ran").exists());
	}

	@Test
	public void releaseFreesDaemonLock() throws Exception {
		new File("daemon").mkdirs();
		assertFalse(DaemonStart.isRunning());
		// tryLock throws OverlappingFileLockException only when this JVM already holds an
		// overlapping lock, which proves isRunning() keeps one.
		try (FileChannel other = new FileOutputStream("daemon/lockDaemon").getChannel()) {
			try {
				other.tryLock();
				fail("isRunning() holds no lock on daemon/lockDaemon");
			} catch (OverlappingFileLockException held) {
			}
			DaemonStart.release();
			assertNotNull(other.tryLock());
		}
	}
}
