#!/usr/bin/env python3
"""Stand-in for the app's group server and for the chat app's invite pages, on this machine only.

https://127.0.0.1:8765/ (the app's server; the build sets -Dgroups.host=127.0.0.1:8765):
  GET  /groupList?lang=..&cc=..  the groups whose lan is lang or whose cc is cc, as a JSON array
  POST /add (form: group, the group's JSON; token)  "1" for an empty token or a name holding a
       word of stopwords.txt; else the group is kept first in the list and the answer is "0"
https://chat.whatsapp.com/ (127.0.0.1:443; the JVM maps the host with -Djdk.net.hosts.file=hosts):
  GET  /invite/<code>  a page titled with the group's name, for the codes of groups.json; else 404
One certificate, for chat.whatsapp.com and 127.0.0.1, is made at each start in .run/, where
stub.p12 is the tests' trust store.
The groups live in memory, seeded from groups.json.
"""
import html
import json
import os
import ssl
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, ".run")
with open(os.path.join(HERE, "groups.json")) as f:
    seed = json.load(f)
groups = seed["listed"]
invites = {group["link"]: group["name"] for group in groups + seed["unlisted"]}
with open(os.path.join(HERE, "stopwords.txt")) as f:
    stopwords = f.read().split()
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, body, kind="text/plain"):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(Handler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/groupList":
            return self.answer(404, "not found")
        query = parse_qs(url.query)
        lang, cc = query.get("lang", [""])[0], query.get("cc", [""])[0]
        with lock:
            found = [group for group in groups if group.get("lan") == lang or group.get("cc") == cc]
        self.answer(200, json.dumps(found), "application/json")

    def do_POST(self):
        if self.path != "/add":
            return self.answer(404, "not found")
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode(), keep_blank_values=True)
        token = form.get("token", [""])[0]
        group = json.loads(form["group"][0])
        name = group.get("name", "").lower()
        if not token or any(word in name for word in stopwords):
            return self.answer(200, "1")
        with lock:
            groups.insert(0, group)
            invites[group["link"]] = group["name"]
        self.answer(200, "0")


class InvitePages(Handler):
    def do_GET(self):
        code = self.path[len("/invite/"):] if self.path.startswith("/invite/") else None
        name = invites.get(code)
        if name is None:
            return self.answer(404, "<html><head><title>Not found</title></head></html>", "text/html")
        page = "<!DOCTYPE html>\n<html>\n<head>\n<title>%s</title>\n</head>\n<body></body>\n</html>\n"
        self.answer(200, page % html.escape(name, quote=False), "text/html")


def make_certificate():
    os.makedirs(RUN, exist_ok=True)
    key, cert, store = (os.path.join(RUN, name) for name in ("key.pem", "cert.pem", "stub.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=chat.whatsapp.com",
                    "-addext", "subjectAltName=DNS:chat.whatsapp.com,IP:127.0.0.1",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return key, cert


if __name__ == "__main__":
    key, cert = make_certificate()
    server = ThreadingHTTPServer(("127.0.0.1", 8765), Server)
    pages = ThreadingHTTPServer(("127.0.0.1", 443), InvitePages)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    pages.socket = context.wrap_socket(pages.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    pages.serve_forever()
