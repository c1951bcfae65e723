#!/usr/bin/env python3
"""STAND-IN for the app's update server (update.example), which can't be had here.

Serves a folder over plain HTTP on 127.0.0.1 only, laid out like the real server:
<base>/version.json and the apk it names, where <base> is http://127.0.0.1:<port>/shudu/android.
The app is pointed at it with the JVM system property shudu.update.base=<base>.

Usage: serve.py [port] [root]   port 0 (the default) takes a free one; root defaults to this folder.
Prints the base on its first line, then serves until it is stopped.
"""
import functools, http.server, os, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
root = sys.argv[2] if len(sys.argv) > 2 else os.path.dirname(os.path.abspath(__file__))


class Quiet(http.server.SimpleHTTPRequestHandler):
    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Quiet, directory=root))
print("http://127.0.0.1:%d/shudu/android" % server.server_address[1], flush=True)
server.serve_forever()
