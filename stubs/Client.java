// Stand-in for the file-sync client, which cannot be had here: like the client, it holds a lock on
// the file "lock" in the current folder for as long as it runs. It prints the arguments it was given.
import java.io.FileOutputStream;
import java.util.Arrays;

public class Client {

	public static void main(String[] args) throws Exception {
		FileOutputStream out = new FileOutputStream("lock");
		out.getChannel().lock();
		System.out.println("client holds lock, arguments " + Arrays.toString(args));
		Thread.sleep(Long.MAX_VALUE);
	}
}
