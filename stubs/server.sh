# Sourced by start.sh and .ci/run: starts server.py in the background, waits until it answers,
# and stops it when the calling script exits.
python3 stubs/server.py &
stub_pid=$!
trap 'kill $stub_pid' EXIT
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
