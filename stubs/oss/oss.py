#!/usr/bin/env python3
"""
Stand-in for the Aliyun OSS storage server. It is NOT Aliyun's service: a small working replacement,
Python 3 standard library only, that the real oss-android-sdk (OSSClient.putObject) uploads to when
the backend stand-in's STS answer gives this server as the "endpoint".

It keeps every PUT object under its bucket and key and answers what the SDK reads from a successful
PutObject (200, ETag, x-oss-request-id, x-oss-hash-crc64ecma). Signatures are not checked; the
Authorization and x-oss-security-token headers are kept with each object so a test can look at them.

  Bucket and key: with an IP or "localhost" host the SDK uses path style, /<bucket>/<key>; with a host
  "<bucket>.<--endpoint-host>" virtual-host style; any other host name is taken as a CNAME of the
  bucket --cname-bucket (the SDK then sends /<key> alone).

  S3-like paths:   PUT /<bucket>/<key> (or per host, above)   GET/HEAD the same to read it back
  Test paths:      GET  /__objects                        every stored object (no bytes): bucket,
                                                          key, size, md5, etag, contentType, headers
                   GET  /__objects/<bucket>/<key>         the object's bytes
                   POST /__reset                          forget all objects

  python3 oss.py --listen 9000 [--store DIR] [--endpoint-host oss.example] [--cname-bucket NAME]
"""
import argparse
import base64
import datetime
import email.utils
import hashlib
import ipaddress
import json
import os
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

LOCK = threading.Lock()
OBJECTS = {}   # (bucket, key) -> record with "_bytes"
ORDER = []     # (bucket, key) in the order first stored
OPTS = {"store": None, "endpoint_host": None, "cname_bucket": "terminal"}


def log(msg):
    sys.stderr.write("[oss] %s\n" % msg)
    sys.stderr.flush()


def _crc64_table():
    poly = 0xC96C5795D7870F42  # ECMA-182, reflected (the CRC-64 OSS reports as x-oss-hash-crc64ecma)
    table = []
    for i in range(256):
        crc = i
        for _ in range(8):
            crc = (crc >> 1) ^ poly if crc & 1 else crc >> 1
        table.append(crc)
    return table


CRC64_TABLE = _crc64_table()


def crc64ecma(data):
    crc = 0xFFFFFFFFFFFFFFFF
    for b in data:
        crc = CRC64_TABLE[(crc ^ b) & 0xFF] ^ (crc >> 8)
    return crc ^ 0xFFFFFFFFFFFFFFFF


def is_ip_or_localhost(hostname):
    if hostname == "localhost":
        return True
    try:
        ipaddress.ip_address(hostname.strip("[]"))
        return True
    except ValueError:
        return False


def bucket_and_key(host_header, path):
    hostname = host_header.rsplit(":", 1)[0] if host_header.count(":") == 1 else host_header
    hostname = hostname.lower()
    raw = unquote(path)
    if is_ip_or_localhost(hostname) or not hostname:
        parts = raw.lstrip("/").split("/", 1)
        return parts[0], (parts[1] if len(parts) > 1 else "")
    ep = OPTS["endpoint_host"]
    if ep and hostname.endswith("." + ep):
        return hostname[: -len(ep) - 1], raw.lstrip("/")
    return OPTS["cname_bucket"], raw.lstrip("/")


