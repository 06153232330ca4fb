"""Stand-in for the app's servers, on 127.0.0.1 ports 80 (http) and 443 (https), told apart by Host:

- the blog's JSON API (api.*.example): latest, popular and random posts, categories, feedback and
  the comments page, all from data/posts.json;
- the blog's images (www.*.example/wp-content/uploads/), from data/uploads;
- the tweets feed script (script.google.com/macros/s/YOUR_SCRIPT_ID/exec), from data/tweets.json;
- the crash report server (crashreports.example), which keeps each ACRA report as a file.

Run by stubs/start.sh, which makes the certificate it serves https with. Feedback and reports are
written under target/stubs.
"""
import base64
import html
import json
import os
import random
import ssl
import sys
import threading
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
OUT = os.path.join(HERE, "..", "target", "stubs")

# The crash report server's login, the one MyApplication sends.
REPORT_LOGIN = os.environ.get("REPORT_LOGIN", "YOUR_REPORT_LOGIN")
REPORT_PASSWORD = os.environ.get("REPORT_PASSWORD", "YOUR_REPORT_PASSWORD")
POPULAR_PAGE_SIZE = 10
TWEETS_PAGE_SIZE = 20

with open(os.path.join(DATA, "posts.json")) as f:
    POSTS = json.load(f)
with open(os.path.join(DATA, "tweets.json")) as f:
    TWEETS = sorted(json.load(f), key=lambda t: int(t["id_str"]), reverse=True)
# One random order for the server's life, so that pages of random posts don't overlap.
RANDOM_ORDER = random.Random().sample(POSTS, len(POSTS))


def post_fields(post):
    return {k: post[k] for k in ("id", "post_title", "post_content", "post_url", "image", "category")}


def page(items, size, number):
    start = (max(number, 1) - 1) * size
    return items[start:start + size]


def of_category(posts, category):
    return [p for p in posts if not category or p["category"] == category]


def posts_answer(posts):
    return {"status": "ok", "posts": [post_fields(p) for p in posts]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0]
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if host.startswith("api.") and url.path.startswith("/json/"):
            self.api(url.path[len("/json/"):], query)
        elif host.startswith("www.") and url.path.startswith("/wp-content/uploads/"):
            self.image(url.path[len("/wp-content/uploads/"):])
        elif host == "script.google.com" and url.path == "/macros/s/YOUR_SCRIPT_ID/exec":
            self.tweets(query)
        else:
            self.send(404, "text/plain", b"not found")

    def api(self, name, query):
        number = lambda key, default: int(query.get(key) or default)
        if name == "get_latest_posts.php":
            latest = sorted(POSTS, key=lambda p: p["date"], reverse=True)
            self.json(posts_answer(latest[:number("limit", 10)]))
        elif name == "get_popular_posts.php":
            newest = max(date.fromisoformat(p["date"]) for p in POSTS)
            since = (newest - timedelta(days=number("interval", 30))).isoformat()
            recent = [p for p in of_category(POSTS, query.get("cat")) if p["date"] >= since]
            recent.sort(key=lambda p: p["views"], reverse=True)
            self.json(posts_answer(page(recent, POPULAR_PAGE_SIZE, number("page", 1))))
        elif name == "get_random_posts.php":
            size = number("count", 0) or number("limit", 10)
            posts = of_category(RANDOM_ORDER, query.get("category"))
            self.json(posts_answer(page(posts, size, number("page", 1))))
        elif name == "get_categories.php":
            names = []
            for p in POSTS:
                if p["category"] not in names:
                    names.append(p["category"])
            self.json({"status": "ok", "categories": names})
        elif name == "post_feedback.php":
            with open(os.path.join(OUT, "feedback.txt"), "a") as f:
                f.write(json.dumps(query.get("message", "")) + "\n")
            self.json({"status": "ok"})
        elif name == "get_comment_fb.php":
            self.comments(query.get("url", ""))
        else:
            self.send(404, "application/json", b'{"status":"error","error":"unknown method"}')

    def comments(self, url):
        post = next((p for p in POSTS if p["post_url"].replace("http://", "") == url), None)
        if post is None:
            return self.send(404, "text/html", b"<html><body>Artikel tidak ditemukan</body></html>")
        items = "".join("<li><b>%s</b>: %s</li>" % (html.escape(c["name"]), html.escape(c["text"]))
                        for c in post["comments"]) or "<li>Belum ada komentar</li>"
        page_html = ("<html><head><title>Komentar</title></head><body><h3>%s</h3><ul>%s</ul>"
                     "<a href=\"#\" onclick=\"window.open('%s','login');return false\">Masuk untuk berkomentar</a>"
                     "</body></html>") % (html.escape(post["post_title"]), items, html.escape(post["post_url"]))
        self.send(200, "text/html; charset=utf-8", page_html.encode())

    def image(self, path):
        file = os.path.normpath(os.path.join(DATA, "uploads", unquote(path)))
        if not os.path.isfile(file):
            file = file.replace("-150x150", "")
        if not file.startswith(os.path.join(DATA, "uploads")) or not os.path.isfile(file):
            return self.send(404, "text/plain", b"not found")
        with open(file, "rb") as f:
            self.send(200, "image/jpeg", f.read())

    def tweets(self, query):
        tweets = TWEETS
        if query.get("action") == "max_id":
            tweets = [t for t in TWEETS if int(t["id_str"]) < int(query["q"])]
        self.json(tweets[:TWEETS_PAGE_SIZE])

    def do_PUT(self):
        host = self.headers.get("Host", "").split(":")[0]
        prefix = "/acra-reports/_design/acra-storage/_update/report/"
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if host != "crashreports.example" or not self.path.startswith(prefix):
            return self.send(404, "text/plain", b"not found")
        expected = "Basic " + base64.b64encode(("%s:%s" % (REPORT_LOGIN, REPORT_PASSWORD)).encode()).decode()
        if self.headers.get("Authorization") != expected:
            return self.send(401, "application/json", b'{"error":"unauthorized"}',
                             {"WWW-Authenticate": 'Basic realm="acra"'})
        report_id = os.path.basename(self.path[len(prefix):])
        with open(os.path.join(OUT, "reports", report_id + ".json"), "wb") as f:
            f.write(body)
        self.send(201, "application/json", json.dumps({"ok": True, "id": report_id}).encode())

    def json(self, value):
        self.send(200, "application/json; charset=utf-8", json.dumps(value).encode())

    def send(self, status, content_type, body, headers={}):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)


def main():
    os.makedirs(os.path.join(OUT, "reports"), exist_ok=True)
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("stand-ins listening on 127.0.0.1:80 and :443", file=sys.stderr, flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
