#!/usr/bin/env python3
"""Stand-in for a LibreTranslate server, not machine translation.

It takes the real server's options --host, --port and --load-only (and ignores the others), and
answers the two calls MiroRix makes: GET /languages with the languages it loaded, and POST
/translate (JSON body) with the text marked with its target code, e.g. "[es] hello".
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAMES = {"en": "English", "es": "Spanish", "fr": "French", "de": "German", "it": "Italian",
         "pt": "Portuguese", "ru": "Russian", "ja": "Japanese", "zh": "Chinese", "ko": "Korean"}

parser = argparse.ArgumentParser()
parser.add_argument("--host", default="127.0.0.1")
parser.add_argument("--port", type=int, default=5000)
parser.add_argument("--load-only", default=",".join(NAMES))
args, _ = parser.parse_known_args()
loaded = [c.strip() for c in args.load_only.split(",") if c.strip()]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/languages":
            self.answer(200, [{"code": c, "name": NAMES.get(c, c)} for c in loaded])
        else:
            self.answer(404, {"error": "Not found"})

    def do_POST(self):
        if self.path.split("?")[0] != "/translate":
            return self.answer(404, {"error": "Not found"})
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        req = json.loads(raw or "{}")
        q, source, target = req.get("q"), req.get("source"), req.get("target")
        if not q:
            return self.answer(400, {"error": "Invalid request: missing q parameter"})
        for code in (source, target):
            if code not in loaded:
                return self.answer(400, {"error": f"{code} is not supported"})
        self.answer(200, {"translatedText": f"[{target}] {q}"})


print(f"Running on http://{args.host}:{args.port}", flush=True)
ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()