def error_xml(code, message, request_id, host):
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<Error>\n  <Code>%s</Code>\n  <Message>%s</Message>\n'
            '  <RequestId>%s</RequestId>\n  <HostId>%s</HostId>\n</Error>\n'
            % (code, message, request_id, host)).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AliyunOSS"

    def version_string(self):
        return self.server_version

    def log_message(self, fmt, *args):
        log(fmt % args)

    def _reply(self, status, body=b"", headers=None, content_type=None, head=False):
        self.send_response(status)  # adds Server and Date
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if content_type:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and not head:
            self.wfile.write(body)

    def _json(self, status, obj):
        self._reply(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), content_type="application/json")

    def _read_body(self):
        length = self.headers.get("Content-Length")
        if length is not None:
            return self.rfile.read(int(length))
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            return b"".join(chunks)
        return b""

    # ------------------------------------------------------------ test paths
    def _control(self, method, path):
        if path == "/__objects" and method == "GET":
            with LOCK:
                out = [{k: v for k, v in OBJECTS[bk].items() if not k.startswith("_")} for bk in ORDER]
            return self._json(200, out)
        if path.startswith("/__objects/") and method == "GET":
            rest = unquote(path[len("/__objects/"):])
            bucket, _, key = rest.partition("/")
            with LOCK:
                rec = OBJECTS.get((bucket, key))
            if rec is None:
                return self._json(404, {"error": "no such object", "bucket": bucket, "key": key})
            return self._reply(200, rec["_bytes"], content_type=rec["contentType"])
        if path == "/__reset" and method == "POST":
            with LOCK:
                OBJECTS.clear()
                ORDER.clear()
            return self._json(200, {"ok": True})
        return self._json(404, {"error": "no such control path"})

    # ------------------------------------------------------------ OSS
    def _handle(self, method):
        url = urlsplit(self.path)
        if url.path.startswith("/__"):
            if method in ("PUT", "POST"):
                self._read_body()
            return self._control(method, url.path)
        host = self.headers.get("Host") or ""
        request_id = uuid.uuid4().hex[:24].upper()
        bucket, key = bucket_and_key(host, url.path)
        base_headers = {"x-oss-request-id": request_id}

        if method == "PUT":
            body = self._read_body()
            if not bucket or not key:
                return self._reply(400, error_xml("InvalidObjectName", "no bucket or key", request_id, host),
                                   base_headers, "application/xml")
            md5 = hashlib.md5(body).digest()
            sent_md5 = self.headers.get("Content-MD5")
            if sent_md5 and sent_md5.strip() != base64.b64encode(md5).decode("ascii"):
                return self._reply(400, error_xml("InvalidDigest", "The Content-MD5 you specified is not valid.",
                                                  request_id, host), base_headers, "application/xml")
            etag = '"%s"' % md5.hex().upper()
            crc = str(crc64ecma(body))
            rec = {
                "bucket": bucket,
                "key": key,
                "size": len(body),
                "md5": md5.hex(),
                "etag": etag,
                "crc64ecma": crc,
                "contentType": self.headers.get("Content-Type") or "application/octet-stream",
                "time": datetime.datetime.now().isoformat(timespec="milliseconds"),
                "host": host,
                "path": url.path,
                "headers": {k: v for k, v in self.headers.items()},
                "_bytes": body,
            }
            with LOCK:
                if (bucket, key) not in OBJECTS:
                    ORDER.append((bucket, key))
                OBJECTS[(bucket, key)] = rec
            if OPTS["store"]:
                target = os.path.join(OPTS["store"], bucket, *[p for p in key.split("/") if p not in ("", ".", "..")])
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, "wb") as f:
                    f.write(body)
            log("stored %s/%s (%d bytes)" % (bucket, key, len(body)))
            headers = dict(base_headers)
            headers.update({"ETag": etag, "x-oss-hash-crc64ecma": crc,
                            "Content-MD5": base64.b64encode(md5).decode("ascii")})
            return self._reply(200, b"", headers)

        if method in ("GET", "HEAD"):
            with LOCK:
                rec = OBJECTS.get((bucket, key))
            if rec is None:
                return self._reply(404, error_xml("NoSuchKey", "The specified key does not exist.", request_id, host),
                                   base_headers, "application/xml", head=(method == "HEAD"))
            headers = dict(base_headers)
            headers.update({"ETag": rec["etag"], "x-oss-hash-crc64ecma": rec["crc64ecma"],
                            "Last-Modified": email.utils.formatdate(usegmt=True)})
            return self._reply(200, rec["_bytes"], headers, rec["contentType"], head=(method == "HEAD"))

        if method == "DELETE":
            with LOCK:
                if (bucket, key) in OBJECTS:
                    del OBJECTS[(bucket, key)]
                    ORDER.remove((bucket, key))
            return self._reply(204, b"", base_headers)

        self._read_body()
        return self._reply(405, error_xml("MethodNotAllowed", "The specified method is not allowed.", request_id,
                                          host), base_headers, "application/xml")

    def do_PUT(self):
        self._handle("PUT")

    def do_GET(self):
        self._handle("GET")

    def do_HEAD(self):
        self._handle("HEAD")

    def do_DELETE(self):
        self._handle("DELETE")

    def do_POST(self):
        self._handle("POST")


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Aliyun OSS storage server.")
    ap.add_argument("--listen", default="9000", metavar="[HOST:]PORT")
    ap.add_argument("--store", help="also write each object to STORE/<bucket>/<key>")
    ap.add_argument("--endpoint-host", help="host name whose sub-domains are buckets (virtual-host style)")
    ap.add_argument("--cname-bucket", default="terminal", help="bucket for requests to any other host name")
    args = ap.parse_args()
    OPTS.update(store=args.store, endpoint_host=(args.endpoint_host or "").lower() or None,
                cname_bucket=args.cname_bucket)
    host, port = (args.listen.rsplit(":", 1) if ":" in args.listen else ("127.0.0.1", args.listen))
    server = ThreadingHTTPServer((host, int(port)), Handler)
    server.daemon_threads = True
    log("listening on http://%s:%s" % (host, port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
