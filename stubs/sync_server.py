#!/usr/bin/env python3
"""Stand-in for the workout sync server, which can't be had here: a small working replacement.

It serves POST /v1/sync as the app's SyncClient calls it, on 127.0.0.1 only, checking
"Authorization: Bearer TOKEN". Records are kept in memory by type and id; a record with a newer
updatedAt replaces the stored one and gets the next sequence number. The answer holds every record
stored after the client's cursor, photos with their image data, and the newest sequence number as
the new cursor.

Usage: python3 stubs/sync_server.py PORT TOKEN
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KINDS = ("machines", "workouts", "sets", "photos")
records = {kind: {} for kind in KINDS}  # id -> (sequence, record)
sequence = 0
lock = threading.Lock()


class SyncHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        global sequence
        if self.path.rstrip("/") != "/v1/sync":
            return self.reply(404, {"detail": "Not found"})
        if self.headers.get("Authorization") != "Bearer " + TOKEN:
            return self.reply(401, {"detail": "Invalid API token"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            cursor = int(body.get("cursor", 0))
        except ValueError:
            return self.reply(400, {"detail": "The request is not sync JSON"})
        with lock:
            for kind in KINDS:
                for record in body.get(kind, []):
                    stored = records[kind].get(record["id"])
                    if stored is not None and record["updatedAt"] <= stored[1]["updatedAt"]:
                        continue
                    # A photo sent as metadata only keeps the image data already stored.
                    if stored is not None and "dataBase64" not in record and not record.get("deleted"):
                        record["dataBase64"] = stored[1].get("dataBase64", "")
                    sequence += 1
                    records[kind][record["id"]] = (sequence, record)
            changes = {kind: [r for s, r in records[kind].values() if s > cursor] for kind in KINDS}
            self.reply(200, {"cursor": sequence, "changes": changes})

    def reply(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port, TOKEN = int(sys.argv[1]), sys.argv[2]
    print(f"Sync server on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), SyncHandler).serve_forever()
