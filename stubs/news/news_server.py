#!/usr/bin/env python3
"""Stand-in for the app's news feed, which can't be had here.

Serves GET /<appKey>/news?alt=json&after=<epoch-ms> on 127.0.0.1: the items of news.json (beside
this file) published after that time, newest first, as a JSON array.
Usage: python3 stubs/news/news_server.py [port]   (default 8091)
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

ITEMS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "news.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) != 2 or parts[1] != "news":
            self.send_error(404)
            return
        try:
            after = int(parse_qs(url.query).get("after", ["0"])[0])
        except ValueError:
            self.send_error(400)
            return
        with open(ITEMS) as f:
            items = [i for i in json.load(f) if i.get("app", parts[0]) == parts[0] and i["publishedDate"] > after]
        body = json.dumps(sorted(items, key=lambda i: -i["publishedDate"])).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("news stand-in on http://127.0.0.1:%d/tvlc/news" % port, flush=True)
    server.serve_forever()
