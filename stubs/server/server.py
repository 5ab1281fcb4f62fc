#!/usr/bin/env python3
"""Stand-in for the app's content server (the real one can't be had here).

Serves, from data.json, the calls the app makes under <base>/UBServlet/: the sign-in page and its
result, the profile of a customer key, the splash page, channel database downloads, account info,
push registrations, favorites, in-app products and purchase validation, the account page and guide (PDF), the app-info (home) page, and Medline (citation titles, search, citations in each format). A channel
database is SQLite with the table dt(name, data), built into the data folder at start.

    python3 stubs/server/server.py [--port 8765] [--data DIR]   (prints "port N" when ready)
"""
import argparse, base64, html, json, os, sqlite3, sys, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
SERVLET = "/UBServlet/"
DATA = json.load(open(os.path.join(HERE, "data.json")))
LOCK = threading.Lock()

SIGN_IN_PAGE = """<html><body><h3>Sign in</h3>
<form id="f" method="post" action="signin">
<input name="user" placeholder="User name"><input name="password" type="password" placeholder="Password">
<button>Sign in</button></form>
<script>
document.getElementById('f').onsubmit = function (e) {
  e.preventDefault();
  fetch('signin', {method: 'POST', body: new URLSearchParams(new FormData(this))})
    .then(function (r) { return r.text(); }).then(function (t) { %s });
};
</script></body></html>"""


def account_by(field, value):
    return next((a for a in DATA["accounts"] if a.get(field) == value), None)


def channel(code):
    return next((c for c in DATA["channels"] if c["code"] == code), None)


