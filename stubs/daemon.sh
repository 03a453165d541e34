# Stand-in launcher: starts the daemon in the current folder on Java 17 as Java 8 ran it, with
# Java8SystemClassLoader as the system class loader and java.net open to its reflection.
# Exports CLASSPATH so that the stand-in client (stubs/start.sh) finds its class.
target=$(cd "$(dirname "$0")/.." && pwd)/target
export CLASSPATH="$target/stubs"
exec java -Xshare:off --add-opens java.base/java.net=ALL-UNNAMED -Djava.system.class.loader=Java8SystemClassLoader \
	-cp "$target/stubs:$target/classes" com.selmetix.ocean.filesync.daemon.DaemonStart "$@"
