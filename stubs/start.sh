# Stand-in for the client's start script (laid out as start.sh and starts.sh): runs the stand-in
# client, found through the CLASSPATH that stubs/daemon.sh sets, and logs to client.log beside it.
echo "$0 $*" >> client.log
exec java Client "$@" >> client.log 2>&1
