"""Stand-in for the station's servers (config, API, images, web pages, live streams), for local runs and tests.

It answers on 127.0.0.1 for the hosts the app names (see stubs/hosts) from the JSON files in stubs/data:
HTTPS on port 443, plain HTTP on port 80 (live streams with ICY titles, the freierpunkt JSON).
Start it as root (low ports) in the foreground:

    python3 stubs/backend.py

On first start it creates stubs/run/cert.pem, key.pem and truststore.p12 (password "changeit").
Point a JVM at it with
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12
    -Djavax.net.ssl.trustStorePassword=changeit
Posted reports, contact messages and studio uploads are stored in stubs/run/posted/.
"""
import json
import math
import os
import re
import ssl
import struct
import subprocess
import sys
import threading
import time
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
RUN = os.path.join(HERE, "run")
POSTED = os.path.join(RUN, "posted")
API_KEY = "syvorix-local-key"
HOSTS = ["radio-config.example", "api.stream-backend.example", "images.example",
         "web.stream-backend.example", "stream.stream-backend.example"]
RATE = 8000       # samples per second, mono, 16-bit
METAINT = 8000    # ICY metadata interval in body bytes


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


STATIONS = load("stations.json")
NEWS = load("news.json")
NEWS_DETAIL = load("news_detail.json")
TRAFFIC = load("traffic.json")
PLAYLIST = load("playlist.json")
FREIERPUNKT = load("freierpunkt.json")
PAGES = load("pages.json")
STATION_NAMES = {s["id"]: s["name"] for s in STATIONS}


# ---------------------------------------------------------------- certificate

def ensure_certificate():
    """Creates cert.pem, key.pem and truststore.p12 once; each is written under a temp name first."""
    os.makedirs(RUN, exist_ok=True)
    cert, key, store = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if all(os.path.exists(p) for p in (cert, key, store)):
        return cert, key
    san = "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=stream-backend.example", "-addext", san,
                    "-keyout", key + ".tmp", "-out", cert + ".tmp"], check=True, capture_output=True)
    if os.path.exists(store + ".tmp"):
        os.remove(store + ".tmp")
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "backend", "-file", cert + ".tmp",
                    "-keystore", store + ".tmp", "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    for p in (key, cert, store):
        os.replace(p + ".tmp", p)
    print("created certificate and truststore in", RUN, flush=True)
    return cert, key


# ---------------------------------------------------------------- generated media

def png(name):
    """A 64x64 solid-colour PNG; the colour is derived from the name."""
    c = zlib.crc32(name.encode())
    rgb = bytes((64 + (c & 0x7F), 64 + ((c >> 8) & 0x7F), 64 + ((c >> 16) & 0x7F)))
    w = h = 64
    raw = (b"\x00" + rgb * w) * h

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav_header(data_size):
    riff_size = 0xFFFFFFFF if data_size == 0xFFFFFFFF else 36 + data_size
    return (b"RIFF" + struct.pack("<I", riff_size) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
            + b"data" + struct.pack("<I", data_size))


def tone(freq, seconds, amplitude=2000):
    n = int(RATE * seconds)
    return b"".join(struct.pack("<h", int(amplitude * math.sin(2 * math.pi * freq * i / RATE))) for i in range(n))


NEWS_WAV = wav_header(3 * RATE * 2) + tone(660, 3)
LIVE_SECOND = {}  # one second of tone per station; integer frequencies loop seamlessly


def live_second(station_id):
    if station_id not in LIVE_SECOND:
        LIVE_SECOND[station_id] = tone(330 + 110 * (zlib.crc32(station_id.encode()) % 4), 1, 1500)
    return LIVE_SECOND[station_id]


def current_title(station_id):
    tracks = PLAYLIST.get(station_id) or []
    return "%s - %s" % (tracks[0]["artist"], tracks[0]["title"]) if tracks else ""


def icy_block(title):
    if not title:
        return b"\x00"
    meta = ("StreamTitle='%s';" % title).encode("utf-8")
    n = (len(meta) + 15) // 16
    return bytes([n]) + meta.ljust(n * 16, b"\x00")


# ---------------------------------------------------------------- posted data

_counter = [0]
_lock = threading.Lock()


def new_stem(kind):
    """A fresh path stem run/posted/<kind>-<time>-<n> for one posted item."""
    os.makedirs(POSTED, exist_ok=True)
    with _lock:
        _counter[0] += 1
        return os.path.join(POSTED, "%s-%s-%03d" % (kind, time.strftime("%Y%m%d-%H%M%S"), _counter[0]))


def write(path, obj):
    """Writes obj (dict -> JSON, bytes as is) to path and returns the path."""
    with open(path, "wb") as f:
        f.write(obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False, indent=1).encode("utf-8"))
    return path


