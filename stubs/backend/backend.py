#!/usr/bin/env python3
"""
Stand-in for the terminal maker's backend HTTP server (the "data server" and the fixed vendor hosts
pc.vendor.example / api.vendor.example). It is NOT the maker's server: a small working replacement,
Python 3 standard library only, written for this project's tests and start command.

It answers the paths the terminal calls (TerminalService.kt / FuelHelper.kt) from a JSON data file
given at start (see example-data.json: schools with teachers, students, cards, ads; files; the
terminal configs; the OSS bucket), and records every request it is sent.

  Terminal paths (matched on the end of the path, so data_server_url may carry a prefix):
    POST teacherPc/terminal/fidAllPadUser        ResponseAllUser: the school's users and cards
    POST teacherPc/terminal/fidAllPadAds         ResponseAllUser: the school's ads in "list"
    POST teacherPc/terminal/getOssAuthentication OssBeans: fresh STS-like credentials, expiration
                                                 = now + oss.validMinutes, endpoint = --oss-endpoint
    POST teacherPc/terminal/checkAllInfoCount    {"s":1}
    POST system/terminal/updateTerminalTaskSus   {"s":1}
    POST system/terminal/updateTerminalDes       {"s":1}
    POST system/terminal/updateCheckTask         {"s":1}
    POST system/terminal/checkisHaveConfig       form mac=...: {"s":1,"data":<config>} when the data
                                                 file holds a config for that mac (or "*"), else s=0
    POST system/file/uploadTerminalLogFile       multipart "file": kept, {"s":1}
    GET  terminal/config/check-pc?schoolId=      ResultData<Boolean>: the school's "pcReader"
    POST terminal/config/check-time              form schoolId, mac, macName, time: ResultData
    POST terminal/read-data/save                 JSON {schoolId, dataList}: ResultData
    GET  any path listed under "files"           the file's bytes (pictures, APKs)
  In string values of users and ads, "${BASE_URL}" becomes the address the request came to
  (e.g. http://127.0.0.1:8090/), so file links point back at this server.

  Test paths:
    GET  /__requests[?path=substring]   every recorded request, oldest first: listener, method,
                                        host, path, query, headers, body (text or base64), json,
                                        form, files (multipart parts), status, response (JSON)
    POST /__reset                       forget the recorded requests and uploaded files
    GET  /__data    PUT /__data         the data in use / replace it (same shape as the file)
    GET  /__uploads                     the uploaded log files (name, size, base64)

Listeners: --http [HOST:]PORT (repeatable) and --https [HOST:]PORT (repeatable, needs --cert and
--key). Example:
  python3 backend.py --data example-data.json --http 8090 --http 80 --https 443 \
      --cert certs/server.crt --key certs/server.key --oss-endpoint http://127.0.0.1:9000
"""
import argparse
import base64
import datetime
import email.parser
import email.policy
import json
import os
import secrets
import ssl
import string
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
REQUESTS = []   # recorded requests
UPLOADS = []    # uploaded log files
STATE = {"data": {}, "data_dir": ".", "oss_endpoint": "http://127.0.0.1:9000"}

# Defaults of the app's beans (User.kt, CardUser.kt, AdsBean.kt) for keys a data file leaves out,
# so every record the terminal reads has the full shape of its bean.
USER_DEFAULTS = {
    "userId": "", "userName": "", "HeadPic": "", "aliase": None, "listenName": None,
    "school_id": "", "birthday": "", "type": 0, "studentStatus": 1, "faceUrl": "",
    "faceFeature": [], "isOnJob": 1, "parentName": "0", "parentId": "0", "parentHeadPic": "0",
    "orgClassId": "", "orgClassName": "", "orgClassAliase": None, "orgClassListenName": None,
    "grade_id": 0, "padSetting": "", "isDelete": 0, "channel": 0, "taskId": "", "faceFailMsg": "",
    "upTime": "",
}
CARD_DEFAULTS = {"userId": "", "cardNum": "", "cpuNo": "", "type": "0", "status": 1}
AD_DEFAULTS = {"ad_id": "", "title": "", "type": 1, "content": "", "ad_url": "[]", "status": 1,
               "begin_time": "", "end_time": "", "playTime": 5, "isDelete": 0}