def build_channels(folder):
    os.makedirs(folder, exist_ok=True)
    for c in DATA["channels"]:
        path = os.path.join(folder, c["db"])
        if os.path.exists(path):
            os.remove(path)
        db = sqlite3.connect(path)
        db.execute("CREATE TABLE dt (name TEXT PRIMARY KEY, data BLOB)")
        db.executemany("INSERT INTO dt VALUES (?, ?)", [(k, base64.b64decode(v[7:]) if v.startswith("base64:")
                                                         else v.encode()) for k, v in c["rows"].items()])
        db.commit()
        db.close()


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype="application/json", code=200):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return "http://%s%s" % (self.headers.get("Host"), SERVLET)

    def route(self, method):
        url = urlsplit(self.path)
        if not url.path.startswith(SERVLET):
            return self.send({"error": "not found"}, code=404)
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if method == "POST":
            n = int(self.headers.get("Content-Length") or 0)
            q.update({k: v[-1] for k, v in parse_qs(self.rfile.read(n).decode()).items()})
        name = url.path[len(SERVLET):]
        fn = getattr(self, "%s_%s" % (method.lower(), name.replace(".", "_").lower()), None)
        if fn is None:
            return self.send({"error": "no such call: " + name}, code=404)
        with LOCK:
            fn(q)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("server: " + fmt % args + "\n")

    # sign-in: the page hands the JSON result to the app's DATAOUT interface
    def get_signin(self, q):
        self.send(SIGN_IN_PAGE % "DATAOUT.sendData(t);", "text/html")

    def post_signin(self, q):
        a = account_by("user", q.get("user"))
        if a is None or q.get("user") is None or a["password"] != q.get("password"):
            return self.send({"status": 0, "message": "The user name or password is not right."})
        self.send({"status": 1, "customer_key": a["ck"]})

    # the page a profile redirects to while the account is in use elsewhere: signing in again
    # hands the new key, signing out hands none
    def get_inuse(self, q):
        self.send(SIGN_IN_PAGE.replace("<h3>Sign in</h3>",
                  "<h3>This account is in use on another device</h3>"
                  "<button onclick=\"DATAOUT.sendData('')\">Sign out</button>")
                  % "var j = JSON.parse(t); if (j.status == 1) DATAOUT.sendData(j.customer_key);",
                  "text/html")

    def get_profile(self, q):
        a = account_by("ck", q.get("ck"))
        if a is None:
            return self.send({"result": 3, "message": "No account has this customer key."})
        chans = [channel(c) for c in a["channels"]]
        p = {"result": 0, "ck": a["ck"], "account_in_use": bool(a.get("account_in_use")),
             "channels": [{"code": c["code"], "name": c["name"], "db": c["db"]} for c in chans],
             "resources": [dict(r, extra=r["extra"].replace("{base}", self.base()))
                           for r in a["resources"]]}
        if a.get("account_in_use"):
            p["redirect_url"] = self.base() + "inuse?ck=" + a["ck"]
        self.send(p)

    def get_splash(self, q):
        self.send("<html><body style='background:#00695c;color:#fff'><h1>Quanetix</h1></body></html>",
                  "text/html")

    def get_channel(self, q):
        a = account_by("ck", q.get("ck"))
        c = channel(int(q.get("code", "0")))
        if a is None or c is None or c["code"] not in a["channels"]:
            return self.send({"error": "no such channel for this key"}, code=404)
        with open(os.path.join(self.server.data, c["db"]), "rb") as f:
            self.send(f.read(), "application/x-sqlite3")

    def get_accountinfo(self, q):
        a = account_by("ck", q.get("ck"))
        if a is None:
            return self.send({"result": 3, "message": "No account has this customer key."})
        self.send({"result": 0, "name": a["name"], "email": a["email"],
                   "channels": len(a["channels"]), "devices": a.get("devices", [])})

    def get_favorites(self, q):
        a = account_by("ck", q.get("ck"))
        if a is None:
            return self.send({"result": 3, "message": "No account has this customer key."})
        self.send({"result": 0, "favorites": a["favorites"]})

    # push registrations: the devices of each account, kept while the server runs
    def get_gcmregister(self, q, add=True):
        a = account_by("ck", q.get("ck"))
        if a is None or not q.get("regid"):
            return self.send({"result": 3, "message": "Unknown customer key or device."})
        devices = a.setdefault("devices", [])
        if add and q["regid"] not in devices:
            devices.append(q["regid"])
        elif not add and q["regid"] in devices:
            devices.remove(q["regid"])
        self.send({"result": 0, "devices": devices})

    def get_gcmunregister(self, q):
        self.get_gcmregister(q, add=False)

    # the account page the in-app browser shows, with the calls it makes to the app
    def get_account(self, q):
        a = account_by("ck", q.get("ck"))
        if a is None:
            return self.send("<html><body>No account has this customer key.</body></html>", "text/html", 404)
        self.send("<html><body><h3>%s</h3><p>%s</p><p><a href='guide.pdf'>User guide (PDF)</a></p>"
                  "<p><a href='mailto:support@example.com'>Mail support</a> <a href='tel:+15550100'>Call us</a></p>"
                  "<button onclick='appInterface.accountSetupSkipped()'>Done</button>"
                  "<button onclick='appInterface.signOut()'>Sign out</button></body></html>"
                  % (html.escape(a["name"]), html.escape(a["email"])), "text/html")

    # the home page: app: links to the records of the account's channels, with a web and an image
    # link and a catalog button for each product
    def get_appinfo(self, q):
        a = account_by("ck", q.get("ck"))
        if a is None:
            return self.send("<html><body>No account has this customer key.</body></html>", "text/html", 404)
        links = ["<li><a href='app:%d/%s'>%s: %s</a></li>" % (c["code"], r, html.escape(c["name"]), r.capitalize())
                 for c in map(channel, a["channels"]) for r in c["rows"] if "." not in r]
        buttons = ["<a href='iap://buy?productId=%s'>Buy %s</a>" % (p["productId"], html.escape(p["name"]))
                   for p in DATA["products"]]
        self.send("<html lang='%s'><body><h3>Welcome, %s</h3><ul>%s</ul><p><a href='svc:%saccount?ck=%%id%%'>Your account"
                  "</a> <a href='img:101/heart.png'>Heart</a></p><p>%s</p></body></html>"
                  % (html.escape(q.get("lang", "")), html.escape(a["name"]), "".join(links), self.base(), "".join(buttons)),
                  "text/html")

    def get_guide_pdf(self, q):
        self.send(pdf("Quanetix user guide"), "application/pdf")

    # in-app purchases
    def get_inappactions(self, q):
        self.send({"result": 0, "actions": [{"url": "iap://buy?productId=" + p["productId"], "productId": p["productId"],
                                             "name": p["name"]} for p in DATA["products"]]})

    def get_giaps(self, q):
        """Validates a store purchase; its account (made on the first validation) answers."""
        try:
            purchase = json.loads(q.get("data", ""))
            product = next(p for p in DATA["products"] if p["productId"] == purchase["productId"])
            token = purchase["purchaseToken"]
        except (ValueError, KeyError, StopIteration):
            return self.send("INVALID PURCHASE", "text/plain")
        a = account_by("token", token)
        if a is None:
            a = {"token": token, "ck": "CK-IAP-" + token[:8], "name": product["name"], "email": "",
                 "channels": product["channels"], "resources": [], "favorites": []}
            DATA["accounts"].append(a)
        self.send({"status": 1, "customer_key": a["ck"]})

    # Medline
    get_medlsignin, post_medlsignin = get_signin, post_signin

    def get_citation(self, q):
        c = citation(q.get("pmid"))
        if c is None:
            return self.send({"result": 3, "message": "No citation has this PMID."})
        self.send({"result": 0, "pmid": c["pmid"], "title": c["title"]})

    def get_search(self, q):
        term = q.get("term", "").lower()
        self.send({"result": 0, "results": [{"pmid": c["pmid"], "title": c["title"]} for c in DATA["medline"]
                                            if term and term in (c["title"] + " " + c["abstract"]).lower()]})

    def get_ecittext(self, q):
        c = citation(q.get("pmid"))
        if c is None or account_by("ck", q.get("ck")) is None:
            return self.send("No citation has this PMID for this key.", "text/plain", 404)
        t, a, p = html.escape(c["title"]), html.escape(c["abstract"]), c["pmid"]
        fmt = "HTML" if q.get("mode") == "html" else q.get("format", "Abstract")
        out = {
            "HTML": ("<html><head><style>h1{font-size:1.2em}</style></head><body class='cit'><h1>%s</h1>"
                     "<p>%s</p><p>PMID %s</p></body></html>" % (t, a, p), "text/html"),
            "Abstract": ("%s\n%s\n\n%s\n\nPMID: %s\n" % (c["journal"], c["title"], c["abstract"], p), "text/plain"),
            "XML": ("<PubmedArticle><PMID>%s</PMID><Journal>%s</Journal><ArticleTitle>%s</ArticleTitle>"
                    "<AbstractText>%s</AbstractText></PubmedArticle>\n" % (p, html.escape(c["journal"]), t, a), "text/xml"),
            "MEDLINE": ("PMID- %s\nTI  - %s\nAB  - %s\nJT  - %s\n" % (p, c["title"], c["abstract"], c["journal"]), "text/plain"),
            "ASN1": ('Pubmed-entry ::= { pmid %s, medent { cit { title { name "%s" }, from journal { title { name "%s" } } },'
                     ' abstract "%s" } }\n' % (p, c["title"], c["journal"], c["abstract"]), "text/plain"),
            "PDF": (pdf(c["title"] + " - PMID " + p), "application/pdf"),
        }.get(fmt)
        if out is None:
            return self.send("No such format: " + fmt, "text/plain", 404)
        self.send(*out)


def citation(pmid):
    return next((c for c in DATA["medline"] if c["pmid"] == pmid), None)


def pdf(text):
    """A one-page PDF showing a line of text."""
    text = text.replace("\\", "").replace("(", "").replace(")", "")
    stream = "BT /F1 12 Tf 50 750 Td (%s) Tj ET" % text
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
            " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i + 1, o)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += "".join("%010d 00000 n \n" % o for o in offsets)
    return out + "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(HERE, "data"))
    args = ap.parse_args()
    build_channels(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data = args.data
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