def reported_cameras():
    items = []
    for name in sorted(os.listdir(POSTED)) if os.path.isdir(POSTED) else []:
        if name.startswith("dispatch-") and name.endswith(".json"):
            with open(os.path.join(POSTED, name), encoding="utf-8") as f:
                r = json.load(f)
            place = ", ".join(p for p in (r.get("street", ""), (r.get("zipcode", "") + " " + r.get("city", "")).strip()) if p)
            items.append({"subtype": "radar", "autobahn": "", "datecreated": r["time"] + ".0", "direction": "",
                          "message": r.get("message", "") + ("&lt;br /&gt;" + place if place else "")})
    return items


def parse_multipart(body, boundary):
    """Returns {name: (filename or None, bytes)}. Lenient: the closing '--' may be missing."""
    parts = {}
    for seg in body.split(b"--" + boundary.encode()):
        if seg.startswith(b"--") or b"\r\n\r\n" not in seg:
            continue
        head, _, content = seg.lstrip(b"\r\n").partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        disp = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', disp)
        filename = re.search(r'filename="([^"]*)"', disp)
        if name:
            parts[name.group(1)] = (filename.group(1) if filename else None, content)
    return parts


# ---------------------------------------------------------------- request handling

class Handler(BaseHTTPRequestHandler):
    server_version = "SyvorixStub/1.0"
    host = "-"

    def log_message(self, fmt, *args):
        print("[%s] %s %s" % (time.strftime("%H:%M:%S"), self.host, fmt % args), flush=True)

    def log(self, text):
        print("[%s] >>> %s" % (time.strftime("%H:%M:%S"), text), flush=True)

    # -- helpers
    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if not isinstance(body, str) else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def not_found(self):
        self.send(404, {"error": "not found"})

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def q(self, name):
        return self.query.get(name, [""])[0]

    # -- dispatch
    def handle_one(self):
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        self.route, self.query = url.path, parse_qs(url.query, keep_blank_values=True)
        handler = {"radio-config.example": self.config, "api.stream-backend.example": self.api,
                   "images.example": self.image, "web.stream-backend.example": self.web,
                   "stream.stream-backend.example": self.stream}.get(self.host)
        if handler is None:
            return self.not_found()
        handler()

    do_GET = do_POST = do_HEAD = handle_one

    # -- hosts
    def config(self):
        if re.fullmatch(r"/stations/[^/]+/stations_config\.json", self.route) and self.command != "POST":
            return self.send(200, {str(i): s for i, s in enumerate(STATIONS)})
        self.not_found()

    def image(self):
        self.send(200, png(self.route), "image/png")

    def web(self):
        m = re.fullmatch(r"/(impressum|event|sparbox|freierpunkt)/([^/]+)\.(html|json)", self.route)
        if self.route == "/verkehr.html":
            return self.send(200, PAGES["verkehr"], "text/html; charset=utf-8")
        if not m or m.group(2) not in STATION_NAMES:
            return self.not_found()
        kind, station, ext = m.groups()
        if ext == "json":
            return self.send(200, FREIERPUNKT[station]) if kind == "freierpunkt" else self.not_found()
        self.send(200, PAGES[kind].replace("{name}", STATION_NAMES[station]), "text/html; charset=utf-8")

    def api(self):
        r, post = self.route, self.command == "POST"
        if r.startswith("/images/"):
            return self.image()
        if r.startswith("/audio/news/") and r.endswith(".wav"):
            return self.send(200, NEWS_WAV, "audio/wav")
        if r == "/kontakt/upload" and post:
            return self.kontakt()
        if r == "/studio/upload" and post:
            return self.studio()
        if r.startswith("/playlist/"):
            tracks = PLAYLIST.get(self.q("station"))
            if tracks is None:
                return self.not_found()
            if r == "/playlist/latest":
                return self.send(200, tracks)
            if r == "/playlist/current":
                return self.send(200, tracks[0]) if tracks else self.not_found()
            return self.not_found()
        if r not in ("/newsroom/category", "/newsroom/news", "/traffic/local", "/traffic/overregional",
                     "/traffic/radar", "/traffic/dispatch"):
            return self.not_found()
        if self.headers.get("x-api-key") != API_KEY:
            return self.send(401, {"error": "invalid x-api-key"})
        station = self.q("station")
        if r == "/newsroom/category":
            return self.send(200, NEWS.get(station, {}).get(self.q("category_id"), []))
        if r == "/newsroom/news":
            nid = self.q("news_id")
            ids = {str(a["id"]) for cat in NEWS.get(station, {}).values() for a in cat}
            return self.send(200, NEWS_DETAIL[nid]) if nid in ids and nid in NEWS_DETAIL else self.not_found()
        if r == "/traffic/local":
            return self.send(200, TRAFFIC["local"])
        if r == "/traffic/overregional":
            return self.send(200, TRAFFIC["overregional"])
        if r == "/traffic/radar":
            items = TRAFFIC["radar"] + reported_cameras()
            return self.send(200, sorted(items, key=lambda i: i["datecreated"], reverse=True))
        if r == "/traffic/dispatch" and post:
            self.read_body()
            report = {k: v[0] for k, v in self.query.items()}
            report["time"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
            path = write(new_stem("dispatch") + ".json", report)
            self.log("speed camera report %s -> %s" % (json.dumps(report, ensure_ascii=False), path))
            return self.send(200, {"status": "ok"})
        self.not_found()

    def kontakt(self):
        text = self.read_body().decode("utf-8", "replace").strip()
        try:
            msg = json.loads(text)
            if not isinstance(msg, dict):
                raise ValueError("not an object")
        except ValueError as e:
            return self.send(400, {"error": "bad json: %s" % e})
        msg["time"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
        path = write(new_stem("kontakt") + ".json", msg)
        self.log("contact message %s -> %s" % (json.dumps(msg, ensure_ascii=False), path))
        self.send(200, {"status": "ok"})

    def studio(self):
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        parts = parse_multipart(self.read_body(), m.group(1)) if m else {}
        if "mp3" not in parts:
            return self.send(400, "Fehler: keine Audiodatei", "text/plain; charset=utf-8")
        fields = {k: v.decode("utf-8", "replace") for k, (fn, v) in parts.items() if k != "mp3"}
        fields["filename"] = parts["mp3"][0]
        fields["time"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
        stem = new_stem("studio")
        fields["audio_file"] = os.path.basename(write(stem + ".mp3", parts["mp3"][1]))
        path = write(stem + ".json", fields)
        self.log("studio upload %s (%d bytes) -> %s" % (json.dumps(fields, ensure_ascii=False),
                                                        len(parts["mp3"][1]), path))
        self.send(200, "SetArray(ok)", "text/plain; charset=utf-8")

    def stream(self):
        m = re.fullmatch(r"/([^/]+)/(high|low)", self.route)
        if m and m.group(1) in STATION_NAMES:
            self.send_response(302)
            self.send_header("Location", "http://stream.stream-backend.example/live/%s/%s.wav" % m.groups())
            self.send_header("Content-Length", "0")
            return self.end_headers()
        m = re.fullmatch(r"/live/([^/]+)/(high|low)\.wav", self.route)
        if not m or m.group(1) not in STATION_NAMES:
            return self.not_found()
        self.live(m.group(1))

    def live(self, station):
        """Endless WAV paced in real time; with Icy-MetaData: 1 a metadata block every METAINT body bytes."""
        icy = self.headers.get("Icy-MetaData", "").strip() == "1"
        self.close_connection = True
        head = "HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\ncache-control: no-cache\r\n"
        if icy:
            head += "icy-name: %s\r\nicy-metaint: %d\r\n" % (STATION_NAMES[station], METAINT)
        self.wfile.write((head + "\r\n").encode("utf-8"))
        self.log_request(200)
        second = live_second(station)
        pending = wav_header(0xFFFFFFFF)  # body bytes not yet sent
        to_meta, sent_title, pos, start, audio_sent = METAINT, None, 0, time.time(), 0
        try:
            while True:
                # keep at most one second ahead of real time
                ahead = audio_sent / (RATE * 2) - (time.time() - start)
                if ahead > 1:
                    time.sleep(min(ahead - 1, 0.1))
                    continue
                chunk = second[pos:pos + RATE // 5 * 2]  # 0.2 s
                pos = (pos + len(chunk)) % len(second)
                audio_sent += len(chunk)
                pending += chunk
                out = b""
                while icy and len(pending) >= to_meta:
                    title = current_title(station)
                    out += pending[:to_meta] + icy_block(title if title != sent_title else "")
                    sent_title, pending, to_meta = title, pending[to_meta:], METAINT
                if icy:
                    to_meta -= len(pending)
                out, pending = out + pending, b""
                self.wfile.write(out)
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError, OSError):
            self.log("stream %s closed by client" % station)


def serve(port, context=None):
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    if context:
        # the handshake happens lazily in the handler thread, so one slow client can't block accept()
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, address: print("connection error from %s: %s" % (
        address[0], sys.exc_info()[1]), flush=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("listening on 127.0.0.1:%d (%s)" % (port, "https" if context else "http"), flush=True)


def main():
    cert, key = ensure_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    serve(443, context)
    serve(80)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