def log(msg):
    sys.stderr.write("[backend] %s\n" % msg)
    sys.stderr.flush()


def load_data(path):
    with open(path, "r", encoding="utf-8") as f:
        return json.load(f)


def find_school(school_id):
    for school in STATE["data"].get("schools", []):
        if str(school.get("schoolId")) == str(school_id):
            return school
    return None


def fill(record, defaults, base_url, extra=None):
    out = dict(defaults)
    if extra:
        out.update(extra)
    out.update(record)
    for k, v in out.items():
        if isinstance(v, str) and "${BASE_URL}" in v:
            out[k] = v.replace("${BASE_URL}", base_url)
    return out


def random_text(n, alphabet=string.ascii_letters + string.digits):
    return "".join(secrets.choice(alphabet) for _ in range(n))


def result_data(data):
    """ResultData.kt: code, msg, flag, data."""
    return {"code": 200, "msg": "success", "flag": True, "data": data}


def parse_multipart(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    parts = []
    if not msg.is_multipart():
        return parts
    for part in msg.iter_parts():
        payload = part.get_payload(decode=True) or b""
        parts.append({
            "name": part.get_param("name", header="content-disposition"),
            "filename": part.get_filename(),
            "contentType": part.get_content_type(),
            "size": len(payload),
            "_bytes": payload,
        })
    return parts


# ---------------------------------------------------------------- terminal endpoints

def ep_all_users(req):
    school_id = ((req.get("json") or {}).get("data") or {}).get("schoolId")
    school = find_school(school_id)
    base = req["base_url"]
    if school is None:
        return 200, {"studentList": [], "teacherList": [], "cardList": [], "list": [], "s": 0,
                     "msg": "unknown school %s" % school_id}
    sid = {"school_id": str(school.get("schoolId"))}
    teachers = [fill(u, USER_DEFAULTS, base, dict(sid, type=1)) for u in school.get("teachers", [])]
    students = [fill(u, USER_DEFAULTS, base, dict(sid, type=0)) for u in school.get("students", [])]
    cards = [fill(c, CARD_DEFAULTS, base) for c in school.get("cards", [])]
    return 200, {"studentList": students, "teacherList": teachers, "cardList": cards, "list": [],
                 "s": 1}


def ep_all_ads(req):
    school_id = ((req.get("json") or {}).get("data") or {}).get("schoolId")
    school = find_school(school_id)
    if school is None:
        return 200, {"studentList": [], "teacherList": [], "cardList": [], "list": [], "s": 0,
                     "msg": "unknown school %s" % school_id}
    ads = [fill(a, AD_DEFAULTS, req["base_url"]) for a in school.get("ads", [])]
    return 200, {"studentList": [], "teacherList": [], "cardList": [], "list": ads, "s": 1}


def ep_oss_sts(req):
    oss = STATE["data"].get("oss", {})
    minutes = float(oss.get("validMinutes", 60))
    # The terminal parses the expiration as local "yyyy-MM-dd HH:mm:ss" (BaseServiceExtendsKt.getOssBean).
    expiration = (datetime.datetime.now() + datetime.timedelta(minutes=minutes)).strftime("%Y-%m-%d %H:%M:%S")
    return 200, {
        "accessKeyId": "STS." + random_text(24),
        "accessKeySecret": random_text(40),
        "bucketName": oss.get("bucketName", "terminal"),
        "endpoint": STATE["oss_endpoint"],
        "expiration": expiration,
        "requestId": str(uuid.uuid4()).upper(),
        "securityToken": "CAIS" + random_text(120),
    }


def ep_ok(req):
    return 200, {"s": 1, "msg": "success"}


def ep_check_config(req):
    mac = ((req.get("form") or {}).get("mac") or [""])[0]
    terminals = STATE["data"].get("terminals", {})
    config = terminals.get(mac, terminals.get("*"))
    if config is None:
        return 200, {"s": 0, "msg": "no config for %s" % mac}
    return 200, {"s": 1, "msg": "success", "data": config}


def ep_upload_log(req):
    files = req.get("_parts") or []
    kept = [p for p in files if p.get("filename") is not None]
    if not kept:
        return 400, {"s": 0, "msg": "no file"}
    with LOCK:
        for p in kept:
            UPLOADS.append({"name": p["filename"], "size": p["size"],
                            "base64": base64.b64encode(p["_bytes"]).decode("ascii"),
                            "time": req["time"]})
    return 200, {"s": 1, "msg": "success", "data": [p["filename"] for p in kept]}


def ep_check_pc(req):
    school_id = (req["query"].get("schoolId") or [""])[0]
    school = find_school(school_id)
    return 200, result_data(bool(school.get("pcReader", False)) if school else False)


def ep_result_ok(req):
    return 200, result_data(None)


ROUTES = [
    ("POST", "teacherPc/terminal/fidAllPadUser", ep_all_users),
    ("POST", "teacherPc/terminal/fidAllPadAds", ep_all_ads),
    ("POST", "teacherPc/terminal/getOssAuthentication", ep_oss_sts),
    ("POST", "teacherPc/terminal/checkAllInfoCount", ep_ok),
    ("POST", "system/terminal/updateTerminalTaskSus", ep_ok),
    ("POST", "system/terminal/updateTerminalDes", ep_ok),
    ("POST", "system/terminal/updateCheckTask", ep_ok),
    ("POST", "system/terminal/checkisHaveConfig", ep_check_config),
    ("POST", "system/file/uploadTerminalLogFile", ep_upload_log),
    ("GET", "terminal/config/check-pc", ep_check_pc),
    ("POST", "terminal/config/check-time", ep_result_ok),
    ("POST", "terminal/read-data/save", ep_result_ok),
]


def find_file(path):
    for entry in STATE["data"].get("files", []):
        if entry.get("path") == path:
            return entry
    return None


def file_bytes(entry):
    if "base64" in entry:
        return base64.b64decode(entry["base64"])
    if "text" in entry:
        return entry["text"].encode("utf-8")
    with open(os.path.join(STATE["data_dir"], entry["file"]), "rb") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "vendor-backend-stand-in/1"
    listener = "?"
    scheme = "http"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.listener, fmt % args))

    def _send(self, status, body, content_type="application/json;charset=UTF-8", head=False):
        if not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if not head:
            self.wfile.write(body)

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

    def _handle(self, method):
        body = self._read_body() if method in ("POST", "PUT") else b""
        url = urlsplit(self.path)
        path = url.path
        host = self.headers.get("Host") or "%s:%s" % self.server.server_address[:2]
        ctype = self.headers.get("Content-Type") or ""
        req = {
            "time": datetime.datetime.now().isoformat(timespec="milliseconds"),
            "listener": self.listener,
            "method": method,
            "host": host,
            "path": path,
            "query": parse_qs(url.query, keep_blank_values=True),
            "headers": {k: v for k, v in self.headers.items()},
            "base_url": "%s://%s/" % (self.scheme, host),
        }
        try:
            req["body"] = body.decode("utf-8")
        except UnicodeDecodeError:
            req["bodyBase64"] = base64.b64encode(body).decode("ascii")
        if "json" in ctype.lower() and body:
            try:
                req["json"] = json.loads(body.decode("utf-8"))
            except ValueError:
                pass
        if "application/x-www-form-urlencoded" in ctype.lower():
            req["form"] = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
        if ctype.lower().startswith("multipart/"):
            req["_parts"] = parse_multipart(ctype, body)
            req["files"] = [{k: v for k, v in p.items() if k != "_bytes"} for p in req["_parts"]]
            req.pop("body", None)
            req.pop("bodyBase64", None)

        if path.startswith("/__"):
            return self._control(method, path, req, body)

        status, answer, answer_type = 404, {"s": 0, "msg": "no such path: %s" % path}, None
        for m, suffix, fn in ROUTES:
            if path.rstrip("/").endswith("/" + suffix):
                if m != method:
                    status, answer = 405, {"s": 0, "msg": "method not allowed"}
                    break
                try:
                    status, answer = fn(req)
                except Exception as e:  # a malformed request: answer it, don't die
                    status, answer = 400, {"s": 0, "msg": "bad request: %s" % e}
                break
        else:
            entry = find_file(path) if method in ("GET", "HEAD") else None
            if entry is not None:
                try:
                    answer = file_bytes(entry)
                    status = 200
                    answer_type = entry.get("contentType", "application/octet-stream")
                except OSError as e:
                    status, answer = 500, {"s": 0, "msg": str(e)}

        rec = {k: v for k, v in req.items() if not k.startswith("_") and k != "base_url"}
        rec["status"] = status
        if isinstance(answer, (bytes, bytearray)):
            rec["responseSize"] = len(answer)
        else:
            rec["response"] = answer
        with LOCK:
            rec["seq"] = len(REQUESTS) + 1
            REQUESTS.append(rec)
        if answer_type:
            self._send(status, answer, answer_type, head=(method == "HEAD"))
        else:
            self._send(status, answer, head=(method == "HEAD"))

    def _control(self, method, path, req, body):
        if path == "/__requests" and method == "GET":
            want = (req["query"].get("path") or [None])[0]
            with LOCK:
                out = [r for r in REQUESTS if want is None or want in r["path"]]
            return self._send(200, out)
        if path == "/__reset" and method == "POST":
            with LOCK:
                REQUESTS.clear()
                UPLOADS.clear()
            return self._send(200, {"ok": True})
        if path == "/__data" and method == "GET":
            with LOCK:
                return self._send(200, STATE["data"])
        if path == "/__data" and method == "PUT":
            try:
                data = json.loads(body.decode("utf-8"))
            except ValueError as e:
                return self._send(400, {"ok": False, "error": str(e)})
            with LOCK:
                STATE["data"] = data
            return self._send(200, {"ok": True})
        if path == "/__uploads" and method == "GET":
            with LOCK:
                return self._send(200, list(UPLOADS))
        return self._send(404, {"ok": False, "error": "no such control path"})

    def do_GET(self):
        self._handle("GET")

    def do_HEAD(self):
        self._handle("HEAD")

    def do_POST(self):
        self._handle("POST")

    def do_PUT(self):
        self._handle("PUT")

    def do_DELETE(self):
        self._handle("DELETE")


