#!/usr/bin/env python3
"""Stand-in for the YouTube Data API v3, which can't be had here.

Answers, on 127.0.0.1, the list calls the app makes (videos, channels, playlists, playlistItems,
search) from the catalog in catalog.json beside this file: lookups by id (comma-joined or
repeated), forUsername, channelId, playlistId, relatedToVideoId (videos sharing a tag or the
channel) and q (words in the title or description), filtered by type and videoDuration, ordered by
relevance or date. Lookups by id or user name answer every match in the order asked, on one page;
the other lists are paged by maxResults (at most the page limit, 50 as the API's) and pageToken.
The key is not checked. Thumbnail URLs (/img/...) get a plain placeholder image.
Usage: python3 stubs/youtube/youtube_server.py [port [page limit]]   (default 8092 and 50); the
app's YouTube root URL is then http://127.0.0.1:<port>/
"""
import json, os, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json")) as f:
    CATALOG = json.load(f)
KINDS = {"video": "videos", "channel": "channels", "playlist": "playlists"}


def seconds(iso):
    m = re.fullmatch(r"PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?", iso)
    return sum(int(v or 0) * f for v, f in zip(m.groups(), (3600, 60, 1)))


def resource(kind, item):
    out = dict(kind="youtube#" + kind, id=item["id"], snippet=item["snippet"])
    for key in ("contentDetails", "statistics"):
        if key in item:
            out[key] = item[key]
    return out


def search_result(kind, item):
    return {"kind": "youtube#searchResult", "id": {"kind": "youtube#" + kind, kind + "Id": item["id"]},
            "snippet": item["snippet"]}


def related(video):
    return [v for v in CATALOG["videos"] if v["id"] != video["id"] and (
        set(v.get("tags", [])) & set(video.get("tags", []))
        or v["snippet"]["channelId"] == video["snippet"]["channelId"])]


def search(q):
    types = q.get("type", ["video,channel,playlist"])[0].split(",")
    hits = []
    for kind in ("channel", "playlist", "video"):
        if kind not in types:
            continue
        for item in CATALOG[KINDS[kind]]:
            if "channelId" in q and item["snippet"].get("channelId") != q["channelId"][0]:
                continue
            if "q" in q:
                text = (item["snippet"]["title"] + " " + item["snippet"].get("description", "")).lower()
                if not all(w in text for w in q["q"][0].lower().split()):
                    continue
            if kind == "video" and q.get("videoDuration", ["any"])[0] == "long" \
                    and seconds(item["contentDetails"]["duration"]) <= 20 * 60:
                continue
            hits.append((kind, item))
    if "relatedToVideoId" in q:
        video = next((v for v in CATALOG["videos"] if v["id"] == q["relatedToVideoId"][0]), None)
        hits = [("video", v) for v in related(video)] if video else []
    if q.get("order", ["relevance"])[0] == "date":
        hits.sort(key=lambda h: h[1]["snippet"]["publishedAt"], reverse=True)
    return [search_result(k, i) for k, i in hits]


def lookup(name, q):
    if name == "search":
        return search(q)
    if name == "playlistItems":
        pid = q.get("playlistId", [""])[0]
        playlist = next((p for p in CATALOG["playlists"] if p["id"] == pid), None)
        if playlist is None:
            return None
        videos = {v["id"]: v for v in CATALOG["videos"]}
        return [{"kind": "youtube#playlistItem", "id": "%s-%d" % (pid, n),
                 "snippet": dict(videos[vid]["snippet"], playlistId=pid, position=n,
                                 resourceId={"kind": "youtube#video", "videoId": vid})}
                for n, vid in enumerate(playlist["videoIds"])]
    kind = {v: k for k, v in KINDS.items()}[name]
    items = CATALOG[name]
    if "id" in q:
        ids = [i for v in q["id"] for i in v.split(",") if i]
        items = [i for n in ids for i in items if i["id"] == n]
    elif "forUsername" in q:
        names = q["forUsername"][0].split(",")
        items = [i for n in names for i in items if i.get("username") == n]
    elif "channelId" in q:
        items = [i for i in items if i["snippet"].get("channelId") == q["channelId"][0]]
    else:
        return None
    return [resource(kind, i) for i in items]


def placeholder_png(width=120, height=90, rgb=(90, 110, 140)):
    """A solid-colour PNG for the catalog's thumbnail URLs."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/img/"):
            body = placeholder_png()
            self.send_response(200)
            self.send_header("Content-Type", "image/png")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        name = url.path.rstrip("/").rsplit("/", 1)[-1]
        q = parse_qs(url.query)
        items = lookup(name, q) if url.path.startswith("/youtube/v3/") and name in (
            "videos", "channels", "playlists", "playlistItems", "search") else None
        if items is None:
            body = json.dumps({"error": {"code": 400, "message": "unsupported request"}}).encode()
            self.send_response(400)
        else:
            paged = "id" not in q and "forUsername" not in q
            size = min(int(q.get("maxResults", ["5"])[0]), LIMIT) if paged else len(items)
            start = int(q.get("pageToken", [""])[0] or 0) if paged else 0
            page = {"kind": "youtube#%sListResponse" % name, "items": items[start:start + size],
                    "pageInfo": {"totalResults": len(items), "resultsPerPage": size}}
            if start + size < len(items):
                page["nextPageToken"] = str(start + size)
            body = json.dumps(page).encode()
            self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
    LIMIT = int(sys.argv[2]) if len(sys.argv) > 2 else 50
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("YouTube Data API stand-in on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
