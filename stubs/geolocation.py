#!/usr/bin/env python3
"""Stand-in for the geolocation web service that BFTriangulation posts to: python3 stubs/geolocation.py [port]
The request's access points and cells known to geolocation-data.json give a centroid weighted by signal
strength, with an accuracy from their spread; else, with considerIp, the caller's address gives one."""
import json, math, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PATH = "/geolocation/v1/geolocate"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "geolocation-data.json")) as f:
    KNOWN = json.load(f)


def metres(a, b):
    """Distance between nearby (lat, lng) points, on a plane."""
    return 111195 * math.hypot(a[0] - b[0], (a[1] - b[1]) * math.cos(math.radians(a[0])))


def weight(dbm):
    """A signal nearer 0 dBm pulls harder; a missing one counts as -100."""
    return 10 ** ((dbm if isinstance(dbm, (int, float)) and dbm < 0 else -100) / 20)


def locate(request, caller):
    found = []  # (position, weight, floor of the accuracy)
    for ap in request.get("wifiAccessPoints") or []:
        if str(ap.get("macAddress", "")).lower() in KNOWN["wifi"]:
            found.append((KNOWN["wifi"][ap["macAddress"].lower()], weight(ap.get("signalStrength")), 30))
    for cell in request.get("cellTowers") or []:
        mcc = cell.get("mobileCountryCode", request.get("homeMobileCountryCode"))
        mnc = cell.get("mobileNetworkCode", request.get("homeMobileNetworkCode"))
        key = "%s-%s-%s-%s" % (mcc, mnc, cell.get("locationAreaCode"), cell.get("cellId"))
        if key in KNOWN["cells"]:
            found.append((KNOWN["cells"][key], weight(cell.get("signalStrength")), 300))
    if found:
        total = sum(w for _, w, _ in found)
        centre = [sum(p[i] * w for p, w, _ in found) / total for i in (0, 1)]
        spread = max(metres(centre, p) for p, _, _ in found)
        return centre, min(1000, max(min(floor for _, _, floor in found), spread))
    if request.get("considerIp", True) and caller in KNOWN["ip"]:
        return KNOWN["ip"][caller], 5000
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.answer(status, {"error": {"code": status, "message": message}})

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path != PATH:
            return self.error(404, "No such path")
        if not parse_qs(url.query).get("key", [""])[0]:
            return self.error(400, "An API key is required")
        try:
            result = locate(json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0)))), self.client_address[0])
        except (ValueError, AttributeError):
            return self.error(400, "The body is not a JSON object")
        if result is None:
            return self.error(404, "Nothing in the request could be located")
        (lat, lng), accuracy = result
        self.answer(200, {"location": {"lat": lat, "lng": lng}, "accuracy": round(accuracy, 1)})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