def parse_listen(spec):
    if ":" in spec:
        host, port = spec.rsplit(":", 1)
        return host, int(port)
    return "127.0.0.1", int(spec)


class TLSServer(ThreadingHTTPServer):
    """TLS per connection, in the connection's own thread, so a slow handshake holds no one up."""
    tls_context = None

    def finish_request(self, request, client_address):
        request = self.tls_context.wrap_socket(request, server_side=True)
        self.RequestHandlerClass(request, client_address, self)


def serve(spec, tls_context=None):
    host, port = parse_listen(spec)
    scheme = "https" if tls_context else "http"
    handler = type("Handler_%s_%d" % (scheme, port), (Handler,),
                   {"listener": "%s:%d" % (scheme, port), "scheme": scheme})
    server = (TLSServer if tls_context else ThreadingHTTPServer)((host, port), handler)
    server.daemon_threads = True
    if tls_context:
        server.tls_context = tls_context
    threading.Thread(target=server.serve_forever, name="%s:%d" % (scheme, port), daemon=True).start()
    log("listening on %s://%s:%d" % (scheme, host, port))
    return server


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the terminal maker's backend.")
    ap.add_argument("--data", required=True, help="JSON data file (see example-data.json)")
    ap.add_argument("--http", action="append", default=[], metavar="[HOST:]PORT")
    ap.add_argument("--https", action="append", default=[], metavar="[HOST:]PORT")
    ap.add_argument("--cert", help="PEM certificate for --https")
    ap.add_argument("--key", help="PEM private key for --https")
    ap.add_argument("--oss-endpoint", default="http://127.0.0.1:9000",
                    help="endpoint given in the OSS credentials (the OSS stand-in)")
    args = ap.parse_args()
    if not args.http and not args.https:
        ap.error("give at least one --http or --https listener")
    if args.https and not (args.cert and args.key):
        ap.error("--https needs --cert and --key")

    STATE["data"] = load_data(args.data)
    STATE["data_dir"] = os.path.dirname(os.path.abspath(args.data))
    STATE["oss_endpoint"] = args.oss_endpoint

    tls = None
    if args.https:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(args.cert, args.key)
    for spec in args.http:
        serve(spec)
    for spec in args.https:
        serve(spec, tls)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
