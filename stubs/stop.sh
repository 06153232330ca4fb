#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started, and waits until their ports are free.
pkill -f "python3 stubs/server.py" || true
for i in $(seq 50); do
  (: > /dev/tcp/127.0.0.1/80) 2>/dev/null || exit 0
  sleep 0.1
done
