#!/usr/bin/env python3
"""Stand-in for the app's outside servers, which can't be had here: an IPTV provider (Xtream Codes
player_api.php and an M3U get.php), its streams, the update server's version.json and the log service.
Every answer is computed from the catalog file it is given (catalog.json beside it is a sample).

    python3 stubs/iptv_server.py --port 8000 [--catalog stubs/catalog.json] [--log target/remote-log.jsonl]

It listens on 127.0.0.1 only.
"""
import argparse, json, os, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

LIVE_SECONDS = 60  # a live stream ends after this long even if the client keeps reading


def groups(catalog, kind, key):
    """(category id, category name, item) for each item of the catalog's kind, ids counted from 1."""
    for index, group in enumerate(catalog.get(kind, []), 1):
        for item in group[key]:
            yield str(index), group["category"], item


class Handler(BaseHTTPRequestHandler):
    catalog = {}
    log_path = ""

    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != "/api/log":
            return self.send(404, "{}")
        entry = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        os.makedirs(os.path.dirname(self.log_path) or ".", exist_ok=True)
        with open(self.log_path, "a") as log:
            log.write(json.dumps(entry, ensure_ascii=False) + "\n")
        self.send(200, '{"ok":true}')

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if url.path == "/download/version.json":
            return self.send(200, json.dumps(self.catalog["version"]))
        if url.path in ("/player_api.php", "/get.php"):
            user, password = query.get("username", ""), query.get("password", "")
            authorized = self.catalog["users"].get(user) == password and user != ""
            if url.path == "/get.php":
                return self.send(200, self.m3u(user, password), "audio/x-mpegurl") if authorized else self.send(401, "")
            return self.xtream(query.get("action"), query, authorized)
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            if self.catalog["users"].get(parts[1]) != parts[2]:
                return self.send(401, "")
            return self.stream(parts[0], parts[3])
        self.send(404, "{}")

    def xtream(self, action, query, authorized):
        if action is None:
            info = {"auth": 1, "status": "Active"} if authorized else {"auth": 0, "message": "Usuario o contraseña incorrectos"}
            return self.send(200, json.dumps({"user_info": info}))
        if not authorized:
            return self.send(401, "")
        c = self.catalog
        categories = lambda kind: [{"category_id": str(i), "category_name": g["category"]}
                                   for i, g in enumerate(c.get(kind, []), 1)]
        answers = {
            "get_live_categories": lambda: categories("live"),
            "get_vod_categories": lambda: categories("movies"),
            "get_series_categories": lambda: categories("series"),
            "get_live_streams": lambda: [{"stream_id": ch["id"], "name": ch["name"], "category_id": cid,
                                          "stream_icon": ch.get("logo", "")} for cid, _, ch in groups(c, "live", "channels")],
            "get_vod_streams": lambda: [{"stream_id": m["id"], "name": m["name"], "category_id": cid,
                                         "container_extension": m["ext"], "rating": m.get("rating", ""),
                                         "stream_icon": m.get("logo", "")} for cid, _, m in groups(c, "movies", "items")],
            "get_series": lambda: [{"series_id": s["id"], "name": s["name"], "category_id": cid, "rating": s.get("rating", ""),
                                    "cover": s.get("logo", "")} for cid, _, s in groups(c, "series", "items")],
            "get_series_info": lambda: self.series_info(query.get("series_id", "")),
        }
        if action not in answers:
            return self.send(404, "[]")
        self.send(200, json.dumps(answers[action]()))

    def series_info(self, series_id):
        for _, _, s in groups(self.catalog, "series", "items"):
            if str(s["id"]) == series_id:
                return {"info": {"name": s["name"]}, "episodes": {
                    season: [{"id": str(e["id"]), "episode_num": str(n), "title": e["title"], "season": int(season),
                              "container_extension": e["ext"]} for n, e in enumerate(eps, 1)]
                    for season, eps in s["seasons"].items()}}
        return {"episodes": {}}

    def m3u(self, user, password):
        host = "http://" + self.headers.get("Host", "127.0.0.1")
        lines = ["#EXTM3U"]
        for _, name, ch in groups(self.catalog, "live", "channels"):
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-logo="%s" group-title="%s",%s'
                         % (ch["id"], ch.get("logo", ""), name, ch["name"]))
            lines.append("%s/live/%s/%s/%s" % (host, user, password, ch["id"]))
        return "\n".join(lines) + "\n"

    def stream(self, kind, name):
        packet = bytes([0x47]) + name.encode().ljust(187, b"\xff")[:187]  # one MPEG-TS sized packet
        if kind != "live":
            return self.send(200, packet * 512, "video/mp2t")
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        end = time.time() + LIVE_SECONDS
        try:
            while time.time() < end:
                self.wfile.write(packet * 16)
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--catalog", default=os.path.join(here, "catalog.json"))
    parser.add_argument("--log", default="target/remote-log.jsonl")
    args = parser.parse_args()
    with open(args.catalog) as f:
        Handler.catalog = json.load(f)
    Handler.log_path = args.log
    print("listening on http://127.0.0.1:%d/" % args.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
