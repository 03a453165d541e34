// Stand-in for Java 8's system class loader, a URLClassLoader to which DaemonStart adds
// lib/log4j-1.2.17.jar. Set by -Djava.system.class.loader (stubs/daemon.sh). As Java 8's did, it
// holds the class path itself, so the classes it defines find the jars added to it.
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Java8SystemClassLoader extends URLClassLoader {

	public Java8SystemClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), parent.getParent());
	}

	static URL[] classPath() throws MalformedURLException {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++)
			urls[i] = new File(entries[i]).toURI().toURL();
		return urls;
	}
}
