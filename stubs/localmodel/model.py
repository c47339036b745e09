#!/usr/bin/env python3
"""Stand-in for a local translation model, not machine translation.

MiroRix runs it as local-model.command: it reads one JSON line {"text", "source", "target"} at a
time on standard input and answers each with one JSON line {"translatedText"} on standard output,
the text marked with its target code, e.g. "(es) hello". It ends when its input closes.
"""
import json
import sys

for line in sys.stdin.buffer:
    req = json.loads(line.decode("utf-8"))
    print(json.dumps({"translatedText": f"({req['target']}) {req['text']}"}), flush=True)
