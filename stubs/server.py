#!/usr/bin/env python3
# A small working stand-in for the app's backend server, which can't be had here.
#
# Python 3 standard library only. Every answer is computed from catalog.json (next to this
# file) and the request; per-user state (watch list, playback progress) is kept in memory.
#
#   python3 stubs/server.py [--port 8765] [--host 127.0.0.1] [--log FILE]
#
# API: POST /api/v1/<endpoint>, form-urlencoded, field "data" = Base64 of a UTF-8 JSON object
# holding the request fields (a plain form field such as "page" is read too). Replies are JSON
# wrapped in {"VIDEO_STREAMING_APP": ...}. Static: GET /epg.xml, /img/<name>.png,
# /stream/<name>.wav, /stream/tv_<name>.m3u8, /subs/<name>.vtt. The placeholder {base} in
# catalog.json becomes http://host:port (the Host header of the request, else the listening address).
#
# Streams are silent WAV audio (16-bit mono, 8 kHz) computed per request, as long as the title
# (a channel: the guide's window), with byte ranges. A channel's playlist URL (.m3u8) redirects
# to the channel's WAV.

import argparse
import base64
import binascii
import json
import os
import re
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

ENVELOPE = "VIDEO_STREAMING_APP"
API_PREFIX = "/api/v1/"
CATALOG_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json")
TABLES = {"Movie": "movies", "Shows": "shows", "Sports": "sports", "LiveTV": "channels"}
EPG_BEFORE, EPG_AFTER = 2 * 3600, 6 * 3600
WAV_RATE = 8000  # samples a second, 2 bytes each
STREAM_NAME = re.compile(r"(movie|episode|tv)_(\d+)(?:_([a-z]{2})_(\d+p))?")


# ---------------------------------------------------------------- small helpers

def norm_type(value):
    """Content type as the app sends it: Shows, Sports, LiveTV, else Movie ("Movie", "Movies")."""
    v = str(value or "").strip()
    return v if v in TABLES else "Movie"


def text(req, key):
    value = req.get(key)
    return "" if value is None else str(value).strip()


def to_int(value, default=0):
    try:
        return int(float(str(value).strip()))
    except (TypeError, ValueError):
        return default


def hours_minutes(minutes):
    h, m = divmod(int(minutes), 60)
    return f"{h}h {m}m" if h and m else (f"{h}h" if h else f"{m}m")


def fill(pattern, **values):
    """Fill {name} slots of a catalog URL pattern, leaving {base} for the reply writer."""
    for key, value in values.items():
        pattern = pattern.replace("{" + key + "}", str(value))
    return pattern


def decode_data(raw):
    """Base64 of a JSON object."""
    obj = json.loads(base64.b64decode(raw, validate=True).decode("utf-8"))
    if not isinstance(obj, dict):
        raise ValueError("data is not a JSON object")
    return obj


def reply(payload):
    return {ENVELOPE: payload}


def message(msg, ok):
    return reply([{"msg": msg, "success": "1" if ok else "0"}])


def not_found(msg):
    return reply([{"status": "0", "msg": msg}])


