/*
 * Keeps one client program running by acting as a single-instance watchdog. The daemon holds an
 * exclusive lock on daemon/lockDaemon so that a second copy quits at once. It then loops every ten
 * seconds: a daemon/exit file ends the process, a free lock on the client's "lock" file makes it
 * launch the start script with the argument "auto", and a daemon/Update file makes it count checks
 * while the client runs, then exit. The static daemonlock field links isRunning and release.
 */
package com.selmetix.ocean.filesync.daemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * 
 * 守护进程，用于循环监控客户端程序是否在运行，如果未运行，则启动客户端。
 * 如果检测到daemon/Update 文件，在客户端运行后连续检测10次（约100秒），
 * 再退出以重启监控程序。
 */
public class DaemonStart {

	private static Logger logger = null;

	final static String FSP = File.separator;
	static FileLock daemonlock = null;

	static String os_name = System.getProperty("os.name");
	static String daemonLockFile = "daemon"+FSP+"lockDaemon";
	static String upDateFile = "daemon"+FSP+"Update";
	static String exitFile = "daemon"+FSP+"exit";
	static String lockFilePath = "lock";
	static String strBatPath = "start.bat";
	static String strShPath = "start.sh";
	// 通过反射调用addURL，在运行时将log4j的jar包加入系统类加载器。
	static Method addURL = null;

	static {
		try {
			addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(ClassLoader.getSystemClassLoader(), new File("lib" + FSP + "log4j-1.2.17.jar").toURI().toURL());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also when adding the jar failed, as log4j may already be on the class path.
		logger = Logger.getLogger(DaemonStart.class);

	}

	/**
	 * Returns true when another process holds the lock on the given file, or when the lock cannot
	 * be tried at all, so that a failure never leads to a second client launch.
	 */
	private static boolean isClientRunning(String fileLockPath) {
		boolean rv = false;
		FileOutputStream fos = null;
		FileChannel lockfc = null;
		try {
			fos = new FileOutputStream(fileLockPath);
			lockfc = fos.getChannel();
			// tryLock returns null if another program holds an overlapping lock. A lock gained
			// here means no client is running, and it is released at once so the client can take
			// it.
			FileLock flock = lockfc.tryLock();
			if (flock == null) {
				rv = true;
			} else {
				flock.release();
			}

		} catch (Exception e) {
			logger.error("获取lock文件锁失败:" + e.getMessage() + ",不启动客户端", e);
			rv = true;
		} finally {
			if (lockfc != null) {
				try {
					lockfc.close();
				} catch (Exception ec) {
					logger.error(ec);
				}
			}
				
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ec) {
					logger.error(ec);
				}
			
		}

		return rv;
	}

	/**
	 * Never returns normally. It leaves only by System.exit, or by an InterruptedException from a
	 * sleep.
	 */
	public static void excuteThread() throws InterruptedException {
		File exitFlagFile = new File(exitFile);
		File updateFlagFile = new File(upDateFile);
		int retry = 0;
		while (true) {
			File batFile = new File(strBatPath);
			File shFile = new File(strShPath);
			if (exitFlagFile.exists()) {
				logger.info("客户端已手动退出，守护进程即将退出！");
				System.exit(0);
			}

			if (!isClientRunning(lockFilePath)) {
				try {
					logger.info("开始启动客户端程序");
					// A missing script just waits ten seconds and checks again, so the daemon
					// keeps polling until the script appears.
					if (os_name.toLowerCase().indexOf("windows") > -1) {
						if (!batFile.exists()) {
							logger.info(batFile + "不存在，不启动客户端！");
							Thread.sleep(10000);
							continue;
						}
						Runtime.getRuntime().exec("cmd /c start " + strBatPath + " auto");
						// The pause gives the new client time to take its lock before the next
						// check.
						Thread.sleep(10000);
					} else {
						if (!shFile.exists()) {
							logger.info(shFile + "不存在，不启动客户端！");
							Thread.sleep(10000);
							continue;
						}
						new ProcessBuilder("sh", strShPath, "auto").inheritIO().start();
						Thread.sleep(10000);
					}
				} catch (IOException e2) {
					logger.error("启动客户端程序失败:" + e2.getMessage());
				}

			} else if (updateFlagFile.exists()) {
				// Each pass adds one and sleeps ten seconds, so ten passes take about 100 seconds.
				// retry is not reset if the client stops in between.
				if (retry == 10) {
					// 86400000 ms is 24 hours. An older flag is deleted and counting starts again,
					// instead of exiting.
					if (System.currentTimeMillis() - updateFlagFile.lastModified() > 86400000) {
						updateFlagFile.delete();
						retry = 0;
						logger.info("本次升级daemon程序未更新，直接删除标识文件Update");
					} else {
						logger.info("升级后客户端已稳定运行100秒，重启监控程序！");
						System.exit(0);
					}
				} else {
					logger.info("更新文件列表下载成功后第" + retry + "次检测客户端成功运行");
					retry++;
					Thread.sleep(10000);
				}
			} else {
				Thread.sleep(10000);
			}

		}
	}

	public static void main(String[] args) {
		// The argument "s", in any case and with surrounding spaces trimmed, selects starts.bat or
		// starts.sh.
		if (args.length > 0) {// s 表示使用 starts 脚本启动客户端
			if (args[0].trim().equalsIgnoreCase("s")) {
				strBatPath = "starts.bat";
				strShPath = "starts.sh";
			}
		}
		try {
			if (isRunning()) {// 没启动daemon才运行
				logger.info("Daemon监控程序正在运行,程序退出！");
				System.exit(0);
			} else {
				logger.info("启动守护程序！");
				File updateFlagFile = new File(upDateFile);
				// A flag left from before this start is removed, so only a new Update file starts
				// the count.
				if (updateFlagFile.exists()) {
					updateFlagFile.delete();
					logger.info("删除程序更新标识文件Update成功！");
				}
				DaemonStart.excuteThread();
			}

		} catch (InterruptedException e1) {
			logger.error("删除程序更新标识文件Update失败：" + e1.getMessage());
		}

	}

	/**
	 * 检查daemon是否运行，true为正在运行，false为未运行
	 */
	public static boolean isRunning() {
		try {
			// The channel stays open and the lock is kept in daemonlock, so it is held until
			// release is called or the process ends.
			daemonlock = new FileOutputStream(daemonLockFile).getChannel().tryLock();
			if (daemonlock != null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			logger.error("获取Daemon程序文件锁失败，不启动守护进程：" + ex.getMessage());
			// Exits here, so the return below is never reached.
			System.exit(0);
			return false;
		}
	}

	/**
	 * Has an effect only after isRunning has taken the lock.
	 */
	public static void release() {
		try {
			if (daemonlock != null)
				daemonlock.release();
		} catch (Exception ex) {
			logger.error("释放文件锁失败:" + ex.getMessage());
		}
	}

}