def png(width, height, rgb):
    """A one-colour RGB PNG."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = (b"\x00" + bytes(rgb) * width) * height
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def image_for(name):
    if name.endswith("_poster"):
        size = (200, 300)
    elif name.endswith("_banner"):
        size = (640, 360)
    elif name.endswith("_logo"):
        size = (240, 96)
    else:
        size = (256, 256)
    h = zlib.crc32(name.encode("utf-8"))
    rgb = (40 + (h & 0xFF) % 170, 40 + (h >> 8 & 0xFF) % 170, 40 + (h >> 16 & 0xFF) % 170)
    return png(size[0], size[1], rgb)


def wav_header(seconds):
    """The 44-byte header of a 16-bit mono PCM WAV file of that many seconds."""
    size = seconds * WAV_RATE * 2
    return (b"RIFF" + struct.pack("<I", 36 + size) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, WAV_RATE, WAV_RATE * 2, 2, 16)
            + b"data" + struct.pack("<I", size))


def xmltv_time(t):
    return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))


# ---------------------------------------------------------------- the backend

class Backend:
    def __init__(self, catalog, log_path=None):
        self.cat = catalog
        self.index = {kind: {str(it["id"]): it for it in catalog[table]} for kind, table in TABLES.items()}
        self.categories = {c["id"]: c for c in catalog["live_categories"]}
        self.langs = catalog["languages"]
        self.episodes = {}  # episode id -> its show
        for show in catalog["shows"]:
            for s_no, titles in enumerate(show["seasons"], 1):
                for e_no in range(1, len(titles) + 1):
                    self.episodes[f"{show['id']}{s_no:02d}{e_no:02d}"] = show
        self.lock = threading.Lock()
        self.progress = {}   # user id -> {(type, id): entry}
        self.watchlist = {}  # user id -> {(type, id)}
        self.counter = 0
        self.log_file = open(log_path, "a", encoding="utf-8") if log_path else None

    def log(self, line):
        with self.lock:
            out = self.log_file or sys.stderr
            out.write(line + "\n")
            out.flush()

    def items(self, kind):
        return list(self.cat[TABLES[kind]])

    def get(self, kind, item_id):
        return self.index[kind].get(str(item_id).strip())

    # ---- shapes shared by several replies

    def movie_obj(self, m):
        d = {"movie_id": m["id"], "movie_title": m["title"], "movie_poster": m["poster"],
             "movie_image": m["banner"], "release_date": m["release_date"],
             "movie_duration": hours_minutes(m["minutes"]), "content_rating": m["rating"],
             "movie_access": m["access"]}
        if m.get("logo"):
            d["movie_logo"] = m["logo"]
        return d

    def show_obj(self, s):
        d = {"show_id": s["id"], "show_title": s["title"], "show_poster": s["poster"],
             "show_image": s["banner"], "show_info": s["description"],
             "show_lang": self.langs.get(s["language"], s["language"]),
             "content_rating": s["rating"], "show_access": s["access"],
             "total_seasons": len(s["seasons"])}
        if s.get("logo"):
            d["show_logo"] = s["logo"]
        return d

    def card(self, kind, it):
        """One item of a home / movie / show section."""
        c = {"video_id": it["id"], "video_type": kind, "video_title": it["title"],
             "video_access": it["access"]}
        if kind == "Movie":
            c.update(movie_poster=it["poster"], movie_image=it["banner"])
        elif kind == "Shows":
            c.update(show_poster=it["poster"], show_image=it["banner"], total_seasons=len(it["seasons"]))
        elif kind == "Sports":
            c["sport_image"] = it["banner"]
        else:
            c["tv_logo"] = it["logo"]
        if it.get("logo") and kind in ("Movie", "Shows"):
            c["movie_logo" if kind == "Movie" else "show_logo"] = it["logo"]
        if it.get("rating"):
            c["content_rating"] = it["rating"]
        if it.get("release_date"):
            c["release_date"] = it["release_date"]
        return c

    def select(self, kind, rule):
        items = self.items(kind)
        if rule.get("genre_id"):
            items = [i for i in items if rule["genre_id"] in i.get("genres", [])]
        if rule.get("access"):
            items = [i for i in items if i["access"].lower() == rule["access"].lower()]
        if rule.get("category_id"):
            items = [i for i in items if i.get("category_id") == rule["category_id"]]
        if rule.get("sort") == "views":
            items.sort(key=lambda i: -i.get("views", 0))
        elif kind == "LiveTV":
            items.sort(key=lambda i: (self.categories[i["category_id"]]["order"], i["order"]))
        return items[:rule.get("limit", 12)]

    def section(self, spec):
        kind = norm_type(spec["type"])
        items = self.select(kind, spec.get("rule", {}))
        if not items:
            return None
        return {"home_id": spec["id"], "home_title": spec["title"], "home_type": kind,
                "display_order": spec["order"], "card_style": spec["style"],
                "home_content": [self.card(kind, it) for it in items]}

    def sections(self):
        return [s for s in map(self.section, self.cat["sections"]) if s]

    def slide(self, spec):
        kind = norm_type(spec["type"])
        it = self.get(kind, spec["id"])
        if it is None:
            return None
        s = {"slider_post_id": it["id"], "slider_title": it["title"], "slider_type": kind,
             "slider_image": it.get("banner") or it["logo"], "content_rating": it.get("rating", ""),
             "video_access": it["access"]}
        if it.get("release_date"):
            s["slider_year"] = it["release_date"][:4]
        if spec.get("with_description"):
            s["slider_description"] = it["description"]
        if kind == "Shows":
            s["total_seasons"] = len(it["seasons"])
        elif kind == "Movie":
            s["movie_duration"] = hours_minutes(it["minutes"])
        elif kind == "Sports":
            s["duration"] = hours_minutes(it["minutes"])
        return s

    def slides(self, kind=None):
        specs = [sp for sp in self.cat["slider"] if kind is None or norm_type(sp["type"]) == kind]
        return [s for s in map(self.slide, specs) if s]

    def variants(self, kind_name, it):
        pattern = it.get("variant_url", self.cat["url_patterns"][kind_name + "_variant"])
        return [{"language": self.langs[lang], "quality": q, "url": fill(pattern, id=it["id"], lang=lang, quality=q)}
                for lang in it.get("audio", []) for q in it.get("qualities", [])]

    def subtitles(self, kind_name, it):
        pattern = self.cat["url_patterns"]["subtitle"]
        return [{"id": str(n), "language": self.langs[lang],
                 "url": fill(pattern, kind=kind_name, id=it["id"], lang=lang)}
                for n, lang in enumerate(it.get("subtitles", []), 1)]

    # ---- live TV schedule (shared by channel replies and /epg.xml)

    def programme(self, ch, t):
        slot = ch.get("slot_minutes", 30) * 60
        k = int(t // slot)
        title, rating = ch["programmes"][k % len(ch["programmes"])]
        return k * slot, (k + 1) * slot, title, rating

    def channel_obj(self, ch, now, details=False):
        start, end, title, rating = self.programme(ch, now)
        category = self.categories[ch["category_id"]]
        d = {"tv_id": ch["id"], "tv_title": ch["title"], "tv_logo": ch["logo"],
             "category_id": ch["category_id"], "category_name": category["name"],
             "tv_access": ch["access"], "channel_order": ch["order"],
             "epg_url": ch["epg"], "xmltv_channel_id": ch["xmltv_id"]}
        if not ch.get("guide_only"):  # a guide-only channel's programmes are only in /epg.xml
            d.update(current_program_title=title, current_program_start=start, current_program_end=end,
                     next_program_title=self.programme(ch, end)[2], content_rating=rating)
        if details or ch.get("stream_in_list", True):
            d["tv_url"] = ch["stream"]
        if ch.get("qualities"):
            d["video_variants"] = self.variants("tv", ch)
        if details:
            d["description"] = ch["description"]
        return d

    def epg_xml(self, now):
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stand-in">']
        for ch in self.select("LiveTV", {"limit": 1000}):
            t = self.programme(ch, now - EPG_BEFORE)[0]
            while t < now + EPG_AFTER:
                start, end, title, rating = self.programme(ch, t)
                out.append(f'  <programme start="{xmltv_time(start)}" stop="{xmltv_time(end)}" '
                           f'channel={quoteattr(ch["xmltv_id"])}>'
                           f'<title>{escape(title)}</title>'
                           f'<rating><value>{escape(rating)}</value></rating></programme>')
                t = end
        out.append("</tv>")
        return "\n".join(out) + "\n"

    def subtitle_vtt(self, name):
        m = re.fullmatch(r"movie_(\d+)_([a-z]{2})", name)
        it = m and self.get("Movie", m.group(1))
        if not it or m.group(2) not in it.get("subtitles", []):
            return None
        lang = self.langs[m.group(2)]
        return (f"WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n{it['title']}\n\n"
                f"00:00:06.000 --> 00:00:10.000\n[{lang}]\n")

    def stream_seconds(self, name):
        """The length of the stream /stream/<name>.wav, None when there is no such stream."""
        m = STREAM_NAME.fullmatch(name)
        if not m:
            return None
        kind, item_id, lang, quality = m.groups()
        if kind == "episode":
            show = None if lang else self.episodes.get(item_id)
            return show and show["episode_minutes"] * 60
        it = self.get("Movie" if kind == "movie" else "LiveTV", item_id)
        if not it or lang and (lang not in it.get("audio", []) or quality not in it.get("qualities", [])):
            return None
        return it["minutes"] * 60 if kind == "movie" else EPG_BEFORE + EPG_AFTER

    # ---- list filtering and paging

    def filtered(self, kind, req):
        genre_id = text(req, "genre_id")
        items = self.items(kind)
        if text(req, "filter") == "new":
            items.sort(key=lambda i: i["release_date"], reverse=True)
        if genre_id:
            items = [i for i in items if genre_id in i.get("genres", [])]
        return items

    def paged(self, items, req, size):
        page = max(1, to_int(text(req, "page"), 1))
        chunk = items[(page - 1) * size: page * size]
        return page, chunk, {"total_records": len(items), "load_more": page * size < len(items)}

    # ---- endpoints

    def api_home(self, req):
        payload = {"slider": self.slides()}
        recent = self.recently_watched(text(req, "user_id"))
        if recent:
            payload["recently_watched"] = recent
        payload["upcoming_movies"] = [
            {"movie_id": m["id"], "movie_title": m["title"], "movie_poster": m["poster"],
             "movie_access": m["access"]} for m in self.items("Movie") if m.get("upcoming")]
        payload["upcoming_series"] = [
            {"show_id": s["id"], "show_title": s["title"], "show_poster": s["poster"],
             "show_access": s["access"]} for s in self.items("Shows") if s.get("upcoming")]
        payload["home_sections"] = self.sections()
        return reply(payload)

    def recently_watched(self, user_id):
        if not user_id:
            return []
        with self.lock:
            entries = sorted(self.progress.get(user_id, {}).values(), key=lambda e: -e["seq"])
        out = []
        for e in entries[:10]:
            it = self.get(e["type"], e["id"])
            r = {"video_id": it["id"], "video_type": e["type"], "video_title": it["title"],
                 "video_image": it.get("banner") or it["logo"], "video_access": it["access"],
                 "watch_progress": min(100, round(e["position_ms"] * 100 / e["duration_ms"]))
                 if e["duration_ms"] > 0 else 0,
                 "playback_duration_seconds": e["duration_ms"] // 1000}
            for key, out_key in (("rating", "content_rating"), ("release_date", "release_date")):
                if it.get(key):
                    r[out_key] = it[key]
            out.append(r)
        return out

    def api_movies(self, req):
        page, chunk, paging = self.paged(self.filtered("Movie", req), req, self.cat["page_size"]["movies"])
        out = reply([self.movie_obj(m) for m in chunk])
        out.update(paging)
        if page == 1:
            out["slider"] = self.slides("Movie")
            out["top10_movies"] = [self.movie_obj(m) for m in self.select("Movie", {"sort": "views", "limit": 10})]
        return out

    def api_shows(self, req):
        page, chunk, paging = self.paged(self.filtered("Shows", req), req, self.cat["page_size"]["shows"])
        out = reply([self.show_obj(s) for s in chunk])
        out.update(paging)
        if page == 1:
            out["slider"] = self.slides("Shows")
        return out

    def api_movie_details(self, req):
        m = self.get("Movie", text(req, "movie_id"))
        if m is None:
            return not_found("Movie not found")
        d = self.movie_obj(m)
        d.update(description=m["description"], movie_url=m["stream"],
                 video_variants=self.variants("movie", m), subtitles=self.subtitles("movie", m))
        return reply(d)

    def api_show_details(self, req):
        s = self.get("Shows", text(req, "show_id"))
        if s is None:
            return not_found("Show not found")
        pattern = self.cat["url_patterns"]["episode_stream"]
        seasons = []
        for s_no, titles in enumerate(s["seasons"], 1):
            season_id = f"{s['id']}{s_no:02d}"
            episodes = [{"episode_id": f"{season_id}{e_no:02d}", "episode_number": e_no,
                         "episode_title": title, "episode_url": fill(pattern, id=f"{season_id}{e_no:02d}"),
                         "episode_duration": hours_minutes(s["episode_minutes"])}
                        for e_no, title in enumerate(titles, 1)]
            seasons.append({"season_number": s_no, "episode_list": episodes})
        d = self.show_obj(s)
        d.update(release_date=s["release_date"], season_list=seasons)
        return reply(d)

    def api_sport_details(self, req):
        sp = self.get("Sports", text(req, "sport_id"))
        if sp is None:
            return not_found("Sport not found")
        return reply({"description": sp["description"], "date": sp["release_date"],
                      "sport_duration": hours_minutes(sp["minutes"]), "category_name": sp["category"],
                      "content_rating": sp["rating"]})

    def api_livetv_details(self, req):
        ch = self.get("LiveTV", text(req, "tv_id"))
        if ch is None:
            return not_found("Channel not found")
        return reply(self.channel_obj(ch, time.time(), details=True))

    def api_livetv_category(self, req):
        cats = sorted(self.cat["live_categories"], key=lambda c: c["order"])
        return reply([{"category_id": c["id"], "category_name": c["name"], "category_order": c["order"]}
                      for c in cats])

    def channels_of(self, req):
        cat_id = text(req, "cat_id")
        return self.select("LiveTV", {"category_id": cat_id, "limit": 1000} if cat_id else {"limit": 1000})

    def api_livetv_by_category(self, req):
        now = time.time()
        return reply([self.channel_obj(ch, now) for ch in self.channels_of(req)])

    def api_livetv(self, req):
        channels = self.channels_of(req)
        if text(req, "filter") == "new":
            channels.sort(key=lambda c: c["added"], reverse=True)
        now = time.time()
        _, chunk, paging = self.paged(channels, req, self.cat["page_size"]["livetv"])
        out = reply([self.channel_obj(ch, now) for ch in chunk])
        out.update(paging)
        return out

    def api_watchlist_add(self, req):
        user_id, post_id = text(req, "user_id"), text(req, "post_id")
        kind = norm_type(text(req, "post_type"))
        if not user_id:
            return message("Please login to use the watch list", False)
        if self.get(kind, post_id) is None:
            return message("Content not found", False)
        with self.lock:
            self.watchlist.setdefault(user_id, set()).add((kind, post_id))
        return message("Added to watch list", True)

    def api_playback_progress(self, req):
        user_id, video_id = text(req, "user_id"), text(req, "video_id")
        kind = norm_type(text(req, "video_type"))
        if not user_id:
            return message("Please login to save progress", False)
        if self.get(kind, video_id) is None:
            return message("Content not found", False)
        entry = {"type": kind, "id": video_id,
                 "position_ms": max(0, to_int(text(req, "position_ms"))),
                 "duration_ms": max(0, to_int(text(req, "duration_ms")))}
        with self.lock:
            self.counter += 1
            entry["seq"] = self.counter
            self.progress.setdefault(user_id, {})[(kind, video_id)] = entry
        return message("Progress saved", True)


# ---------------------------------------------------------------- HTTP

class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64  # the app fires many requests at once (details, EPG, images)


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def log_message(self, fmt, *args):
        pass  # the backend writes its own one-line log

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def send_wav(self, seconds):
        """The silent WAV, or from the byte that the player's Range header ("bytes=N-") asks for on (206)."""
        header = wav_header(seconds)
        size = len(header) + seconds * WAV_RATE * 2
        m = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        start = int(m.group(1)) if m else 0
        self.send_response(206 if m else 200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(size - start))
        if m:
            self.send_header("Content-Range", f"bytes {start}-{size - 1}/{size}")
        self.end_headers()
        self.wfile.write(header[start:])
        left, silence = size - max(start, len(header)), bytes(64 * 1024)
        try:
            while left > 0:
                self.wfile.write(silence[:min(left, len(silence))])
                left -= len(silence)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the player has what it wanted

    def base(self):
        host, port = self.server.server_address[:2]
        return "http://" + (self.headers.get("Host") or f"{host}:{port}")

    def send(self, code, ctype, body):
        if isinstance(body, str):
            body = body.replace("{base}", self.base()).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False))

    def request_fields(self):
        length = to_int(self.headers.get("Content-Length"), 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
        req = {key: values[-1] for key, values in parse_qs(body, keep_blank_values=True).items()}
        data = req.pop("data", "")
        if data.strip():
            req.update(decode_data(data))
        return req

    def dispatch(self):
        backend = self.server.backend
        path = urlsplit(self.path).path
        byte_range = self.headers.get("Range")
        backend.log(f"{self.command} {path} {byte_range}" if byte_range else f"{self.command} {path}")
        try:
            if path.startswith(API_PREFIX) and self.command == "POST":
                name = path[len(API_PREFIX):].strip("/")
                endpoint = getattr(backend, "api_" + name, None) if name.isidentifier() else None
                if endpoint is None:
                    return self.send_json(message("Unknown endpoint", False), 404)
                try:
                    req = self.request_fields()
                except (ValueError, binascii.Error, UnicodeDecodeError):
                    return self.send_json(message("Bad request data", False), 400)
                return self.send_json(endpoint(req))
            if path == "/epg.xml":
                return self.send(200, "application/xml; charset=utf-8", backend.epg_xml(time.time()))
            name, ext = os.path.splitext(path.rsplit("/", 1)[-1])
            if path.startswith("/img/") and ext == ".png" and name:
                return self.send(200, "image/png", image_for(name))
            seconds = backend.stream_seconds(name) if path == f"/stream/{name}{ext}" else None
            if seconds and ext == ".wav":
                return self.send_wav(seconds)
            if seconds and ext == ".m3u8" and name.startswith("tv_"):
                self.send_response(302)
                self.send_header("Location", f"{self.base()}/stream/{name}.wav")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            vtt = backend.subtitle_vtt(name) if path.startswith("/subs/") and ext == ".vtt" else None
            if vtt:
                return self.send(200, "text/vtt; charset=utf-8", vtt)
            self.send(404, "text/plain; charset=utf-8", "not found\n")
        except Exception as exc:  # keep serving; report the error to the client and the log
            backend.log(f"ERROR {self.command} {path}: {exc!r}")
            self.send_json(message("Server error", False), 500)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--log", help="append one line per request to this file (default: stderr)")
    args = parser.parse_args()
    with open(CATALOG_FILE, encoding="utf-8") as f:
        catalog = json.load(f)
    server = Server((args.host, args.port), Handler)
    server.backend = Backend(catalog, args.log)
    print(f"stand-in server on http://{args.host}:{args.port}/", file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
